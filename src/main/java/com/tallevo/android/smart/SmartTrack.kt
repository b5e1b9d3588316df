package com.tallevo.android.smart

import kotlin.math.abs
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

/** Match the objects seen in two frames and decide whether anything actually MOVED.
 *
 *  Comparing two whole frames for "did anything change?" is fooled by everything a
 *  camera does. Instead, each object is paired with the same object in the other frame
 *  and judged by how far it travelled relative to its own size.
 *
 *  Thresholds: pairing overlap 0.25, STILL=0.25, REACH=2.0. */
object SmartTrack {

    const val STILL = 0.25   // relative movement (× box size) that counts as REAL movement
    const val REACH = 2.0    // fallback pairing radius, in multiples of the box's larger side

    /** @property from / to the same object in the two frames; overlap 0 = paired by
     *  position rather than overlap, [distance]/[dx]/[dy] how far it really moved. */
    data class Track(
        val key: String,
        val cocoClass: Int,
        val selected: Boolean,
        val from: Box,
        val to: Box,
        val overlap: Double,
    ) {
        private fun cx(b: Box) = (b.left + b.right) / 2
        private fun cy(b: Box) = (b.top + b.bottom) / 2

        val dx: Double get() = cx(to) - cx(from)
        val dy: Double get() = cy(to) - cy(from)
        val distance: Double get() = hypot(dx, dy)

        /** Movement relative to the object's own size, so a small object and a large one
         *  are judged on the same scale. */
        val relative: Double
            get() {
                // The floor keeps a zero-size box from dividing by zero.
                val size = maxOf(1e-6, maxOf(from.width, from.height))
                return distance / size
            }

        /**
         * Example: a box 100 wide whose centre moves 30 gives 0.3, which counts as moved.
         */
        val moved: Boolean get() = relative >= STILL

        fun toJson(): JSONObject = JSONObject()
            .put("class", key)
            .put("selected", selected)
            .put("fromX", round(cx(from))).put("fromY", round(cy(from)))
            .put("toX", round(cx(to))).put("toY", round(cy(to)))
            .put("dx", round(dx)).put("dy", round(dy))
            .put("fromBox", box(from))
            .put("toBox", box(to))
            .put("travel", round(relative))
            .put("moved", moved)

        private fun box(b: Box) = JSONArray().put(round(b.left)).put(round(b.top))
            .put(round(b.right)).put(round(b.bottom))

        /**
         * Rounds to three decimals, so 1.23456 becomes 1.235.
         */
        private fun round(v: Double) = Math.round(v * 1000) / 1000.0
    }

    /** @property moved the decision; reason explains WHY; tracks is the per-object
     *  evidence. */
    data class Verdict(val moved: Boolean, val reason: String, val tracks: List<Track>) {
        fun toJson(): JSONArray = JSONArray().also { a -> tracks.forEach { a.put(it.toJson()) } }
    }

    /** Match objects in [before] to the same-class object in [after].
     *
     *  Pair on OVERLAP first — objects that are really the same thing sit on top of each
     *  other — and only fall back to the nearest centre, within [REACH] box sizes, for
     *  objects that found no overlapping partner. */
    fun match(before: List<SmartObject>, after: List<SmartObject>): List<Track> {
        // Copied so that pairing never changes the caller's list.
        val pool = after.toMutableList()
        val out = mutableListOf<Track>()
        val unpaired = mutableListOf<SmartObject>()

        // Largest first — a big box claims its partner before a small one can.
        for (o in before.sortedByDescending { it.box.width * it.box.height }) {
            val same = pool.filter { it.cocoClass == o.cocoClass }

            // Best-overlapping candidate of the same class; ties keep the first listed.
            val best = same.maxByOrNull { overlap(o.box, it.box) }
            val score = if (best != null) overlap(o.box, best.box) else 0.0
            // The pairing overlap reuses STILL's 0.25, so changing STILL also changes which
            // objects pair by overlap.
            if (best != null && score >= STILL) {
                pool.remove(best)
                out.add(Track(o.key, o.cocoClass, o.selected || best.selected, o.box, best.box, score))
                continue
            }
            unpaired.add(o)
        }

        // This runs only after every overlap pair has been claimed, so a nearest-centre match
        // never takes an object that some other box overlapped.
        for (o in unpaired) {
            // Example: a 40×80 box may pair with a centre up to 2.0 × 80 = 160 away.
            val scale = REACH * maxOf(o.box.width, o.box.height)
            val c = pool.filter { it.cocoClass == o.cocoClass }
                .minByOrNull { centreDistance(o.box, it.box) }
                ?.takeIf { centreDistance(o.box, it.box) <= scale } ?: continue
            // Each object in after is paired at most once.
            pool.remove(c)
            out.add(Track(o.key, o.cocoClass, o.selected || c.selected, o.box, c.box, 0.0))
        }
        return out
    }

    /** The decision: "moved" if any selected track moved, "nothingSelected" if no object
     *  is selected in either frame, "appearedOrLeft" if fewer selected objects were
     *  paired than were selected in both frames, otherwise "stillScene". */
    fun verdict(before: List<SmartObject>, after: List<SmartObject>): Verdict {
        val tracks = match(before, after)
        val selected = tracks.filter { it.selected }

        if (selected.any { it.moved }) {
            return Verdict(true, "moved", tracks)
        }
        // No object is selected in either frame: there is nothing to judge.
        val anySelected = before.any { it.selected } || after.any { it.selected }
        if (selected.isEmpty() && !anySelected) return Verdict(false, "nothingSelected", tracks)

        // Appearance / disappearance is the one class of motion a match cannot see.
        val gone = minOf(before.count { it.selected }, after.count { it.selected })
        // A track counts as selected when either side was, and the floor of 1 means that when one
        // frame has selected objects and the other has none, zero selected tracks still reports
        // appearedOrLeft. Example: 3 selected before, 2 after, and only 1 selected track means 1 <
        // 2, so appearedOrLeft.
        if (selected.size < gone.coerceAtLeast(1)) {
            return Verdict(true, "appearedOrLeft", tracks)
        }

        // Nothing moved and nothing vanished — the scene is still.
        return Verdict(false, "stillScene", tracks)
    }

    fun centreDistance(a: Box, b: Box): Double {
        val ax = (a.left + a.right) / 2
        val ay = (a.top + a.bottom) / 2
        val bx = (b.left + b.right) / 2
        val by = (b.top + b.bottom) / 2
        return hypot(ax - bx, ay - by)
    }

    /** Intersection over union — 1.0 for the same box, 0.0 for two that do not touch. */
    fun overlap(a: Box, b: Box): Double {
        val x1 = maxOf(a.left, b.left)
        val y1 = maxOf(a.top, b.top)
        val x2 = minOf(a.right, b.right)
        val y2 = minOf(a.bottom, b.bottom)
        // Boxes that only touch at an edge, or do not touch at all, score 0.
        if (x2 <= x1 || y2 <= y1) return 0.0
        val inter = (x2 - x1) * (y2 - y1)
        val union = a.width * a.height + b.width * b.height - inter
        // A degenerate box can make the union zero or negative.
        return if (union <= 0) 0.0 else inter / union
    }

    /** True when the two frames were taken more than ten seconds apart. */
    fun tooFarApart(beforeMs: Long, afterMs: Long) = abs(afterMs - beforeMs) > 10_000
}
