/*
 * Exposure value normalised to ISO 100: f/2, 10 ms, ISO 100 gives log2(400) ≈ 8.64.
 */
package com.tallevo.android.util

import kotlin.math.log2

object MotionExposureEv {
    fun ev100(exposureNs: Long, iso: Int, aperture: Double): Double {
        val exposureSeconds = exposureNs / 1_000_000_000.0
        return log2((aperture * aperture) / exposureSeconds) + log2(100.0 / iso)
    }
}
