package com.tallevo.android.smart

import com.tallevo.android.motion.TrackWatch
import com.tallevo.android.motion.Trajectory
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.ln
import org.json.JSONArray
import org.json.JSONObject

/**
 * Joins the objects the detector reports in each sample into tracks, and judges those tracks.
 *
 * The detector names each object afresh in every sample; only the class and the place tie
 * one appearance to the next. The rule is overlap first: a track reclaims the object of its
 * class that best overlaps the place it held. Distance alone is only trusted where a measured
 * change lies near both the old and the new place.
 */
object SmartPath {

    /** The ways a track can stop being followed. */
    enum class End {
        EXIT,
        LOST,
        WINDOW;
        val key get() = name.lowercase()
    }

    /** One observed moment: the objects the detector reported, and an optional window they were read in. */
    data class Sample(val tMs: Long, val objects: List<SmartObject>, val window: Box? = null)

    /** One followed object: its class, each moment's box, and whether it is selected —
     * every object is followed, but only selected tracks decide the verdict. */
    class Track(val cocoClass: Int, val appeared: Boolean) {
        val points = mutableListOf<Point>()
        /**
         * Classes missing from KEY_BY_COCO get a fallback key, for example class 7 gives "class7".
         */
        val key: String get() = SmartSettings.KEY_BY_COCO[cocoClass] ?: "class$cocoClass"
        /** Seen too few times to trace a path. */
        val glimpse: Boolean get() = points.size < 2

        /** How the follow ended: off the picture's edge, lost, or still followed when the samples ran out. */
        var end: End = End.WINDOW
            internal set

        /** Whether a measured change lay on this track's place; only such tracks count for the verdict. */
        var onChange = true
            internal set

        /** Selected when any object the track took in was selected. */
        var selected = false
            internal set

        /** The track as the point list [Trajectory] reads; areas are only used when the box kept its shape. */
        fun trajectory(aspect: Double, limits: Trajectory.Limits = Trajectory.Limits()): Trajectory.Result {
            // The coercions keep ln away from zero and from division by zero. For example, width
            // 0.1, aspect 2 and height 0.2 give ln(1) = 0.
            val ratios = points.map { ln((it.box.width * aspect).coerceAtLeast(1e-9) /
                it.box.height.coerceAtLeast(1e-9)) }
            // A spread of 0.2 in log ratio is about a 22% change in aspect ratio, since e^0.2 ≈
            // 1.22.
            val spread = if (ratios.isEmpty()) 0.0 else ratios.max() - ratios.min()
            // Areas count only when the log aspect ratio stayed within the tolerance.
            val aligned = spread <= SHAPE_TOLERANCE
            val path = points.map { p ->
                Trajectory.Point(p.tMs, (p.box.left + p.box.right) / 2 * aspect,
                    (p.box.top + p.box.bottom) / 2,
                    hypot(p.box.width * aspect, p.box.height),
                    if (aligned) (p.box.width * aspect * p.box.height).coerceAtLeast(1e-9) else 1.0)
            }
            return Trajectory.judge(path, limits)
        }
    }

    /** One moment of a track: its time and normalised box. */
    data class Point(val tMs: Long, val box: Box)

    /** The judged verdict, the path it came with, and every track with its own verdict. */
    data class Outcome(
        val verdict: String,
        val path: Trajectory.Result?,
        val tracks: List<Track>,
        val trackVerdicts: List<String>,
    ) {
        val moved get() = verdict == MOVED
    }

    /** Join [samples] into tracks; an object continuing a track's place and class becomes
     * that track's next moment, otherwise a new track begins. Unmatched tracks end off the
     * edge or are lost. [reach] multiplies the distance an object may travel between moments
     * when it is matched by distance. */
    fun link(
        samples: List<Sample>,
        aspect: Double,
        reach: Double = REACH,
        changePath: List<DoubleArray>? = null,
    ): List<Track> {
        // crossings keeps every track in order of creation, including ended ones; live holds only
        // those still followed.
        val crossings = mutableListOf<Track>()
        val live = mutableListOf<Track>()
        for ((N, sample) in samples.withIndex()) {
            // Overlap first, largest tracks first: each track takes the best-overlapping object of its class.
            val free = sample.objects.toMutableList()
            // Larger tracks go first, so when two tracks of one class want the same object, the
            // larger last box wins it.
            val still = live.sortedByDescending { it.points.last().box.let { b -> b.width * b.height } }
                .toMutableList()
            // The loop runs over a copy because tie removes the track from still while iterating.
            for (track in still.toList()) {
                val place = track.points.last().box
                val best = free.filter { it.cocoClass == track.cocoClass }
                    .maxByOrNull { overlap(place, it.box) } ?: continue
                // A track whose best overlap is under MATCH_IOU stays in still and gets a second
                // chance by distance below.
                if (overlap(place, best.box) >= MATCH_IOU) tie(free, still, sample, track, best)
            }
            // Then distance, but only where a change was measured at both places.
            for (track in still.toList()) {
                val place = track.points.last().box
                // With no changePath, changedAt is always true, so every unmatched track is tried
                // by distance.
                if (!changedAt(changePath, place, track.points.last().tMs)) continue
                // For example, a last box 0.1 wide and 0.2 high with aspect 1.5 gives max(0.15,
                // 0.2) * 2 = 0.4 of reach.
                val radius = maxOf(place.width * aspect, place.height) * reach
                val area = (place.width * place.height).coerceAtLeast(1e-9)
                // The area ratio must lie in [1/2.5, 2.5]; an object three times the last box's
                // area is never taken by distance.
                val best = free.filter { obj ->
                    val areaRatio = obj.box.width * obj.box.height / area
                    obj.cocoClass == track.cocoClass &&
                        changedAt(changePath, obj.box, sample.tMs) &&
                        areaRatio <= SIZE_RATIO && areaRatio >= 1 / SIZE_RATIO
                }.minByOrNull { distance(aspect, place, it.box) } ?: continue
                if (distance(aspect, place, best.box) <= radius) tie(free, still, sample, track, best)
            }
            // Unmatched tracks inside the window end here.
            for (track in still.filter { shown(it.points.last().box, sample.window) }) {
                track.end = if (touchesEdge(track.points.last().box)) End.EXIT else End.LOST
                live.remove(track)
            }
            for (obj in free) {
                // Objects in the first sample count as present from the start; later ones have
                // appeared.
                val track = Track(obj.cocoClass, appeared = N > 0)
                track.points.add(Point(sample.tMs, obj.box))
                track.selected = obj.selected
                crossings.add(track); live.add(track)
            }
        }
        // Tracks still followed at the end: off the edge if their last box touches it, else the window.
        for (track in live)
            // Only tracks still live get WINDOW. Tracks that ended earlier keep EXIT or LOST.
            track.end = if (touchesEdge(track.points.last().box)) End.EXIT else End.WINDOW
        return crossings
    }

    /** Judges every track by its trajectory, then derives the overall verdict from the
     * selected tracks that are not glimpses and lay on a change. */
    fun judge(
        samples: List<Sample>,
        path: Trajectory.Result?,
        aspect: Double,
        limits: Trajectory.Limits = Trajectory.Limits(),
        reach: Double = REACH,
        change: List<DoubleArray>? = null,
        changePath: List<DoubleArray>? = null,
    ): Outcome {
        val tracks = link(samples, aspect, reach, changePath)
        // Without change data, onChange keeps its default of true, so every selected track can
        // vote.
        if (!change.isNullOrEmpty()) tracks.forEach { it.onChange = onChange(it, change) }
        val trackVerdicts = tracks.map { track ->
            if (track.glimpse) "glimpse"
            else track.trajectory(aspect, limits).verdict.key
        }
        val votes = tracks.indices
            .filter { !tracks[it].glimpse && tracks[it].selected && tracks[it].onChange }
            .map { trackVerdicts[it] }
        val nightVerdict = when {
            votes.isEmpty() -> NOTHING_SELECTED
            // A coherent track counts as moved unless the given path says otherwise.
            Trajectory.Verdict.COHERENT.key in votes && (path == null || path.verdict == Trajectory.Verdict.COHERENT) -> MOVED
            // path is non-null here because the branch above takes the null case. The result is
            // the path's own verdict key.
            Trajectory.Verdict.COHERENT.key in votes -> path!!.verdict.key
            Trajectory.Verdict.ERRATIC.key in votes -> Trajectory.Verdict.ERRATIC.key
            else -> Trajectory.Verdict.STILL.key
        }
        return Outcome(nightVerdict, path, tracks, trackVerdicts)
    }

    /** Whether any of the track's boxes, widened by [CHANGE_MARGIN], holds a changed point from [change]. */
    fun onChange(track: Track, change: List<DoubleArray>): Boolean {
        // Change entries here are read as x at [0] and y at [1]. changedAt reads a time at [0]
        // instead.
        return track.points.any { p ->
            val (m, c) = p.box.width * CHANGE_MARGIN to p.box.height * CHANGE_MARGIN
            change.any { it[0] >= p.box.left - m && it[0] <= p.box.right + m &&
                it[1] >= p.box.top - c && it[1] <= p.box.bottom + c }
        }
    }

    /** Rounds to three decimals. */
    private fun roundToThousandths(v: Double): Double = Math.round(v * 1000).toDouble() / 1000

    private fun box(b: Box) = JSONArray().put(roundToThousandths(b.left)).put(roundToThousandths(b.top))
        .put(roundToThousandths(b.right)).put(roundToThousandths(b.bottom))

    /** The JSON block describing [outcome]; [footprint] is added when present. */
    fun block(
        outcome: Outcome, observedMs: Long, ended: String, samples: Int, analysed: Int,
        footprint: List<DoubleArray>?,
    ): JSONObject {
        val json = JSONObject()
            .put("observedMs", observedMs).put("ended", ended).put("samples", samples)
            .put("analysed", analysed).put("verdict", outcome.verdict)
        outcome.path?.let {
            json.put("path", JSONObject().put("verdict", it.verdict.key)
                .put("net", roundToThousandths(it.net))
                .put("length", roundToThousandths(it.length))
                .put("straightness", roundToThousandths(it.straightness))
                .put("areaChange", roundToThousandths(it.areaChange)))
        }
        json.put("objects", JSONArray(outcome.tracks.mapIndexed { i, track ->
            JSONObject().put("class", track.key).put("selected", track.selected)
                .put("verdict", outcome.trackVerdicts[i])
                .put("end", track.end.key)
                .put("appeared", track.appeared).put("onChange", track.onChange)
                .put("points", JSONArray(track.points.map {
                    JSONObject().put("t", it.tMs).put("box", box(it.box))
                }))
        }))
        if (footprint != null) {
            // Each footprint entry needs at least four values: [0] as a whole number, [1] and [2]
            // rounded, [3] as an int.
            json.put("footprint", JSONArray(footprint.map { f ->
                JSONArray().put(f[0].toLong()).put(roundToThousandths(f[1]))
                    .put(roundToThousandths(f[2])).put(f[3].toInt())
            }))
        }
        return json
    }

    /** Intersection over union of two boxes (0 when disjoint). */
    fun overlap(a: Box, b: Box): Double {
        val w = minOf(a.right, b.right) - maxOf(a.left, b.left)
        val h = minOf(a.bottom, b.bottom) - maxOf(a.top, b.top)
        // Boxes that only touch or are disjoint give 0.
        if (w <= 0 || h <= 0) return 0.0
        val inter = w * h
        val union = a.width * a.height + b.width * b.height - inter
        // This guards degenerate zero-area boxes against division by zero.
        return if (union <= 0) 0.0 else inter / union
    }

    /** Verdict when a coherent selected track agrees with the path. */
    const val MOVED = "moved"

    /** Verdict when no selected track can vote. */
    const val NOTHING_SELECTED = "nothingSelected"

    /** Least overlap for a track to reclaim an object. */
    const val MATCH_IOU = 0.25

    /** Margin around a box, as a share of its size, within which a change counts. */
    const val CHANGE_MARGIN = 0.25

    /** Least margin, normalised, around a box when matching it against a change. */
    const val CELL_MARGIN = 1.0 / 30.0

    /** Largest spread of log aspect ratios for a track to count as keeping its shape. */
    const val SHAPE_TOLERANCE = 0.2

    /** Default reach: how many box sizes a track may travel between samples when matched by distance. */
    const val REACH = 2.0

    /** Largest area ratio, either way, between a track's last box and an object it may take by distance. */
    const val SIZE_RATIO = 2.5

    /** Within this distance of the picture's border a box counts as touching the edge. */
    const val EDGE = 0.01

    /** Inset from a sample's window inside which a box counts as shown. */
    const val WINDOW_EDGE = 0.005

    /**
     * Boxes are in normalised 0..1 coordinates; within 0.01 of any border counts as touching.
     */
    private fun touchesEdge(b: Box) =
        b.left <= EDGE || b.top <= EDGE || b.right >= 1.0 - EDGE || b.bottom >= 1.0 - EDGE

    /** Whether [box] lies inside [window], inset by [WINDOW_EDGE]; always true without a window. */
    private fun shown(box: Box, window: Box?) =
        window == null || box.left >= window.left + WINDOW_EDGE &&
            box.right <= window.right - WINDOW_EDGE &&
            box.top >= window.top + WINDOW_EDGE && box.bottom <= window.bottom - WINDOW_EDGE

    /** Whether the result stands: an interrupted watch counts only with a [MOVED] verdict. */
    fun conclusive(ended: String, verdict: String): Boolean =
        ended != TrackWatch.End.INTERRUPTED.key || verdict == MOVED

    /** Adds [obj] to [track] and takes both out of the running for this sample. */
    private fun tie(
        free: MutableList<SmartObject>, still: MutableList<Track>,
        sample: Sample, track: Track, obj: SmartObject,
    ) {
        // The track also leaves still, so it is neither tried by distance again nor ended in this
        // sample.
        free.remove(obj); still.remove(track)
        track.points.add(Point(sample.tMs, obj.box))
        // Selection is sticky: once any taken object was selected, the track stays selected.
        track.selected = track.selected || obj.selected
    }

    private fun changedAt(change: List<DoubleArray>?, box: Box, tMs: Long): Boolean {
        if (change.isNullOrEmpty()) return true     // no change data: every place counts
        // The change entry nearest in time to tMs is used; [0] holds its time. The list is not
        // empty, since the empty case returned above.
        val moment = change.minBy { abs(it[0] - tMs) }
        // Small boxes get at least CELL_MARGIN. For example, a width of 0.08 gives 0.02, so the
        // margin becomes 1/30 ≈ 0.033.
        val m = maxOf(box.width * CHANGE_MARGIN, CELL_MARGIN)
        val c = maxOf(box.height * CHANGE_MARGIN, CELL_MARGIN)
        // A short entry carries a point, a long one the bounds of the changed area.
        if (moment.size < 7) return moment[1] >= box.left - m && moment[1] <= box.right + m &&
            moment[2] >= box.top - c && moment[2] <= box.bottom + c
        // Entries with seven or more values carry bounds at [3..6]. The test is whether those
        // bounds overlap the widened box.
        val (left, top, right, bottom) = listOf(moment[3], moment[4], moment[5], moment[6])
        return left <= box.right + m && right >= box.left - m &&
            top <= box.bottom + c && bottom >= box.top - c
    }

    /** Distance between box centres, with x scaled by [aspect]. */
    private fun distance(aspect: Double, a: Box, b: Box): Double {
        val ca = centre(aspect, a); val cb = centre(aspect, b)
        return hypot(ca.first - cb.first, ca.second - cb.second)
    }

    /** A box's centre, with x scaled by [aspect]. */
    private fun centre(aspect: Double, box: Box) =
        (box.left + box.right) / 2 * aspect to (box.top + box.bottom) / 2
}
