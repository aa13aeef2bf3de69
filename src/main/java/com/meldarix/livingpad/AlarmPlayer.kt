/*
 * Plays one of two bundled alarm sounds through a SoundPool on the media stream, and checks the
 * stored settings again on every call. play reads AlarmSettingsRepository afresh. It refuses when
 * alarms are off, the sound id is unknown, the repeat count is below one, or the hour falls in
 * quiet hours. Otherwise it stops the previous stream, sets the device media volume and starts the
 * new stream. streamId is the only state that changes, and it carries over from one play call to
 * the next.
 */
package com.meldarix.livingpad

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool

import kotlin.math.roundToInt

/**
 * Plays the alarm sounds on the media stream, unless the stored settings rule it out.
 */
class AlarmPlayer(private val context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val soundPool = SoundPool.Builder()
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()
        )
        .build()
    /**
     * SoundPool loads asynchronously, so both sounds are loaded up front.
     */
    private val loadedSounds = SOUND_RESOURCES.mapValues { (_, resId) ->
        soundPool.load(context, resId, 1)
    }
    /**
     * Holds the stream id returned by the last play, so that the next play can stop that stream
     * before it starts another.
     */
    private var streamId = 0

    fun setDeviceMediaVolume(percent: Int) {
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The percent is clamped first and the result is rounded: with a maximum of 15, 30 percent
        // gives 15 * 30 / 100 = 4.5, which rounds to 5, and 150 percent gives the full 15.
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            (maxVolume * percent.coerceIn(0, 100) / 100f).roundToInt(),
            0
        )
    }

    fun play(soundId: String, repeatCount: Int, hour24: Int, alarmVolumePercent: Int): Boolean {
        val settings = AlarmSettingsRepository(context).get()
        val sound = loadedSounds[soundId]
        if (!settings.enabled || sound == null || repeatCount < 1) return false
        if (settings.quietHoursEnabled &&
            isQuietHour(hour24, settings.quietStartHour, settings.quietEndHour)
        ) return false

        // Stopping the earlier stream first keeps two alarms from sounding over each other.
        soundPool.stop(streamId)
        setDeviceMediaVolume(alarmVolumePercent)
        // A loop count of n plays the sound n + 1 times in a row.
        streamId = soundPool.play(sound, 1f, 1f, 1, repeatCount - 1, 1f)
        return true
    }

    fun shutdown() = soundPool.release()

    /**
     * Quiet hours run from start up to but not including end, wrapping past midnight when start
     * is later than end. Equal hours mean no quiet hour.
     */
    private fun isQuietHour(hour24: Int, start: Int, end: Int): Boolean = when {
        start < end -> hour24 in start until end
        // With quiet hours from 22 to 7, hours 23 and 6 are quiet, while hour 7 is not.
        start > end -> hour24 >= start || hour24 < end
        else -> false
    }

    companion object {
        val SOUND_RESOURCES = mapOf("bell" to R.raw.bell, "cuckoo" to R.raw.cuckoo)
    }
}
