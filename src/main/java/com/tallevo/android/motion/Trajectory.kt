package com.tallevo.android.motion

import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Judges the motion of a tracked object from its recent points.
 *
 * Each point becomes a point in (x/scale, y/scale, 1.12 * ln(area)), where
 * scale is the median of the positive point sizes (1.0 if there are none).
 *
 * Three verdicts:
 *  - still       - net travel under [Limits.still]
 *  - coherent    - straight enough ([Limits.coherentStraightness]), or
 *                  net travel of at least [Limits.sureNet]
 *  - erratic     - everything else; a path at least [Limits.erraticLength]
 *                  long and less straight than [Limits.erraticStraightness]
 *                  always is
 *
 * From [SMOOTH_FROM] points on, the path is median-smoothed before measuring.
 */
object Trajectory {

    enum class Verdict { STILL, COHERENT, ERRATIC;
        val key: String get() = name.lowercase()
    }

    data class Point(val tMs: Long, val x: Double, val y: Double, val size: Double, val area: Double)

    /**
     * The separating numbers:
     *  - [still] - net travel below this is standing; steps below it
     *    are not counted as path length
     *  - [coherentStraightness] - at least this straight is coherent
     *  - [erraticLength] - path length from which a crooked path is erratic
     *  - [erraticStraightness] - below it a long path is erratic
     *  - [sureNet] - net travel this large is coherent even when the
     *    path bends
     */
    data class Limits(
        val still: Double = STILL,
        val coherentStraightness: Double = COHERENT_STRAIGHTNESS,
        val erraticLength: Double = ERRATIC_LENGTH,
        val erraticStraightness: Double = ERRATIC_STRAIGHTNESS,
        val sureNet: Double = SURE_NET,
    )

    data class Result(
        val verdict: Verdict,
        val net: Double,
        val length: Double,
        val straightness: Double,
        val areaChange: Double,
    )

    const val STILL = 0.25
    const val COHERENT_STRAIGHTNESS = 0.6
    const val ERRATIC_LENGTH = 0.5
    const val ERRATIC_STRAIGHTNESS = 0.4
    const val SURE_NET = 0.5
    const val SMOOTH_FROM = 5
    const val STEP = 0.25

    fun judge(points: List<Point>, limits: Limits = Limits()): Result {
        // Fewer than two points cannot move, so the result is standing and fully straight.
        if (points.size < 2) return Result(Verdict.STILL, 0.0, 0.0, 1.0, 0.0)
        // With an even count this takes the upper middle value, e.g. sizes 2, 4, 6, 8 give a scale
        // of 6.
        val scale = points.map { it.size }.filter { it > 0 }.sorted()
            .let { if (it.isEmpty()) 1.0 else (it[it.size / 2]) }
        val cloud = points.map {
            doubleArrayOf(it.x / scale, it.y / scale,
                // log(area) as a third axis, weighted by 1.12 against position
                1.12 * ln(it.area.coerceAtLeast(1e-9)))
        }
        // Smoothing keeps both endpoints, so it never changes net travel; it only shortens the
        // path length and so raises straightness.
        val path = if (cloud.size >= SMOOTH_FROM) smooth(cloud) else cloud
        fun d(a: DoubleArray, b: DoubleArray) =
            sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) +
                (a[2] - b[2]) * (a[2] - b[2]))
        val net = d(path.first(), path.last())
        // steps shorter than limits.still are not counted; the next step is
        // measured from the last counted point, and the rest up to the end is added
        var length = 0.0
        var prev = path.first()
        // By the triangle inequality, the counted length is never below net. The cap on
        // straightness therefore only absorbs rounding.
        for (p in path.drop(1)) { val step = d(prev, p); if (step >= limits.still) { length += step; prev = p } }
        // This adds zero when the last point was itself counted; otherwise it adds the uncounted
        // tail.
        length += d(prev, path.last())
        val straightness = if (length <= 1e-9) 1.0 else (net / length).coerceAtMost(1.0)
        // Relative change of area, e.g. 100 to 150 gives 0.5; the clamp keeps a zero first area
        // from dividing by zero.
        val areaChange = points.last().area.coerceAtLeast(1e-9) / points.first().area.coerceAtLeast(1e-9) - 1
        val verdict = when {
            // Standing is tested first, so a path with net below still is never coherent or
            // erratic, whatever its shape.
            net < limits.still -> Verdict.STILL
            straightness >= limits.coherentStraightness -> Verdict.COHERENT
            length >= limits.erraticLength && straightness < limits.erraticStraightness -> Verdict.ERRATIC
            // enough net travel counts as coherent even when the path bends
            net >= limits.sureNet -> Verdict.COHERENT
            else -> Verdict.ERRATIC
        }
        return Result(verdict, net, length, straightness, areaChange)
    }

    private fun smooth(path: List<DoubleArray>): List<DoubleArray> {
        // median filter, window 3, per coordinate
        return path.indices.map { i ->
            if (i == 0 || i == path.size - 1) path[i] // endpoints are kept as they are
            else DoubleArray(3) { d -> median(path[i - 1][d], path[i][d], path[i + 1][d]) }
        }
    }

    /**
     * Median of three, e.g. (3, 1, 2) gives 2.
     */
    private fun median(a: Double, b: Double, c: Double) = maxOf(minOf(a, b), minOf(maxOf(a, b), c))
}
