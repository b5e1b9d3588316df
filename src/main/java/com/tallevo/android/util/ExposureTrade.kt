package com.tallevo.android.util

/**
 * Trades iso against exposure time while keeping iso × exposureNs constant,
 * so that the iso stays below a ceiling and the exposure time below the
 * shutter cap.
 */
object ExposureTrade {
    /** Largest factor by which a saturated scene's iso × exposureNs may be raised. */
    const val MAX_BOOST = 4.0

    /** Share of the sensor's maximum iso from which metering counts as saturated. */
    const val SATURATED_SHARE = 0.95

    /**
     * Returns the pinned iso and exposure time for a metered (iso, exposureNs),
     * or null if no trade is needed.
     */
    fun plan(
        meteredIso: Int,
        meteredNs: Long,
        limits: Limits,
        sensorIso: IntRange,
        sensorNs: LongRange
    ): Pinned? {
        // Both values must be positive because the metered product is the divisor for boost.
        require(meteredIso > 0 && meteredNs > 0)
        // coerceIn throws if a sensor range is empty.
        val isoMax = limits.isoMax.coerceIn(sensorIso.first, sensorIso.last)
        val shutterMaxNs = limits.shutterMaxNs.coerceIn(sensorNs.first, sensorNs.last)
        val desiredProduct = meteredIso.toDouble() * meteredNs
        // For a sensor maximum of 3200, iso 3040 or more counts as saturated.
        val saturated = meteredIso.toDouble() >= sensorIso.last * SATURATED_SHARE

        // Example: sensor iso up to 3200, metered 3200 at 10 ms, isoMax 1600, shutter cap 40 ms.
        // The target is min(4 × 3.2e10, 1600 × 4e7) = 6.4e10, which gives iso 1600 at 40 ms and a
        // boost of 2.
        if (!saturated && meteredIso <= isoMax && meteredNs <= shutterMaxNs) return null

        // Saturated metering may be raised up to MAX_BOOST times, bounded by
        // the iso ceiling at the shutter cap; otherwise the product is kept.
        val targetProduct =
            if (saturated) maxOf(desiredProduct, minOf(desiredProduct * MAX_BOOST, isoMax.toDouble() * shutterMaxNs))
            else desiredProduct

        // Never go beyond the shutter cap.
        var iso = minOf(meteredIso, isoMax)
        // Example: iso 1600 at 10 ms with isoMax 800 becomes iso 800 at 20 ms.
        var exposureNs: Double = targetProduct / iso
        if (exposureNs > shutterMaxNs) {
            exposureNs = shutterMaxNs.toDouble()
            // Rounding up keeps the product at least at the target. The iso may then exceed
            // isoMax.
            iso = Math.ceil(targetProduct / shutterMaxNs).toInt()
        }
        // Optional floors for exposure time and iso.
        limits.shutterMinNs?.let { shutterMinNs ->
            if (exposureNs < shutterMinNs) {
                exposureNs = shutterMinNs.toDouble()
                iso = Math.ceil(targetProduct / shutterMinNs).toInt()
            }
        }
        // The iso floor is applied last, so it takes precedence over both shutter adjustments.
        limits.isoMin?.let { isoMin ->
            if (iso < isoMin) {
                iso = isoMin
                exposureNs = targetProduct / iso
            }
        }
        val pinnedIso = iso.coerceIn(sensorIso.first, sensorIso.last)
        // toLong truncates, and clamping can move the product off the target.
        val pinnedNs = exposureNs.toLong().coerceIn(sensorNs.first, sensorNs.last)
        // Example: boost is 1.0 when the product is kept, and 2.0 in the saturated example above.
        return Pinned(
            iso = pinnedIso,
            exposureNs = pinnedNs,
            boost = pinnedIso.toDouble() * pinnedNs / desiredProduct
        )
    }

    /** [isoMin]/[shutterMinNs] null = no floor. */
    data class Limits(
        val isoMax: Int,
        val shutterMaxNs: Long,
        val isoMin: Int? = null,
        val shutterMinNs: Long? = null
    )

    data class Pinned(val iso: Int, val exposureNs: Long, val boost: Double)
}
