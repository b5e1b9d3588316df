package com.tallevo.android.motion

import com.tallevo.android.util.MotionExposureEv

/** One exposure triple as the sensor reported or was asked for: shutter, ISO and f-number. */
data class MotionExposure(val exposureNs: Long, val iso: Int, val aperture: Double) {
    /** Exposure value at ISO 100, see [MotionExposureEv.ev100]. */
    val ev100: Double get() = MotionExposureEv.ev100(exposureNs, iso, aperture)
}
