package com.tallevo.android.motion

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The decision rule: changed-pixel ratio per zone against an intensity threshold, a doubled
 * threshold on edge pixels of the ROI, and the verdicts NONE, ILLUMINATION, MOTION and CHANGE.
 * MOTION requires every consecutive pair of the burst to fire.
 *
 * Frames in, decision out; the only state is the cached edge map of the last ROI.
 */
object MotionDecision {
    const val VERSION = "0.1"

    /** Threshold factor on ROI edge pixels. */
    const val EDGE_FACTOR = 2

    data class Decision(
        val verdict: Verdict,
        val motionCode: Int,
        /** Per-zone changed-pixel ratio vs the reference, zone 0..11 — the evidence list. */
        val ratios: List<Double>,
        /** Evidence score: changed-pixel ratio sum over the firing zones, ×100, rounded. */
        val score: Int,
        val meanReference: Double,
        val meanCurrent: Double,
        /** Exposure gain applied to the compared frame before the pixel comparison. */
        val gain: Double = 1.0,
        /** The very first burst of a channel: no reference existed, this burst only scored. */
        val referenceOnly: Boolean = false,
        /** Set on an ILLUMINATION verdict whose mean brightness changed by more than 30%. */
        val recalibrate: Boolean = false,
        /** Changed pixels in the firing zones of the deciding comparison (CHANGE and MOTION only). */
        val positivePixels: List<Int> = emptyList(),
        /** Per-consecutive-pair changed pixels (MOTION only). */
        val pairPixels: List<List<Int>> = emptyList(),
    ) {
        val positive: Boolean
            get() = verdict == Verdict.MOTION || verdict == Verdict.CHANGE

        /** The detector name for this decision. */
        val detector: String
            get() = if (positive) verdict.name else "NONE"
    }

    enum class Verdict { NONE, ILLUMINATION, MOTION, CHANGE }

    /**
     * Decides one burst against the frozen reference.
     *
     * @param reference the reference frame, or null on a channel's first burst (the burst is
     *   then only scored)
     * @param burst the burst frames; their median is compared against the reference and
     *   consecutive frames against each other
     * @param params detection parameters
     * @param mask zone bits contributing to the vote (12 bits)
     * @param rotation degrees the zone table is rotated by (0, 90, 180 or 270)
     * @param roi optional 40×30 mask; null = ROI off
     * @param normalizeIllumination estimate the gain as the median per-pixel reference/current
     *   ratio; otherwise the gain is the mean-brightness ratio when brightness changed by more
     *   than 15%
     * @param depthWeights per-zone weights of the zone ratio (length 12); null = off
     */
    fun decide(
        reference: MotionFrame?,
        burst: List<MotionFrame>,
        params: MotionParams = MotionParams(),
        mask: Int = params.zoneMask,
        rotation: Int = 0,
        roi: BooleanArray? = null,
        normalizeIllumination: Boolean = false,
        depthWeights: DoubleArray? = null,
    ): Decision {
        require(mask in 0..0xFFF)
        require(rotation in setOf(0, 90, 180, 270))
        require(depthWeights == null || depthWeights.size == 12)
        require(roi == null || roi.size == 1200)
        val frame = MotionFrame.median(burst)
        val zoneOf = IntArray(1200) { MotionFrame.zone(it, rotation) }
        val scored = ArrayList<Int>()
        for (i in zoneOf.indices) {
            // A cell is scored only when its zone bit is in the mask and, with an ROI, the cell
            // lies inside it.
            if ((mask shr zoneOf[i] and 1) != 0 && (roi == null || roi[i])) scored += i
        }
        val currentMean = mean(scored, frame)
        if (reference == null) {
            // Without a reference nothing can be compared; only the current mean is recorded.
            return Decision(
                Verdict.NONE, 0, List(12) { 0.0 },
                0, 0.0, currentMean, referenceOnly = true,
            )
        }
        val referenceMean = mean(scored, reference)
        // A black reference with a non-black current counts as a 100% brightness change. Both
        // black counts as none.
        val brightnessRatio = if (referenceMean == 0.0) {
            if (currentMean == 0.0) 0.0 else 1.0
        } else abs(currentMean - referenceMean) / referenceMean
        // The gain is applied inside the pixel comparison, to the compared frame.
        var gain = if (normalizeIllumination) illuminationNormalized(reference, frame) else 1.0
        // With normalisation on, any gain off 1.0 by more than 0.001 marks the burst suspicious,
        // whatever the brightness ratio.
        val suspicious = if (normalizeIllumination) abs(gain - 1) > 0.001
            else scored.isNotEmpty() && brightnessRatio > 0.15
        // Mean-ratio gain, for example: reference mean 100 and current mean 80 give a ratio of
        // 0.2, above 0.15, so the gain is 1.25.
        if (!normalizeIllumination) gain = if (suspicious && currentMean != 0.0) referenceMean / currentMean else 1.0
        val edges = if (params.zoneEdge && roi != null) edges(roi) else null
        val first = compare(edges, scored, params, depthWeights, mask, zoneOf, reference, frame, gain)
        // Consecutive frames are compared without gain. Only the reference comparison is
        // exposure-corrected.
        val pairs = burst.zipWithNext { a, b -> compare(edges, scored, params, depthWeights, mask, zoneOf, a, b) }
        val votes = first.code.countOneBits()
        val verdict = when {
            // Reference vs current fires: a lasting change.
            votes >= params.minZones -> Verdict.CHANGE
            // Every consecutive pair inside the burst fires: motion.
            pairs.isNotEmpty() && pairs.all { it.code.countOneBits() >= params.minZones } -> Verdict.MOTION
            // ILLUMINATION needs a suspicious brightness change and no zone firing against the
            // reference. It is checked only after CHANGE and MOTION have failed.
            suspicious && first.code == 0 -> Verdict.ILLUMINATION
            else -> Verdict.NONE
        }
        // A MOTION verdict reports the evidence of the last consecutive pair. Every other verdict
        // reports the reference comparison.
        val code = (if (verdict == Verdict.MOTION) pairs.last() else first).code
        val ratios = (if (verdict == Verdict.MOTION) pairs.last() else first).ratios
        val score = (if (verdict == Verdict.MOTION) pairs.last() else first).score
        return Decision(
            verdict, code, ratios, score,
            meanReference = referenceMean, meanCurrent = currentMean,
            gain = gain,
            recalibrate = verdict == Verdict.ILLUMINATION && brightnessRatio > 0.3,
            positivePixels = (if (verdict == Verdict.MOTION) pairs.last() else first).pixels
                .takeIf { verdict == Verdict.CHANGE || verdict == Verdict.MOTION }
                ?: emptyList(),
            pairPixels = if (verdict == Verdict.MOTION) pairs.map { it.pixels } else emptyList(),
        )
    }

    /**
     * Median of the per-pixel reference/current ratio over the whole frame, clamped to
     * 0.5..2.0; 1.0 when no pixel qualifies.
     */
    private fun illuminationNormalized(reference: MotionFrame, frame: MotionFrame): Double {
        val ratios = (0 until 1200).mapNotNull { cell ->
            val r = reference.get(cell)
            val f = frame.get(cell)
            // Pixels below 16 in either frame give no usable ratio.
            if (r < 16 || f < 16) return@mapNotNull null
            r.toDouble() / f
        }.sorted()
        // With an even count this takes the upper of the two middle ratios.
        return if (ratios.isNotEmpty()) ratios[ratios.size / 2].coerceIn(0.5, 2.0) else 1.0
    }

    private fun mean(cells: List<Int>, frame: MotionFrame): Double =
        if (cells.isEmpty()) 0.0 else cells.sumOf(frame::get).toDouble() / cells.size

    /**
     * Only [b] is scaled by the gain, then clamped to 0..255. [a] is used as is.
     */
    private fun differs(params: MotionParams, a: Int, b: Int, gain: Double, threshold: Int = params.pixelThreshold): Boolean =
        abs((b * gain).coerceIn(0.0, 255.0) - a) > threshold

    private fun changed(params: MotionParams, a: MotionFrame, b: MotionFrame, gain: Double, cell: Int): Boolean =
        differs(params, a.get(cell), b.get(cell), gain) ||
            (params.fineGrid && a.hasFine && b.hasFine &&
                (0..3).any { differs(params, a.fine(cell, it), b.fine(cell, it), gain) })

    // The edge map depends on the ROI only, so it is cached for the last ROI array.
    @Volatile
    private var edgeMemo: Pair<BooleanArray, BooleanArray>? = null

    /** ROI border cells (with a neighbour outside the ROI) that also touch an interior ROI cell. */
    fun edges(roi: BooleanArray): BooleanArray {
        // The cache matches by array identity, so an ROI array changed in place returns the edge
        // map of its earlier contents.
        edgeMemo?.let { if (it.first === roi) return it.second }
        // Neighbours exclude cells off the grid, so the frame border alone does not make a cell
        // outer.
        val outer = BooleanArray(1200) { roi[it] && NEIGHBOURS[it].any { n -> !roi[n] } }
        // An outer cell with no interior ROI neighbour, such as one in a one-cell-wide strip, is
        // not an edge.
        val edge = BooleanArray(1200) { outer[it] && NEIGHBOURS[it].any { n -> roi[n] && !outer[n] } }
        // The ROI and its edge map are swapped in as one pair, so a reader never sees one without
        // the other.
        edgeMemo = roi to edge
        return edge
    }

    /** Precomputed 8-neighbourhoods of the 40×30 grid. */
    private val NEIGHBOURS = Array(1200) { cell ->
        val x = cell % 40
        val y = cell / 40
        (-1..1).flatMap { dy -> (-1..1).mapNotNull { dx ->
            val nx = x + dx
            val ny = y + dy
            // Corner cells get 3 neighbours, other border cells get 5 and interior cells get 8.
            if ((dx != 0 || dy != 0) && nx in 0 until 40 && ny in 0 until 30)
                ny * 40 + nx else null
        } }.toIntArray()
    }

    /** The grid cells adjacent to cell [i]. */
    fun neighbours(i: Int): IntArray = NEIGHBOURS[i]

    /**
     * Changed-pixel ratios and vote code of [b] against [a] over the scored cells only.
     * [edges] non-null applies the doubled threshold on edge pixels; null = ROI off.
     */
    private fun compare(
        edges: BooleanArray?,
        scored: List<Int>,
        params: MotionParams,
        depthWeights: DoubleArray?,
        mask: Int,
        zoneOf: IntArray,
        a: MotionFrame,
        b: MotionFrame,
        gain: Double = 1.0,
    ): Comparison {
        val zc = IntArray(12)
        val zch = IntArray(12)
        val zchPixels = ArrayList<Int>()
        // Changed non-edge cells, computed once: an edge cell below the doubled threshold
        // counts as changed only next to one of them.
        var changedSet: BooleanArray? = null
        if (edges != null) {
            val s = BooleanArray(1200)
            // Edge cells stay false here, so an edge cell's neighbour test only sees changes in
            // non-edge scored cells.
            for (cell in scored) if (!edges[cell] && changed(params, a, b, gain, cell)) s[cell] = true
            changedSet = s
        }
        for (cell in scored) {
            val z = zoneOf[cell]
            zc[z]++
            val changedCell = when {
                // An edge cell counts above twice the threshold, or above the normal threshold
                // when a changed non-edge cell touches it.
                edges != null && edges[cell] ->
                    differs(params, a.get(cell), b.get(cell), gain, params.pixelThreshold * EDGE_FACTOR) ||
                        (differs(params, a.get(cell), b.get(cell), gain) &&
                            NEIGHBOURS[cell].any { changedSet!![it] })
                changedSet != null -> changedSet[cell]
                else -> changed(params, a, b, gain, cell)
            }
            if ((mask shr z and 1) != 0 && changedCell) {
                zch[z]++
                zchPixels += cell
            }
        }
        // Zones with no scored cells report 0.0.
        val ratios = (0 until 12).map { z -> if (zc[z] == 0) 0.0 else zch[z].toDouble() / zc[z] }
        var code = 0
        for (z in 0 until 12) {
            val thr = params.zoneRatio * (depthWeights?.get(z) ?: 1.0)
            // zoneRatio is a percentage compared without division: with zoneRatio 20 and weight
            // 1.0, a zone of 50 scored cells fires at 10 changed cells (1000 >= 1000). A depth
            // weight of 1.5 raises that to 15.
            if (zc[z] > 0 && (mask shr z and 1) != 0 && zch[z] * 100 >= thr * zc[z]) code = code or (1 shl z)
        }
        // Changed pixels are kept only for zones that fired.
        return Comparison(code, ratios, zchPixels.filter { (code shr zoneOf[it] and 1) != 0 })
    }

    private data class Comparison(val code: Int, val ratios: List<Double>, val pixels: List<Int>) {
        /**
         * The score counts only firing zones: ratios 0.25 and 0.40 give 65.
         */
        val score: Int
            get() = ratios.indices.filter { (code shr it and 1) != 0 }
                .sumOf { ratios[it] * 100 }.roundToInt()
    }
}
