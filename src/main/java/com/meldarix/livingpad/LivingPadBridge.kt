/*
 * Lets JavaScript in the page read and save alarm settings and start alarm playback. It converts
 * the page's primitive arguments into AlarmSettings held by the repository. Settings go back to
 * the page as a JSON string built by toJson.
 */
package com.meldarix.livingpad

import android.webkit.JavascriptInterface

import org.json.JSONObject

class LivingPadBridge(
    private val settingsRepository: AlarmSettingsRepository,
    private val alarmPlayer: AlarmPlayer
) {
    @JavascriptInterface
    fun getAlarmSettings(): String = settingsRepository.get().toJson().toString()

    @JavascriptInterface
    fun saveAlarmSettings(
        enabled: Int,
        soundId: String,
        quietHoursEnabled: Int,
        quietStartHour: Int,
        quietEndHour: Int,
        themeMode: String,
        alarmVolumePercent: Int
    ): String {
        // Flags arrive as integers and only 1 means true, so 0, 2 or -1 are all saved as false.
        val saved = settingsRepository.save(
            enabled = enabled == 1,
            soundId = soundId,
            quietHoursEnabled = quietHoursEnabled == 1,
            quietStartHour = quietStartHour,
            quietEndHour = quietEndHour,
            themeMode = themeMode,
            alarmVolumePercent = alarmVolumePercent
        )
        // Takes the volume from the settings the repository returned, not from the raw argument,
        // so the device volume matches what was stored.
        alarmPlayer.setDeviceMediaVolume(saved.alarmVolumePercent)
        return saved.toJson().toString()
    }

    @JavascriptInterface
    fun playAlarm(
        soundId: String,
        repeatCount: Int,
        hour24: Int,
        alarmVolumePercent: Int
    ): Boolean = alarmPlayer.play(soundId, repeatCount, hour24, alarmVolumePercent)

    /**
     * Each key is the property's own name, with values of their declared types.
     */
    private fun AlarmSettings.toJson(): JSONObject = JSONObject().apply {
        put("enabled", enabled)
        put("soundId", soundId)
        put("quietHoursEnabled", quietHoursEnabled)
        put("quietStartHour", quietStartHour)
        put("quietEndHour", quietEndHour)
        put("themeMode", themeMode)
        put("alarmVolumePercent", alarmVolumePercent)
    }
}
