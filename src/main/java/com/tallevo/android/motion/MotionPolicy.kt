/*
 * Decides whether motion sampling may run and how much to slow it, using mode, temperature,
 * battery and scene brightness. Gate checks its blocking cases in order, and the first match wins.
 * A Gate with a reason means sampling is paused, and probeMs says when to check again. Otherwise
 * factor scales the sampling interval.
 */
package com.tallevo.android.motion

import kotlin.math.log2

internal object MotionPolicy {
    const val STREAM_EXPOSURE_MS = 100
    const val THERMAL_UNCONDITIONAL = 5
    const val HOUSING_LIMIT_C = 50.0
    const val LOW_LIGHT_PROBE_MS = 5 * 60_000L

    data class Gate(val reason: String? = null, val factor: Int = 1, val probeMs: Long? = null)

    /**
     * Longer night exposures lower the brightness floor by one EV per doubling above 100 ms: minEv
     * 3 with 400 ms gives 3 - log2(4) = 1.
     */
    fun effectiveMinEv(minEv: Int, nightExposureMs: Int): Double =
        if (nightExposureMs <= STREAM_EXPOSURE_MS) minEv.toDouble()
        else minEv - log2(nightExposureMs.toDouble() / STREAM_EXPOSURE_MS)

    fun gate(
        mode: String,
        thermal: Int,
        battery: Int,
        charging: Boolean,
        ev: Double?,
        minEv: Int,
        housingC: Double? = null,
        nightExposureMs: Int = 0,
    ): Gate = when {
        mode in setOf("TRANSPORT", "BATTERY_PROTECTION") -> Gate(mode.lowercase())
        thermal >= THERMAL_UNCONDITIONAL -> Gate("thermal", probeMs = 15 * 60_000L)
        // A missing housing reading counts as too hot.
        thermal >= 4 && housingOverheating(housingC) -> Gate("thermal", probeMs = 15 * 60_000L)
        !charging && battery < 20 -> Gate("phoneBattery", probeMs = 15 * 60_000L)
        ev != null && ev < effectiveMinEv(minEv, nightExposureMs) ->
            Gate("lowLight", probeMs = LOW_LIGHT_PROBE_MS)
        else -> Gate(
            factor = maxOf(
                if (thermal >= 2 && housingOverheating(housingC)) 2 else 1,
                // Slow down on a low battery unless the phone is charging.
                if (charging || battery >= 30) {
                    if (!charging && battery < 50) 2 else 1
                } else {
                    4
                }
            ),
        )
    }

    fun housingOverheating(housingC: Double?): Boolean =
        housingC == null || housingC >= HOUSING_LIMIT_C

    /**
     * An infinite or NaN value, or one older than five minutes, yields null, which makes gate skip
     * the low-light check.
     */
    fun sceneEv(ev: Double?, measuredAtMs: Long, nowMs: Long): Double? =
        ev?.takeIf { !it.isInfinite() && !it.isNaN() && nowMs - measuredAtMs < LOW_LIGHT_PROBE_MS }
}
