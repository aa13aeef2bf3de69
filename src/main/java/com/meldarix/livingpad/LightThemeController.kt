/*
 * Turns ambient light readings into a confirmed "dark" or "light" theme and reports each change
 * through onThemeConfirmed. Each reading is classified with a gap between the two thresholds so
 * the theme doesn't flicker. A change must then stay pending for the whole hold period, timed by a
 * delayed task on the main-thread handler, before appliedTheme is updated. start and stop bracket
 * sensor registration, and stop and shutdown discard any pending change.
 */
package com.meldarix.livingpad

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper

class LightThemeController(
    context: Context,
    private val onThemeConfirmed: (String) -> Unit
) : SensorEventListener {
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private val lightSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT)
    private val handler = Handler(Looper.getMainLooper())

    private var active = false
    /**
     * Starts as light, so a first dark reading counts as a change while a first bright reading
     * does nothing.
     */
    private var appliedTheme = THEME_LIGHT
    private var pendingTheme: String? = null

    fun start() {
        if (active || lightSensor == null || sensorManager == null) return
        // active is true only if registration succeeded, so a missing sensor or a refused
        // registration leaves every later reading ignored.
        active = sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stop() {
        if (active) sensorManager?.unregisterListener(this)
        active = false
        clearPendingTheme()
    }

    fun shutdown() {
        stop()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!active || event.sensor.type != Sensor.TYPE_LIGHT) return

        // Readings between the two thresholds keep the current theme.
        val observedTheme = when {
            event.values[0] <= DARK_LUX_THRESHOLD -> THEME_DARK
            event.values[0] >= LIGHT_LUX_THRESHOLD -> THEME_LIGHT
            else -> null
        }

        // A reading of 20 lux, or one matching the applied theme, cancels a pending change, so
        // dark is confirmed only if no reading rises above 10 lux for the full hold period.
        if (observedTheme == null || observedTheme == appliedTheme) {
            clearPendingTheme()
            return
        }

        // A repeat of the pending theme keeps the running timer rather than restarting it:
        // readings of 5 lux at 0 s and again at 4 s still confirm dark at 10 s.
        if (observedTheme == pendingTheme) return

        clearPendingTheme()
        pendingTheme = observedTheme

        // The new theme is only applied if it is still pending after the hold period.
        handler.postDelayed({
            if (active && pendingTheme == observedTheme) {
                appliedTheme = observedTheme
                pendingTheme = null
                onThemeConfirmed(observedTheme)
            }
        }, HOLD_DURATION_MS)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun clearPendingTheme() {
        pendingTheme = null
        // This removes every task on this handler, and the hold-period confirmation is the only
        // task posted to it.
        handler.removeCallbacksAndMessages(null)
    }

    private companion object {
        const val THEME_DARK = "dark"
        const val THEME_LIGHT = "light"

        const val DARK_LUX_THRESHOLD = 10f
        const val LIGHT_LUX_THRESHOLD = 30f
        const val HOLD_DURATION_MS = 10_000L
    }
}
