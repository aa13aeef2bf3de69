/*
 * Reads and writes the alarm settings in a private SharedPreferences file, with one key for each
 * AlarmSettings field. get fills in a default for any missing key, so a fresh install reads
 * enabled alarms, the cuckoo sound, quiet hours from 22 to 7, the auto theme and 50 percent
 * volume. save normalises its arguments into an AlarmSettings, writes them in one editor batch and
 * returns that object. The caller therefore sees exactly what get will return later.
 */
package com.meldarix.livingpad

import android.content.Context

/**
 * Keeps the alarm settings in the app's SharedPreferences, under the keys of the bridge's JSON.
 */
class AlarmSettingsRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun get(): AlarmSettings = AlarmSettings(
        enabled = preferences.getBoolean("enabled", true),
        soundId = preferences.getString("soundId", null) ?: DEFAULT_SOUND_ID,
        quietHoursEnabled = preferences.getBoolean("quietHoursEnabled", true),
        quietStartHour = preferences.getInt("quietStartHour", 22),
        quietEndHour = preferences.getInt("quietEndHour", 7),
        themeMode = preferences.getString("themeMode", null) ?: DEFAULT_THEME_MODE,
        alarmVolumePercent = preferences.getInt("alarmVolumePercent", 50)
    )

    /**
     * Stores the values normalised and returns what was stored.
     */
    fun save(
        enabled: Boolean,
        soundId: String,
        quietHoursEnabled: Boolean,
        quietStartHour: Int,
        quietEndHour: Int,
        themeMode: String,
        alarmVolumePercent: Int
    ): AlarmSettings {
        val settings = AlarmSettings(
            enabled = enabled,
            soundId = soundId.takeIf { it in AlarmPlayer.SOUND_RESOURCES } ?: DEFAULT_SOUND_ID,
            quietHoursEnabled = quietHoursEnabled,
            quietStartHour = quietStartHour.coerceIn(0, 23),
            quietEndHour = quietEndHour.coerceIn(0, 23),
            themeMode = themeMode.takeIf { it in THEME_MODES } ?: DEFAULT_THEME_MODE,
            alarmVolumePercent = alarmVolumePercent.coerceIn(0, 100)
        )
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get straight after save already sees the new values.
        preferences.edit()
            .putBoolean("enabled", settings.enabled)
            .putString("soundId", settings.soundId)
            .putBoolean("quietHoursEnabled", settings.quietHoursEnabled)
            .putInt("quietStartHour", settings.quietStartHour)
            .putInt("quietEndHour", settings.quietEndHour)
            .putString("themeMode", settings.themeMode)
            .putInt("alarmVolumePercent", settings.alarmVolumePercent)
            .apply()
        return settings
    }

    private companion object {
        const val PREFERENCES_NAME = "alarm_settings"
        const val DEFAULT_SOUND_ID = "cuckoo"
        const val DEFAULT_THEME_MODE = "auto"
        val THEME_MODES = setOf("auto", "light", "dark")
    }
}
