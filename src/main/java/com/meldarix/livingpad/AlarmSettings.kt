/*
 * Holds one snapshot of the alarm settings, as AlarmSettingsRepository reads or saves them.
 */
package com.meldarix.livingpad

data class AlarmSettings(
    val enabled: Boolean,
    val soundId: String,
    val quietHoursEnabled: Boolean,
    val quietStartHour: Int,
    val quietEndHour: Int,
    val themeMode: String,
    val alarmVolumePercent: Int
)
