package com.tallevo.android.motion

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Gate margins are multiples of a footprint's diagonal; AREA_WEIGHT scales the log area change in
 * evolution().
 */
object MotionFootprint {
    const val GATE_BASE = 0.5
    const val GATE_PER_S = 2.5
    const val AREA_WEIGHT = 1.12
    val CELL_DIAGONAL = hypot(1.0, 1.0)

    /**
     * Cells whose coarse value differs by more than [threshold] once [gain] is
     * applied to [current]. With [fineGrid] and fine planes on both frames, a
     * cell also counts when any of its four subcells differs.
     */
    fun changed(background: MotionFrame, current: MotionFrame, threshold: Int, fineGrid: Boolean, gain: Double = 1.0) =
        (0 until MotionFrame.PIXELS).filter { cell ->
            differs(gain, threshold, background[cell], current[cell]) ||
                (fineGrid && background.hasFine && current.hasFine && (0..3).any { differs(gain, threshold, background.fine(cell, it), current.fine(cell, it)) })
        }

    /**
     * The gained value is clamped to 0..255 first, so a high gain cannot push a bright cell past
     * the 8-bit range and count as changed.
     */
    private fun differs(gain: Double, threshold: Int, background: Int, current: Int) =
        abs((current * gain).coerceIn(0.0, 255.0) - background) > threshold

    /**
     * Median of background/current over cells at least 16 on both frames. With no such cell the
     * gain is 1.0; otherwise it is clamped to 0.5..2.0.
     */
    fun gain(background: MotionFrame, current: MotionFrame): Double {
        val ratios = (0 until MotionFrame.PIXELS)
            .filter { background[it] >= 16 && current[it] >= 16 }
            .map { background[it].toDouble() / current[it] }
            .sorted()
        // For an even count this takes the upper middle: ratios 0.8, 1.0, 1.2, 3.0 give 1.2.
        return if (ratios.isEmpty()) 1.0 else ratios[ratios.size / 2].coerceIn(0.5, 2.0)
    }

    /**
     * Center of a grid cell in coordinates rotated by [rotation]; any other
     * rotation value leaves the coordinates unrotated.
     */
    fun upright(cell: Int, rotation: Int): Pair<Double, Double> {
        // The +0.5 puts the point at the cell center, so cell 0 sits at (0.5, 0.5).
        val x = cell % MotionFrame.WIDTH + 0.5
        val y = cell / MotionFrame.WIDTH + 0.5
        return when (rotation) {
            0 -> x to y
            // The rotated grid is HEIGHT wide, so cell 0 maps to (29.5, 0.5).
            90 -> (MotionFrame.HEIGHT - y) to x
            180 -> (MotionFrame.WIDTH - x) to (MotionFrame.HEIGHT - y)
            270 -> y to (MotionFrame.WIDTH - x)
            else -> x to y
        }
    }

    private fun grid(rotation: Int) = if (rotation % 180 == 0) MotionFrame.WIDTH to MotionFrame.HEIGHT else MotionFrame.HEIGHT to MotionFrame.WIDTH

    fun of(cells: List<Int>, rotation: Int): Footprint? {
        if (cells.isEmpty()) return null
        var sumX = 0.0; var sumY = 0.0
        // -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive double.
        var left = Double.MAX_VALUE; var top = Double.MAX_VALUE
        var right = -Double.MAX_VALUE; var bottom = -Double.MAX_VALUE
        for (cell in cells) {
            val (x, y) = upright(cell, rotation)
            // Bounds are cell edges, half a cell beyond each center.
            sumX += x; sumY += y; left = min(left, x - .5); top = min(top, y - .5)
            right = max(right, x + .5); bottom = max(bottom, y + .5)
        }
        val (gridWidth, gridHeight) = grid(rotation)
        return Footprint(sumX / cells.size, sumY / cells.size, left, top, right, bottom,
            cells.size, gridWidth, gridHeight)
    }

    /**
     * Keeps the cells whose upright center lies inside the bounds of [around],
     * expanded by a margin that grows with the elapsed time.
     */
    fun gated(cells: List<Int>, rotation: Int, around: Footprint?, elapsedS: Double): List<Int> {
        if (around == null) return cells
        // Negative elapsed time counts as zero. After 0.2 s the margin is one diagonal: 0.5 + 0.2
        // × 2.5.
        val expansion = around.diagonal * (GATE_BASE + elapsedS.coerceAtLeast(0.0) * GATE_PER_S)
        return cells.filter { cell ->
            val (x, y) = upright(cell, rotation)
            x in (around.left - expansion)..(around.right + expansion) &&
                y in (around.top - expansion)..(around.bottom + expansion)
        }
    }

    fun evolution(from: Footprint, to: Footprint): Double {
        val shift = hypot(to.cx - from.cx, to.cy - from.cy) / from.diagonal
        // The absolute log makes doubling and halving weigh the same: ln 2 × 1.12 ≈ 0.78. A
        // footprint with zero cells makes this infinite.
        val growth = abs(ln(to.cells.toDouble() / from.cells)) * AREA_WEIGHT
        return shift + growth
    }
}
