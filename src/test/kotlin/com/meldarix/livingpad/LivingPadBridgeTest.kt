/*
 * Tests the LivingPad JavaScript bridge end to end under Robolectric. Each test instance builds a
 * fresh MainActivity and takes the bridge from its shadowed WebView. Settings are checked as the
 * JSON strings that the bridge returns. Playback is checked through the shadow of the SoundPool
 * held by the activity's AlarmPlayer.
 */
package com.meldarix.livingpad

import android.app.Activity
import android.media.AudioManager
import android.media.SoundPool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LivingPadBridgeTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = activity.bridge()

    private fun Activity.bridge() =
        shadowOf(webView()).getJavascriptInterface("LivingPad") as LivingPadBridge

    private fun mediaVolume() =
        (activity.getSystemService(Activity.AUDIO_SERVICE) as AudioManager).getStreamVolume(AudioManager.STREAM_MUSIC)

    /**
     * Reaches the pool by reflection on the private fields alarmPlayer and soundPool, so renaming
     * either field breaks these tests.
     */
    private fun soundPool() = shadowOf(
        ReflectionHelpers.getField<SoundPool>(
            ReflectionHelpers.getField<AlarmPlayer>(activity, "alarmPlayer"),
            "soundPool"
        )
    )

    @Test
    fun settingsAreDefaultBeforeTheFirstSave() {
        assertEquals(
            """{"enabled":true,"soundId":"cuckoo","quietHoursEnabled":true,"quietStartHour":22,""" +
                """"quietEndHour":7,"themeMode":"auto","alarmVolumePercent":50}""",
            bridge.getAlarmSettings()
        )
    }

    @Test
    fun savedSettingsSurviveARestartAndSetTheMediaVolume() {
        val expected =
            """{"enabled":true,"soundId":"bell","quietHoursEnabled":false,"quietStartHour":23,""" +
                """"quietEndHour":6,"themeMode":"dark","alarmVolumePercent":30}"""

        // Flags are passed to the bridge as integers, and only 1 reads as true: the next test
        // stores false for 2 and for -1.
        assertEquals(expected, bridge.saveAlarmSettings(1, "bell", 0, 23, 6, "dark", 30))
        // 30 % of the default maximum, 15, rounds up to 5.
        assertEquals(5, mediaVolume())
        // A second activity reads the same preferences, so the saved values must come back
        // unchanged after a restart.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(expected, restarted.bridge().getAlarmSettings())
    }

    @Test
    fun saveNormalisesValuesBeforeStoringThem() {
        val expected =
            """{"enabled":false,"soundId":"cuckoo","quietHoursEnabled":false,"quietStartHour":0,""" +
                """"quietEndHour":23,"themeMode":"auto","alarmVolumePercent":100}"""

        // gong and sepia fall back to the defaults cuckoo and auto, the hours -3 and 30 are
        // clamped to 0 and 23, and a volume of 150 is clamped to 100.
        assertEquals(expected, bridge.saveAlarmSettings(2, "gong", -1, -3, 30, "sepia", 150))
        assertEquals(expected, bridge.getAlarmSettings())
        // 100 percent of the default maximum of 15 gives 15.
        assertEquals(15, mediaVolume())
    }

    @Test
    fun playAlarmPlaysTheChosenSoundRepeatCountTimes() {
        assertTrue(bridge.playAlarm("bell", 3, 12, 30))

        val playback = soundPool().getResourcePlaybacks(R.raw.bell).single()
        // A repeat count of 3 reaches SoundPool as a loop count of 2.
        assertEquals(2, playback.loop)
        assertFalse(soundPool().wasResourcePlayed(R.raw.cuckoo))
        assertEquals(5, mediaVolume())
    }

    @Test
    fun playAlarmRefusesQuietHoursDisabledAlarmsAndUnknownSounds() {
        // The default quiet hours run from 22 up to 7, past midnight.
        assertFalse(bridge.playAlarm("cuckoo", 1, 23, 50))
        assertFalse(bridge.playAlarm("cuckoo", 1, 6, 50))
        assertFalse(bridge.playAlarm("gong", 1, 12, 50))
        // An unknown sound and a repeat count of zero are refused even at noon, outside quiet
        // hours.
        assertFalse(bridge.playAlarm("cuckoo", 0, 12, 50))
        assertFalse(soundPool().wasResourcePlayed(R.raw.cuckoo))
        // Hour 7 plays because the end hour is not part of the quiet range.
        assertTrue(bridge.playAlarm("cuckoo", 1, 7, 50))

        bridge.saveAlarmSettings(1, "cuckoo", 1, 9, 17, "auto", 50)
        // With quiet hours from 9 to 17, hour 9 is quiet and hour 17 plays.
        assertFalse(bridge.playAlarm("cuckoo", 1, 9, 50))
        assertTrue(bridge.playAlarm("cuckoo", 1, 17, 50))
        bridge.saveAlarmSettings(0, "cuckoo", 0, 9, 17, "auto", 50)
        assertFalse(bridge.playAlarm("cuckoo", 1, 12, 50))
        // Only the two accepted calls, at hours 7 and 17, reached the pool.
        assertEquals(2, soundPool().getResourcePlaybacks(R.raw.cuckoo).size)
    }
}
