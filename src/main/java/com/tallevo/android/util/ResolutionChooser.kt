package com.tallevo.android.util

import kotlin.math.abs

/**
 * Picks the size closest to a requested megapixel target from a list of sizes.
 *
 * The aspect ratio of the largest listed size is a hard filter: only sizes
 * within [ASPECT_TOLERANCE] of it are considered, and among those the one
 * whose area is closest to the target wins.
 */
object ResolutionChooser {
    /** |actual aspect - reference aspect| tolerated as "same shape". */
    private const val ASPECT_TOLERANCE = 0.02

    /**
     * @param sizes candidate sizes as (width, height), any order.
     * @param megapixels target area in megapixels.
     * Returns null if [sizes] is empty.
     */
    fun closest(sizes: List<Pair<Int, Int>>, megapixels: Float): Pair<Int, Int>? {
        // Aspect comes from the largest listed size by area (first one on ties).
        val maxSize = sizes.maxByOrNull { (w, h) -> w * h.toLong() } ?: return null
        val referenceAspect = maxSize.first / maxSize.second.toDouble()
        // 12f gives 12,000,000 pixels.
        val targetArea = megapixels.toDouble() * 1_000_000

        val aspectMatching = sizes.filter { (w, h) ->
            abs(w / h.toDouble() - referenceAspect) < ASPECT_TOLERANCE
        }
        // The reference size always passes the filter, so the result is non-null whenever sizes is
        // non-empty. Area ties go to the first listed size.
        return aspectMatching.minByOrNull { (w, h) ->
            abs(w * h.toLong() - targetArea)
        }
    }
}
