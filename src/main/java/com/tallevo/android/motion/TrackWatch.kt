package com.tallevo.android.motion

import java.util.Locale
import kotlin.math.sqrt

/**
 * Watches one object across frames until the watch ends.
 *
 * Every footprint is recorded in [path]. A payload is kept as a candidate
 * when its footprint has evolved enough from the last kept one; beyond
 * [Tuning.slots] the candidate that bends the path least is evicted. [picks]
 * chooses the crops to save from the kept footprints.
 *
 * The watch ends when there is enough evidence ([End.ENOUGH]), the object is
 * gone ([End.CLOSED]), the guard time has passed ([End.GUARD]) or the caller
 * interrupts it ([End.INTERRUPTED]).
 */
class TrackWatch<T>(private val tuning: Tuning = Tuning()) {

    data class Tuning(
        /** Time after the first look at which the watch ends. */
        val guardMs: Long = 4_000,
        /** How many payloads are kept at most. */
        val slots: Int = 10,
        /** Evolution from the last kept footprint needed to keep a new payload. */
        val admit: Double = 0.35,
        /** How many candidates [picks] returns, and how many must be kept
         *  before the watch can end with [End.ENOUGH]. */
        val picks: Int = 5,
        /** Absence after which the object counts as gone. */
        val lostMs: Long = 1_200,
        /** Trajectory length that counts as enough evidence. */
        val enough: Double = 1.0,
        val limits: Trajectory.Limits = Trajectory.Limits(),
    )

    enum class End {
        /** Enough candidates are kept and the path is long enough. */
        ENOUGH,

        /** The object is gone: its last footprint touched the edge, or it
         *  was absent for [Tuning.lostMs]. */
        CLOSED,

        /** [Tuning.guardMs] passed. */
        GUARD,

        /** The caller called [interrupt]. */
        INTERRUPTED;

        /**
         * The root locale keeps the key the same whatever the device language is.
         */
        val key: String get() = name.lowercase(Locale.ROOT)
    }

    /** One footprint and its time since the first look, in ms. */
    class Look(val tMs: Long, val footprint: Footprint)

    /** A kept payload with the time and footprint it was taken at. */
    class Candidate<T>(val tMs: Long, val footprint: Footprint, val payload: T)

    private var startNs = 0L
    private val dense = ArrayList<Look>()
    private val kept = ArrayList<Candidate<T>>()
    var last: Footprint? = null
        private set
    private var lastLookMs = 0L
    private var lastSeenMs = 0L
    private var spare: T? = null

    /** What stopped the watch. */
    var ended: End? = null
        private set

    var looks: Int = 0
        private set
    val path: List<Look> get() = dense
    val candidates: List<Candidate<T>> get() = kept

    /** Seconds from the last look to [ns]. */
    fun elapsedS(ns: Long): Double = if (looks == 0) {
        0.0
    } else {
        ((ns - startNs) / 1_000_000 - lastLookMs).coerceAtLeast(0L) / 1_000.0
    }

    /**
     * Give one observation; `null` is a look in which the object was not
     * there. `copy` is called only when a payload is admitted and receives
     * the payload evicted earlier, if any.
     */
    fun offer(ns: Long, footprint: Footprint?, copy: (T?) -> T?) {
        // Every offer after an end is ignored, so the first end reason is final.
        if (ended != null) return
        if (looks == 0) startNs = ns
        val tMs = (ns - startNs) / 1_000_000
        looks++
        lastLookMs = tMs

        if (footprint == null) {
            // Not there: wait if nothing happened, leave if the mask met the
            // edge, end if the object has been gone for a while.
            val prev = last
            when {
                // Touching the edge closes the watch on the first absent look, without waiting for
                // lostMs.
                prev != null && prev.touchesEdge -> ended = End.CLOSED
                // This needs an earlier sighting. An object never seen is never closed here, so
                // only the guard or an interrupt ends that watch.
                prev != null && tMs - lastSeenMs >= tuning.lostMs -> ended = End.CLOSED
            }
        } else {
            dense += Look(tMs, footprint)
            last = footprint
            lastSeenMs = tMs

            // This local shadows the property: new footprints are compared with the last kept
            // candidate, not the last one seen. Slow drift therefore accumulates until it reaches
            // admit.
            val last = kept.lastOrNull()
            val independent = last == null ||
                MotionFootprint.evolution(last.footprint, footprint) >= tuning.admit
            if (independent) {
                // copy gets the payload evicted earlier so its storage can be reused. If copy
                // returns null, nothing is kept and the spare stays for the next admitted look.
                val payload = copy(spare)
                if (payload != null) {
                    spare = null
                    kept += Candidate(tMs, footprint, payload)
                    // Eviction only happens once kept exceeds slots, and leastBending requires at
                    // least three, so slots must be at least 2. With slots = 10, the eleventh
                    // admission evicts one inner candidate.
                    if (kept.size > tuning.slots) spare = kept.removeAt(leastBending(kept)).payload
                }
            }
            // Both conditions must hold. The trajectory is judged over the whole dense path on
            // every present look.
            if (kept.size >= tuning.picks && trajectory().length >= tuning.enough) {
                ended = End.ENOUGH
            }
        }
        // This runs after the other checks, so ENOUGH and CLOSED win when they happen on the same
        // look. Absent looks still advance the guard.
        if (ended == null && tMs >= tuning.guardMs) ended = End.GUARD
    }

    /** Stop collecting after capture stops; `offer` remains safe to call. */
    fun interrupt() {
        if (ended == null) ended = End.INTERRUPTED
    }

    val observedMs: Long get() = lastLookMs

    fun trajectory(): Trajectory.Result = Trajectory.judge(densePoints(), tuning.limits)

    /** The crops to save: first, last, and those spaced most evenly along
     *  the path of the kept footprints. */
    fun picks(): List<Candidate<T>> = pick(kept.map { it.footprint }, tuning.picks)
        .map { kept[it] }

    fun densePoints(): List<Trajectory.Point> = dense.map {
        Trajectory.Point(it.tMs, it.footprint.cx, it.footprint.cy, it.footprint.diagonal, it.footprint.cells.toDouble())
    }

    companion object {
        private fun point(f: Footprint, scale: Double) = doubleArrayOf(
            f.cx,
            f.cy,
            // Log size, scaled by the median diagonal.
            kotlin.math.ln(f.cells.toDouble()) * 1.12 * scale,
        )

        private fun distance(a: DoubleArray, b: DoubleArray): Double {
            var sum = 0.0
            for (i in a.indices) sum += (a[i] - b[i]) * (a[i] - b[i])
            return sqrt(sum)
        }

        /**
         * Indices of the footprints to save: all of them if there are no
         * more than [count]; otherwise the first, the last, and those whose
         * distance along the path lies closest to evenly spaced targets.
         * Distance is measured in position and log size, the size scaled by
         * the median diagonal.
         */
        fun pick(footprints: List<Footprint>, count: Int): List<Int> {
            if (footprints.size <= count) return footprints.indices.toList()
            if (count <= 1) return listOf(0)

            // For an even count this takes the upper median, for example index 2 of 4 diagonals.
            val scale = footprints.map { it.diagonal }.sorted()[footprints.size / 2]
            val points = footprints.map { point(it, scale) }
            val cumulative = DoubleArray(points.size)
            for (i in 1 until points.size) cumulative[i] = cumulative[i - 1] + distance(points[i - 1], points[i])
            val total = cumulative.last()
            val picked = sortedSetOf(0, points.size - 1)
            for (step in 1 until count - 1) {
                // Example with count = 5 and total = 10: the targets are 2.5, 5 and 7.5 along the
                // path.
                val target = total * step / (count - 1)
                // Without movement, spread the picks evenly by index.
                val choice = if (total <= 1e-9) {
                    (points.size - 1) * step / (count - 1)
                } else {
                    (1 until points.size - 1)
                        .filter { it !in picked }
                        .minByOrNull { kotlin.math.abs(cumulative[it] - target) } ?: continue
                }
                picked += choice
            }
            return picked.toList()
        }

        /**
         * Index of the inner candidate lying closest to the segment between
         * its neighbours, relative to its own diagonal. The size axis is
         * scaled by the median candidate diagonal. The first and the last
         * candidate are never chosen.
         */
        fun <T> leastBending(kept: List<Candidate<T>>): Int {
            require(kept.size >= 3)
            val scale = kept.map { it.footprint.diagonal }.sorted()[kept.size / 2]

            fun point(footprint: Footprint): DoubleArray = doubleArrayOf(
                footprint.cx,
                footprint.cy,
                kotlin.math.ln(footprint.cells.toDouble()) * 1.12 * scale,
            )

            fun segmentDistance(point: DoubleArray, start: DoubleArray, end: DoubleArray): Double {
                var lengthSquared = 0.0
                for (i in point.indices) {
                    val delta = end[i] - start[i]
                    lengthSquared += delta * delta
                }
                // When the neighbours coincide there is no segment, so the plain distance to that
                // point is used.
                if (lengthSquared <= 1e-12) return distance(point, start)
                var projection = 0.0
                for (i in point.indices) projection += (point[i] - start[i]) * (end[i] - start[i])
                // The clamp keeps the nearest point on the segment between the neighbours, not on
                // the line through them.
                projection = (projection / lengthSquared).coerceIn(0.0, 1.0)
                val nearest = DoubleArray(point.size) { i -> start[i] + projection * (end[i] - start[i]) }
                return distance(point, nearest)
            }

            return (1..kept.size - 2).minBy { index ->
                val residual = segmentDistance(
                    point(kept[index].footprint),
                    point(kept[index - 1].footprint),
                    point(kept[index + 1].footprint),
                )
                // Dividing by the candidate's own diagonal makes the same offset count less for a
                // larger footprint.
                residual / kept[index].footprint.diagonal
            }
        }
    }
}
