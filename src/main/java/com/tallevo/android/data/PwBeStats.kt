/*
 * Bundles one device stats report with battery voltage, optional currents and environment data,
 * and derives energy figures for the sampling period.
 */
package com.tallevo.android.data

data class PwBeStats(
    val version: String,
    val deviceId: String,
    val firmwareVersion: String,
    val hardwareVersion: String? = null,
    val serialNumber: String? = null,
    val timestamp: Long,
    val sampleCount: Int,
    val periodSeconds: Int,
    val batteryVoltage: Float,
    val currents: PwBeCurrents?,
    val environment: PwBeEnvironmentStats?,
    val peripherals: List<PwBePeripheral>
) {
    /**
     * Each energy getter multiplies voltage by one current and by the period in hours, giving 0
     * when currents is null; e.g. 3.7 V, bat 0.5, 1800 s gives 0.925.
     */
    val batteryEnergyWh: Float
        get() = currents?.let { batteryVoltage * it.bat * (periodSeconds / 3600f) } ?: 0f
    val externalEnergyWh: Float
        get() = currents?.let { batteryVoltage * it.ext * (periodSeconds / 3600f) } ?: 0f
    val coreEnergyWh: Float
        get() = currents?.let { batteryVoltage * it.core * (periodSeconds / 3600f) } ?: 0f
}
