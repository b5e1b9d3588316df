/*
 * Axis-aligned box holding edge coordinates, with size getters, symmetric growth, per-axis scaling
 * and an overlap test.
 */
package com.tallevo.android.smart

/** Axis-aligned box in image coordinates. */
data class Box(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    val width get() = right - left
    val height get() = bottom - top
    /**
     * Each side moves outward, so width grows by 2·dx.
     */
    fun grown(dx: Double, dy: Double) = Box(left - dx, top - dy, right + dx, bottom + dy)
    /**
     * Inclusive test: boxes sharing only an edge, such as right 10 and left 10, still touch.
     */
    fun touches(other: Box) = !(other.right < left || other.left > right || other.bottom < top || other.top > bottom)
    fun scaled(sx: Double, sy: Double) = Box(left * sx, top * sy, right * sx, bottom * sy)
}
