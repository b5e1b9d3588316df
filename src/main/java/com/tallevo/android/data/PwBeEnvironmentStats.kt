package com.tallevo.android.data

/**
 * Averaged temperature, pressure and humidity readings.
 */
data class PwBeEnvironmentStats(
    val tempAvg: Float,
    val pressureAvg: Float,
    val humidityAvg: Float
)
