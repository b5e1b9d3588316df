package com.tallevo.android.motion

/**
 * The night exposure program of the instant stream: how long one frame may be held
 * within the stream's limits, and whether stacking frames still makes up for the light
 * a single frame lacks.
 */
object ExposureProgram {

    /** Limits the program works within: stream rate, longest frame, ISO range. */
    class Bounds(val fps: Int, val frameMaxMs: Int, val isoMin: Int, val isoMax: Int)

    /**
     * Longest exposure the program reaches: the longest frame allowed, never shorter than one
     * frame period of the stream. Example: 10 fps and frameMaxMs 2000 give 2000; frameMaxMs 50
     * at 10 fps gives 100.
     */
    fun reachMs(b: Bounds): Int = maxOf(b.frameMaxMs, 1000 / b.fps.coerceAtLeast(1))

    /**
     * Whether the scene is still seen: a shortfall of N times the light one frame gets is made
     * up by stacking up to [stackMax] frames. Example: shortfall 3.0 with stackMax 4 sees it.
     */
    fun sees(shortfall: Double, stackMax: Int): Boolean = !shortfall.isNaN() && shortfall <= stackMax
}
