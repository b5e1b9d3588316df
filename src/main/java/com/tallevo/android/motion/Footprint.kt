package com.tallevo.android.motion

import kotlin.math.hypot

/**
 * Bounding rectangle of motion in grid coordinates, in [0, gridWidth] x
 * [0, gridHeight]. The center is stored alongside the bounds.
 */
data class Footprint(
    val cx: Double,
    val cy: Double,
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double,
    val cells: Int,
    val gridWidth: Int,
    val gridHeight: Int,
) {
    /**
     * Zero when left equals right; diagonal then falls back to CELL_DIAGONAL instead of zero.
     */
    val width: Double
        get() = right - left

    val height: Double
        get() = bottom - top

    /** Length of the rectangle's diagonal, in cell units, never below one cell's diagonal. */
    val diagonal: Double
        get() = maxOf(hypot(width, height), MotionFootprint.CELL_DIAGONAL)

    /**
     * Position as a fraction of the grid, each axis in 0..1. Comparable across
     * different grid sizes, unlike raw cells.
     */
    fun fraction(x: Double, y: Double): Pair<Double, Double> =
        (x / gridWidth) to (y / gridHeight)

    /** Whether any of the rectangle rests on the edge of the grid. */
    val touchesEdge: Boolean
        get() = left <= EDGE ||
            top <= EDGE ||
            right >= gridWidth - EDGE ||
            bottom >= gridHeight - EDGE

    /**
     * EDGE is half a cell: with gridWidth 40, right at 39.5 or more counts as touching the right
     * border.
     */
    companion object {
        /** A rectangle this close to a border is treated as being ON the border. */
        const val EDGE = 0.5
    }
}
