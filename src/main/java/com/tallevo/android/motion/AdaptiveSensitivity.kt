/*
 * Decides whether a motion alert should be held or passed by measuring a few later frames of the
 * alert against a background frame and against each other. A Collector gathers up to LOOKS frames
 * plus luminance images, keeping the last BEFORE luminances captured before the alert. Its verdict
 * runs signatures, which derives the changed-area share, edge correlation, frame-to-frame
 * activity, bright-spot travel and lighting pattern, and then decide maps those to a reason.
 * publish stores the verdict as JSON per event id in a shared concurrent map, and verdictOf reads
 * it back until it is pruned.
 */
package com.tallevo.android.motion

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Reconnaissance par silhouette. Pour chaque alerte, les quelques looks tardifs
 * résument une signature ; le verdict tient en une ligne JSON.
 */
object AdaptiveSensitivity {
    const val BEFORE = 3
    const val LOOKS = 7
    const val WAIT_MS = 60_000L
    const val MIN_LOOKS = 3
    const val MIN_BLOB = 12
    const val LIGHT_TRAVEL_PX = 5.0
    const val SAME_LIGHT_PX = 80.0
    const val LIGHTING_CORR = 0.85
    const val LIGHTING_ACTIVITY = 0.1
    const val FROZEN_ACTIVITY = 0.05
    const val FLICKER_ACTIVITY = 0.7
    const val MASS_SHARE = 0.3
    const val SATURATED = 235
    const val FIXED_SHARE = 0.6
    const val LUMA_WIDTH = 320
    const val LUMA_HEIGHT = 240

    val MODES = setOf("off", "log", "on")
    const val PENDING = "adaptivePending"

    data class Signatures(
        val looks: Int,
        val maxShare: Double,
        val lightCorr: Double?,
        val activity: Double,
        val lightTravel: Double,
        val lightKind: String,
    ) {
        /**
         * lightCorr is written as JSON null when no look produced a correlation; lightTravel is
         * rounded to one decimal, the other ratios to three.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("looks", looks)
            .put("maxShare", r3(maxShare))
            .put("lightCorr", lightCorr?.let { r3(it) } ?: JSONObject.NULL)
            .put("activity", r3(activity))
            .put("lightTravel", Math.round(lightTravel * 10) / 10.0)
            .put("lightKind", lightKind)
    }

    data class Verdict(val hold: Boolean, val reason: String, val signatures: Signatures?) {
        /**
         * passage is the inverse of hold, so a held alert reports passage false.
         */
        fun toJson(mode: String): JSONObject = JSONObject()
            .put("version", 1)
            .put("mode", mode)
            .put("passage", !hold)
            .put("reason", reason)
            .put("signatures", signatures?.toJson() ?: JSONObject.NULL)
    }

    /** Le dernier verdict de chaque alerte, avec l'heure de publication ; purgé après KEEP_MS. */
    private val verdicts = ConcurrentHashMap<String, Pair<Long, JSONObject>>()
    /**
     * Ten minutes; entries are pruned only when publish runs, not by a timer.
     */
    private const val KEEP_MS = 10 * 60_000L

    /**
     * The first matching branch wins, so order matters: with activity 0.03 and lightTravel 6.0,
     * the result is "movingLight" (not held) and the "frozen" check is never reached.
     */
    fun decide(s: Signatures): Verdict = when {
        s.looks < MIN_LOOKS          -> Verdict(false, "insufficient", s)
        s.lightTravel > LIGHT_TRAVEL_PX -> Verdict(false, "movingLight", s)
        s.activity < FROZEN_ACTIVITY -> Verdict(true, "frozen", s)
        s.activity > FLICKER_ACTIVITY -> Verdict(true, "flicker", s)
        // Both conditions are needed: highly correlated edges with activity 0.1 or more fall
        // through to the mass or changing checks.
        s.lightCorr != null && s.lightCorr >= LIGHTING_CORR
            && s.activity < LIGHTING_ACTIVITY -> Verdict(true, "lighting", s)
        s.maxShare >= MASS_SHARE     -> Verdict(true, "mass", s)
        else                         -> Verdict(false, "changing", s)
    }

    /** Rassemble les looks et les luminances d'une alerte jusqu'au verdict. */
    class Collector(
        val eventId: String,
        val mode: String,
        private val background: MotionFrame,
        private val threshold: Int,
        before: List<ByteArray>,
    ) {
        private val looks = ArrayList<MotionFrame>(LOOKS)
        /**
         * Seeded with at most the last BEFORE pre-alert luminances, so the luminance list holds up
         * to BEFORE + LOOKS images while looks holds only LOOKS.
         */
        private val lumas = ArrayList<ByteArray>(before.takeLast(BEFORE))

        val complete get() = looks.size >= LOOKS

        fun add(look: MotionFrame, luma: ByteArray) {
            // Frames arriving after LOOKS are dropped, keeping looks and lumas the same length
            // past the seed.
            if (complete) return
            looks.add(look)
            lumas.add(luma)
        }

        /**
         * Below MIN_LOOKS no measurement is made and the verdict carries null signatures.
         */
        fun verdict(): Verdict =
            if (looks.size < MIN_LOOKS) Verdict(false, "insufficient", null)
            else decide(signatures(background, looks, lumas, threshold))
    }

    /** Mesure la signature d'une alerte à partir de ses looks et de ses luminances. */
    fun signatures(
        background: MotionFrame,
        looks: List<MotionFrame>,
        lumas: List<ByteArray>,
        threshold: Int,
    ): Signatures {
        // Cells changed in any look versus the background, on the 1200-cell coarse grid.
        val union = BooleanArray(1200)
        val correlations = ArrayList<Double>()
        var maxShare = 0.0
        for (look in looks) {
            val gain = MotionFootprint.gain(background, look)
            val changed = changed(background, look, gain, threshold)
            var share = 0
            for (i in changed.indices) if (changed[i]) { union[i] = true; share++ }
            // Share of the whole grid, e.g. 400 changed cells give 0.333, which reaches
            // MASS_SHARE.
            maxShare = maxOf(maxShare, share.toDouble() / 1200)
            edgeCorrelation(background, look, changed)?.let(correlations::add)
        }
        val changedInAll = union.count { it }
        var activity = 0.0
        // Compares consecutive looks, not looks against the background, and counts only cells
        // inside the union; e.g. a union of 100 cells with 30 of them changing between two looks
        // gives 0.3, and the largest such ratio is kept.
        for (k in 0 until looks.size - 1) {
            val prev = looks[k]
            val next = looks[k + 1]
            val gain = MotionFootprint.gain(prev, next)
            val changed = changed(prev, next, gain, threshold)
            var both = 0
            for (i in changed.indices) if (changed[i] && union[i]) both++
            activity = maxOf(activity, both.toDouble() / maxOf(1, changedInAll))
        }
        return Signatures(
            looks = looks.size,
            maxShare = maxShare,
            lightCorr = correlations.sorted().takeIf(List<Double>::isNotEmpty)?.let(::median),
            activity = activity,
            lightTravel = lightTravel(lumas),
            lightKind = lightKind(lumas),
        )
    }

    /** Cellules changées entre deux images, après correction du gain. */
    fun changed(reference: MotionFrame, current: MotionFrame, gain: Double, threshold: Int): BooleanArray {
        // fineBytes may be null; then only coarse cell values are compared.
        val refFine = reference.fineBytes()
        val curFine = current.fineBytes()
        val changed = BooleanArray(1200)
        for (i in changed.indices) {
            var hit = differs(gain, threshold, reference[i], current[i])
            if (!hit && refFine != null && curFine != null) {
                // Une cellule grossière compte aussi si l'une de ses quatre sous-cellules fines a changé.
                val cx = i % 40
                val cy = i / 40
                for (k in 0..3) {
                    val x = cx * 2 + (k and 1)
                    val y = cy * 2 + (k shr 1)
                    val idx = y * 80 + x
                    if (differs(gain, threshold, refFine[idx].toInt() and 0xFF, curFine[idx].toInt() and 0xFF)) {
                        hit = true
                        break
                    }
                }
            }
            changed[i] = hit
        }
        return changed
    }

    private fun differs(gain: Double, threshold: Int, before: Int, after: Int): Boolean {
        // The current value is scaled by gain and clamped before comparison; e.g. gain 1.1, after
        // 100, before 95, threshold 10 gives 110 versus 95, a difference of 15, so the cell
        // differs.
        val predicted = (after * gain).coerceIn(0.0, 255.0)
        return kotlin.math.abs(predicted - before) > threshold
    }

    /** Corrélation des gradients horizontaux puis verticaux du fond et du look,
     *  dans les cellules changées. */
    fun edgeCorrelation(background: MotionFrame, look: MotionFrame, changed: BooleanArray): Double? {
        // Fewer than four changed cells yield no correlation, and that look is then left out of
        // the median.
        if (changed.count { it } < 4) return null
        val refFine = background.fineBytes() ?: return null
        val curFine = look.fineBytes() ?: return null
        val bg = ArrayList<Double>()
        val fg = ArrayList<Double>()
        fun pix(fine: ByteArray, x: Int, y: Int) =
            (fine[y * 80 + x].toInt() and 0xFF).toDouble()
        for (axis in 0..1) {
            for (y in 0 until 60) for (x in 0 until 80) {
                // Each changed coarse cell admits its four fine pixels.
                if (!changed[(y / 2) * 40 + x / 2]) continue
                // Axis 0 takes differences with the left neighbour, axis 1 with the one above;
                // pixels on the first column or row contribute 0.
                bg.add(if (axis == 0) (if (x > 0) pix(refFine, x, y) - pix(refFine, x - 1, y) else 0.0) else (if (y > 0) pix(refFine, x, y) - pix(refFine, x, y - 1) else 0.0))
                fg.add(if (axis == 0) (if (x > 0) pix(curFine, x, y) - pix(curFine, x - 1, y) else 0.0) else (if (y > 0) pix(curFine, x, y) - pix(curFine, x, y - 1) else 0.0))
            }
        }
        return correlation(bg, fg)
    }

    /** Déplacement cumulé des taches saturées d'une luminance à la suivante. */
    fun lightTravel(lumas: List<ByteArray>): Double {
        // Travel needs at least two luminances.
        if (lumas.size < 2) return 0.0
        val masks = lumas.map { l -> BooleanArray(LUMA_WIDTH * LUMA_HEIGHT) { (l[it].toInt() and 0xFF) >= SATURATED } }
        // A pixel counts as steadily bright when saturated in at least FIXED_SHARE of the images,
        // e.g. 6 of 10.
        val bright = BooleanArray(LUMA_WIDTH * LUMA_HEIGHT) { i -> masks.count { it[i] } >= masks.size * FIXED_SHARE }
        // Les pixels saturés en permanence, et leur voisinage, sont écartés.
        val allowed = BooleanArray(LUMA_WIDTH * LUMA_HEIGHT)
        for (y in 0 until LUMA_HEIGHT) for (x in 0 until LUMA_WIDTH) {
            if (!bright[y * LUMA_WIDTH + x]) continue
            // Each steadily bright pixel marks a 5×5 neighbourhood in allowed; pixels marked there
            // are removed from every mask below.
            for (dy in -2..2) for (dx in -2..2) {
                val px = x + dx; val py = y + dy
                if (px in 0 until LUMA_WIDTH && py in 0 until LUMA_HEIGHT)
                    allowed[py * LUMA_WIDTH + px] = true
            }
        }
        val blobs = masks.map { m ->
            val kept = BooleanArray(LUMA_WIDTH * LUMA_HEIGHT) { m[it] && !allowed[it] }
            blobs(kept, LUMA_WIDTH, LUMA_HEIGHT)
        }
        var travel = 0.0
        for (k in 0 until blobs.size - 1) {
            if (blobs[k].isEmpty() || blobs[k + 1].isEmpty()) continue
            // The largest blob of the next image is matched to the nearest blob of the previous
            // one.
            val target = blobs[k + 1].first()
            val d = blobs[k].minOf { b ->
                val dy = target.second - b.second
                val dx = target.third - b.third
                sqrt(dy * dy + dx * dx)
            }
            // Jumps beyond SAME_LIGHT_PX are treated as a different light and add nothing.
            if (d <= SAME_LIGHT_PX) travel += d
        }
        // The summed distance is doubled before return, so a 3 px step reports 6.0 and exceeds
        // LIGHT_TRAVEL_PX.
        return travel * 2
    }

    /** (aire, centroïde y, x) en pixels, triés par aire décroissante. */
    fun blobs(mask: BooleanArray, w: Int, h: Int): List<Triple<Int, Double, Double>> {
        val seen = BooleanArray(w * h)
        val out = ArrayList<Triple<Int, Double, Double>>()
        // Each pixel is marked seen before it is pushed, so it enters the stack at most once and w
        // * h slots suffice.
        val stack = IntArray(w * h)
        for (start in stack.indices) {
            if (!mask[start] || seen[start]) continue
            var top = 0
            stack[top++] = start; seen[start] = true
            var area = 0
            var sx = 0.0
            var sy = 0.0
            while (top > 0) {
                val p = stack[--top]
                val x = p % w
                val y = p / w
                area++; sx += x; sy += y
                // Four-connected neighbours only; diagonal pixels form separate blobs.
                if (x > 0 && mask[p - 1] && !seen[p - 1]) { seen[p - 1] = true; stack[top++] = p - 1 }
                if (x < w - 1 && mask[p + 1] && !seen[p + 1]) { seen[p + 1] = true; stack[top++] = p + 1 }
                if (y > 0 && mask[p - w] && !seen[p - w]) { seen[p - w] = true; stack[top++] = p - w }
                if (y < h - 1 && mask[p + w] && !seen[p + w]) { seen[p + w] = true; stack[top++] = p + w }
            }
            // Components smaller than MIN_BLOB pixels are discarded.
            if (area >= MIN_BLOB) out.add(Triple(area, sy / area, sx / area))
        }
        return out.sortedByDescending { it.first }
    }

    /** Nature du changement de lumière : « none », « flat », « step » ou « flicker ». */
    fun lightKind(lumas: List<ByteArray>): String {
        if (lumas.size < 3) return "none"
        // Averages 2×2 pixel blocks into a 160×120 grid of 19200 cells.
        val cells = (LUMA_WIDTH / 2) * (LUMA_HEIGHT / 2)
        fun cellLuma(l: ByteArray, i: Int): Double {
            val cx = i % (LUMA_WIDTH / 2) * 2
            val cy = i / (LUMA_WIDTH / 2) * 2
            var sum = 0
            for (dy in 0..1) for (dx in 0..1)
                sum += (l[(cy + dy) * LUMA_WIDTH + cx + dx].toInt() and 0xFF)
            return sum / 4.0
        }
        val grids = lumas.map { l -> DoubleArray(cells) { cellLuma(l, it) } }
        val med = DoubleArray(cells) { i -> median(grids.map { it[i] }.sorted()) }
        // A cell has moved when it is more than 20 away from its own median in at least 20% of the
        // images, e.g. 2 of 10.
        val moved = BooleanArray(cells) { i -> grids.count { kotlin.math.abs(it[i] - med[i]) > 20 } >= grids.size * 0.2 }
        // At least 20 moved cells are required, which also keeps n above zero in the averages
        // below.
        if (moved.count { it } < 20) return "none"
        val avg = grids.map { g ->
            var sum = 0.0; var n = 0
            for (i in g.indices) if (moved[i]) { sum += g[i]; n++ }
            sum / n
        }
        val lo = avg.minOrNull()!!; val hi = avg.maxOrNull()!!
        // A spread under 8 across images counts as a flat change.
        if (hi - lo < 8.0) return "flat"
        // Each image is classed above or below the midpoint of the range; since hi exceeds the
        // midpoint and lo does not, there is at least one transition.
        val high = avg.map { it > (hi + lo) / 2 }
        val steps = high.indices.drop(1).count { high[it] != high[it - 1] }
        // Exactly one transition is a single step; two or more are flicker.
        return if (steps == 1) "step" else "flicker"
    }

    /** Réduit la luminance NV21 640×480 en 320×240 par moyenne de blocs 2×2. */
    fun luma(nv21: ByteArray, width: Int = 640, height: Int = 480): ByteArray {
        // Only 640×480 frames are accepted; only the leading Y plane of NV21 is read.
        require(width == 640 && height == 480)
        return ByteArray(LUMA_WIDTH * LUMA_HEIGHT) { s ->
            val x = s % LUMA_WIDTH * 2
            val y = s / LUMA_WIDTH * 2
            val top = y * width + x
            val bot = (y + 1) * width + x
            ((((nv21[top].toInt() and 0xFF) + (nv21[top + 1].toInt() and 0xFF)
               + (nv21[bot].toInt() and 0xFF) + (nv21[bot + 1].toInt() and 0xFF)) / 4)).toByte()
        }
    }

    fun publish(eventId: String, mode: String, verdict: Verdict, nowMs: Long = System.currentTimeMillis()) {
        // Pruning happens before insertion, so a re-published event id always gets a fresh
        // timestamp.
        verdicts.entries.removeIf { nowMs - it.value.first > KEEP_MS }
        verdicts[eventId] = nowMs to verdict.toJson(mode)
    }

    /**
     * Returns null for unknown ids or ones pruned more than KEEP_MS after their last publish.
     */
    fun verdictOf(eventId: String): JSONObject? = verdicts[eventId]?.second

    /**
     * Expects a sorted, non-empty list; an even size averages the two middle values.
     */
    private fun median(sorted: List<Double>): Double =
        if (sorted.size % 2 == 1) sorted[sorted.size / 2] else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2

    /**
     * Pearson correlation, null for fewer than two points or when either series has no variance.
     */
    private fun correlation(a: List<Double>, b: List<Double>): Double? {
        if (a.size < 2) return null
        val ma = a.average(); val mb = b.average()
        var num = 0.0; var va = 0.0; var vb = 0.0
        for (i in a.indices) {
            val da = a[i] - ma; val db = b[i] - mb
            num += da * db; va += da * da; vb += db * db
        }
        if (va < 1e-9 || vb < 1e-9) return null
        return num / sqrt(va * vb)
    }

    /**
     * Rounds to three decimals, e.g. 0.12345 becomes 0.123.
     */
    private fun r3(v: Double): Double = Math.round(v * 1000) / 1000.0
}
