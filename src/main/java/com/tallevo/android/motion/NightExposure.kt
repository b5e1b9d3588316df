package com.tallevo.android.motion

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Night-scene exposure helpers: estimates the scene light from a metered frame, derives a
 * manual exposure whose shutter is capped at a wanted duration, and checks whether a frame
 * still matches a held exposure.
 */
object NightExposure {
    /** Lowest ISO a manual request asks for. */
    const val MIN_ISO = 100

    /** Re-metering interval under manual exposure, in milliseconds. */
    const val REMETER_MS = 5 * 60_000L

    /**
     * Factor applied to the metered light when auto exposure sits at (within 5% of) its ISO
     * ceiling, where the metered product understates what the scene needs.
     */
    const val LONG_LIGHT_FACTOR = 8.0

    /** Relative tolerance for [matches], applied to both exposure time and ISO. */
    const val MATCH_TOLERANCE = 0.10

    /** Light estimate as ISO × exposure time, scaled by [LONG_LIGHT_FACTOR] near [maxIso]. */
    fun light(metered: MotionExposure, maxIso: Int): Double {
        // With maxIso 3200, any ISO from 3040 up counts as at the limit.
        val atLimit = metered.iso.toDouble() >= maxIso * 0.95
        return metered.iso.toDouble() * metered.exposureNs * if (atLimit) LONG_LIGHT_FACTOR else 1.0
    }

    /**
     * Manual-exposure request with the shutter capped at [wantedMs] (and [maxExposureNs]) and
     * the ISO derived from the metered light, limited to [maxIso]. If the needed ISO would fall
     * below 100, ISO 100 is used and the shutter is shortened instead. Returns null when there
     * is no metering or [wantedMs] is 100 ms or less.
     */
    fun manual(
        metered: MotionExposure?,
        wantedMs: Int,
        maxIso: Int,
        /** Longest exposure the device allows; [Long.MAX_VALUE] when unknown. */
        maxExposureNs: Long = Long.MAX_VALUE
    ): MotionExposure? {
        // nothing to cap at or below 100 ms
        if (metered == null || wantedMs <= 100) return null
        val light = light(metered, maxIso)
        // The Long literal makes the product Long, since Int arithmetic would overflow above about
        // 2147 ms.
        val desiredNs = (wantedMs * 1_000_000L).coerceAtMost(maxExposureNs)
        // an ISO below 100 is not requested; the shutter is shortened so the product keeps the light
        val rawIso = (light / desiredNs).roundToInt()
        // Below ISO 100 the shutter becomes light/100, kept no shorter than the metered shutter.
        // For example, ISO 400 at 10 ms (4e9) with 1000 ms wanted gives raw ISO 4, so the result
        // is 40 ms at ISO 100.
        val (exposureNs, iso) = if (rawIso < MIN_ISO) {
            (light / MIN_ISO).roundToLong().coerceIn(metered.exposureNs, maxExposureNs) to MIN_ISO
        } else desiredNs to rawIso
        // A clipped ISO is not made up by a longer shutter, so the product can fall short of the
        // light.
        return MotionExposure(exposureNs, iso.coerceAtMost(maxIso), metered.aperture)
    }

    /**
     * Whether [frame] lies within [MATCH_TOLERANCE] of [held] in both exposure time and ISO.
     */
    fun matches(frame: MotionExposure, held: MotionExposure): Boolean {
        // Tolerance is relative to held only. For example, held 800 ISO accepts 720 to 880.
        return abs(frame.exposureNs - held.exposureNs) <= held.exposureNs * MATCH_TOLERANCE &&
            abs(frame.iso - held.iso) <= held.iso * MATCH_TOLERANCE
    }

}
