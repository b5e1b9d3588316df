package com.tallevo.android.smart

import org.json.JSONObject

/**
 * Where the motion trigger saw change: the proof's changed cells ([SmartProof], sensor-oriented
 * grid of width×height cells) turned upright by the proof's rotation and mapped onto a photo.
 */
class TriggerGeometry private constructor(private val proof: SmartProof) {

    /** Flat indices of the changed cells in the proof's grid. */
    val pixels: Collection<Int> get() = proof.pixels

    /** Share of the grid that changed, 0..1; null for an empty grid. */
    val coverage: Double? =
        (proof.width * proof.height).takeIf { it > 0 }?.let { proof.pixels.size.toDouble() / it }

    /** Upright grid size: the axes swap at 90 and 270 degrees. */
    private val columns = if (proof.rotation % 180 == 0) proof.width else proof.height
    private val rows = if (proof.rotation % 180 == 0) proof.height else proof.width

    /** Upright (column, row) of every changed cell. */
    private val upright: List<Pair<Int, Int>> = proof.pixels.map { index ->
        val x = index % proof.width
        val y = index / proof.width
        // Same turn as MotionFrame.zone.
        when (proof.rotation) {
            90 -> (proof.height - 1 - y) to x
            180 -> (proof.width - 1 - x) to (proof.height - 1 - y)
            270 -> y to (proof.width - 1 - x)
            else -> x to y
        }
    }

    /** A change over at least [GLOBAL_SHARE] of the view: light or the camera, not a subject. */
    fun isGlobalChange(): Boolean = (coverage ?: 0.0) >= GLOBAL_SHARE

    /** Cell width and height in photo pixels. */
    fun cell(w: Int, h: Int): Pair<Double, Double> = w.toDouble() / columns to h.toDouble() / rows

    /** Every changed cell as a box in photo pixels. */
    fun cells(w: Int, h: Int): List<Box> {
        val (cw, ch) = cell(w, h)
        return upright.map { (x, y) -> Box(x * cw, y * ch, (x + 1) * cw, (y + 1) * ch) }
    }

    /** The bounding box of the changed cells in photo pixels; null without any. */
    fun extent(w: Int, h: Int): Box? {
        if (upright.isEmpty()) return null
        val (cw, ch) = cell(w, h)
        return Box(
            upright.minOf { it.first } * cw,
            upright.minOf { it.second } * ch,
            (upright.maxOf { it.first } + 1) * cw,
            (upright.maxOf { it.second } + 1) * ch,
        )
    }

    /**
     * A square of [side] px centred on [extent], shifted to lie inside the photo; the side is
     * at most the shorter photo side.
     */
    fun window(w: Int, h: Int, side: Double, extent: Box): Box {
        val s = side.coerceIn(1.0, minOf(w, h).toDouble())
        val left = ((extent.left + extent.right) / 2 - s / 2).coerceIn(0.0, w - s)
        val top = ((extent.top + extent.bottom) / 2 - s / 2).coerceIn(0.0, h - s)
        return Box(left, top, left + s, top + s)
    }

    companion object {
        /** Coverage from which a change counts as global. */
        const val GLOBAL_SHARE = 0.5

        /** The geometry of `trigger.proof`; null when the trigger carries no valid proof. */
        fun of(trigger: JSONObject): TriggerGeometry? =
            SmartProof.parse(trigger.optJSONObject("proof"))?.let { TriggerGeometry(it) }
    }
}
