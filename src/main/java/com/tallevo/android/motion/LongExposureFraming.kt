package com.tallevo.android.motion

import android.content.Context
import android.os.Build
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Trigger-frame ↔ captured-long-exposure alignment.
 *
 * Estimates the centred zoom between a trigger frame and a captured long exposure by matching
 * their edge maps over a range of scales and small offsets. The result is remembered per device
 * model, camera and capture size; without a stored value the factory zoom from [KNOWN] or 1.0
 * is used.
 */
object LongExposureFraming {

    /** Coarse zoom search range and step. */
    private const val ZOOM_LO = 0.70
    /**
     * The coarse search tests 46 scales from 0.70 to 1.60. The fine pass may reach 0.03 beyond
     * either end.
     */
    private const val ZOOM_HI = 1.60
    private const val ZOOM_STEP = 0.02

    /** Fine refinement shifts the sampling centre by up to this many thumbnail pixels. */
    private const val FINE_RADIUS = 2

    /** Below this edge correlation no match is reported. */
    private const val MIN_CORRELATION = 0.5

    /** Below this mean gradient the thumbnail is too flat to align: reject before any search runs. */
    private const val MIN_EDGES = 1.5

    /** Thumbnail working resolution: exactly 4:3. */
    const val THUMB_W = 160
    const val THUMB_H = 120

    const val TOLERANCE = 0.02

    /** Factory zoom per "MODEL|cameraId|WIDTHxHEIGHT" key. */
    private val KNOWN = mapOf("CPH2449|3|2304x1728" to 1.42f)

    /**
     * Keys of [KNOWN] must use this same model|camera|WxH format, or a factory value is never
     * found.
     */
    fun key(cameraId: String, width: Int, height: Int): String =
        "${Build.MODEL}|$cameraId|${width}x$height"

    fun zoom(c: Context, cameraId: String, width: Int, height: Int): Float {
        val k = key(cameraId, width, height)
        // A remembered value wins over [KNOWN], and [KNOWN] wins over 1.0.
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(k, KNOWN[k] ?: 1f)
    }

    fun remember(c: Context, cameraId: String, width: Int, height: Int, zoom: Float) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putFloat(key(cameraId, width, height), zoom).apply()

    private const val PREFS = "long_exposure_framing"

    /** Block-average a full NV21 frame down to a small grayscale thumbnail. */
    fun thumbnail(y: ByteArray, width: Int, height: Int, tw: Int = THUMB_W, th: Int = THUMB_H): FloatArray {
        val out = FloatArray(tw * th)
        for (ty in 0 until th) {
            // Integer bounds split rows unevenly: 1728 rows into 120 gives blocks of 14 or 15. The
            // maxOf keeps at least one row when height < th.
            val y0 = ty * height / th
            val y1 = maxOf(y0 + 1, (ty + 1) * height / th)
            for (tx in 0 until tw) {
                val x0 = tx * width / tw
                val x1 = maxOf(x0 + 1, (tx + 1) * width / tw)
                var sum = 0L
                var n = 0
                var sy = y0
                while (sy < y1) {
                    var sx = x0
                    while (sx < x1) {
                        // Reads only the first width*height bytes, the NV21 luma plane. The mask
                        // reads each byte as unsigned 0..255.
                        sum += y[sy * width + sx].toInt() and 0xff
                        n++
                        sx += 2
                    }
                    // Every second row and column is sampled. x0 < x1 and y0 < y1, so n is at
                    // least 1 and the division is defined.
                    sy += 2
                }
                out[ty * tw + tx] = sum.toFloat() / n
            }
        }
        return out
    }

    /** Result of the centred scale search: scale, offset (dx, dy) in thumbnail pixels and the edge correlation. */
    data class Measure(val scale: Double, val dx: Double, val dy: Double, val correlation: Double)

    /**
     * Aligns the trigger thumbnail with the long-exposure thumbnail; null when either is too flat
     * or no match reaches [MIN_CORRELATION].
     */
    fun measure(trigger: FloatArray, long: FloatArray, tw: Int = THUMB_W, th: Int = THUMB_H): Measure? {
        // Refuse flat scenes outright.
        val triggerEdges = edges(trigger, tw, th) ?: return null
        val longEdges = edges(long, tw, th) ?: return null
        /**
         * Invalid scores are -1 and the comparisons are strict, so an invalid score never replaces
         * this seed.
         */
        var best = Measure(1.0, 0.0, 0.0, -1.0)
        // Coarse over the whole zoom range, then refine scale and offset around the coarse hit.
        var scale = ZOOM_LO
        /**
         * The epsilon keeps 1.60 in range despite accumulated floating-point error.
         */
        while (scale <= ZOOM_HI + 1e-9) {
            // Step 2 samples a quarter of the grid, about 2700 points at 160x120.
            val cCoarse = measureScore(tw, th, triggerEdges, longEdges, scale, 0.0, 0.0, step = 2)
            if (cCoarse > best.correlation) best = Measure(scale, 0.0, 0.0, cCoarse)
            scale += ZOOM_STEP
        }
        val s = best.scale
        /**
         * 13 scales times 25 offsets gives 325 full-grid scores. The coarse hit is kept unless one
         * of them beats it.
         */
        var scale2 = s - 0.03
        while (scale2 <= s + 0.03 + 1e-9) {
            for (dy in -FINE_RADIUS..FINE_RADIUS) for (dx in -FINE_RADIUS..FINE_RADIUS) {
                val c = measureScore(tw, th, triggerEdges, longEdges, scale2, dx.toDouble(), dy.toDouble(), step = 1)
                if (c > best.correlation) best = Measure(scale2, dx.toDouble(), dy.toDouble(), c)
            }
            scale2 += 0.005
        }
        return best.takeIf { it.correlation >= MIN_CORRELATION }
    }

    /**
     * Pearson correlation between the trigger's edge magnitude and the long exposure's edges
     * sampled through the centred map src = centre + (dst - centre)/scale + (dx, dy).
     * Returns -1 when too few samples fall inside the frame or either side has no variance.
     */
    private fun measureScore(
        tw: Int,
        th: Int,
        trigger: FloatArray,
        longExposure: FloatArray,
        scale: Double,
        dx: Double,
        dy: Double,
        step: Int,
    ): Double {
        val cx = (tw - 1) / 2.0
        val cy = (th - 1) / 2.0
        var n = 0
        var sa = 0.0
        var sb = 0.0
        var saa = 0.0
        var sbb = 0.0
        var sab = 0.0
        // The th/8 and tw/8 margins (15 rows, 20 columns at 160x120) keep off the edge map's zero
        // border.
        var y = th / 8
        while (y < th - th / 8) {
            var x = tw / 8
            while (x < tw - tw / 8) {
                // Trigger pixel d from centre reads the long exposure at d/scale. With scale 1.42,
                // 71 px maps to 50 px.
                val a = sample(longExposure, tw, th, cx + (x - cx) / scale + dx, cy + (y - cy) / scale + dy)
                if (!a.isNaN()) {
                    val b = trigger[y * tw + x].toDouble()
                    sa += a
                    sb += b
                    saa += a * a
                    sbb += b * b
                    sab += a * b
                    n++
                }
                x += step
            }
            y += step
        }
        // Fewer than 50 in-frame samples gives no score, because a correlation over so few points
        // is unreliable.
        if (n < 50) return -1.0
        val ma = sa / n
        val mb = sb / n
        // Population variances from running sums. A value of zero or less means a constant side.
        val va = saa / n - ma * ma
        val vb = sbb / n - mb * mb
        if (va <= 0.0 || vb <= 0.0) return -1.0
        return (sab / n - ma * mb) / sqrt(vb * va)
    }

    /** Contrast-normalised gradient magnitude, or null when the mean absolute gradient is below [MIN_EDGES]. */
    private fun edges(t: FloatArray, tw: Int, th: Int): FloatArray? {
        val mean = t.average().toFloat()
        var sq = 0.0
        for (v in t) {
            val d = v - mean
            sq += d * d
        }
        // Flooring std at 1 stops near-flat images from inflating the normalised gradients.
        val std = sqrt(sq / t.size).toFloat().coerceAtLeast(1f)
        val g = FloatArray(tw * th)
        var meanGradient = 0.0
        // Border pixels stay 0 in g.
        for (y in 1 until th - 1) for (x in 1 until tw - 1) {
            val gx = (t[y * tw + x + 1] - t[y * tw + x - 1]) / std
            val gy = (t[(y + 1) * tw + x] - t[(y - 1) * tw + x]) / std
            g[y * tw + x] = sqrt(gx * gx + gy * gy)
            // Sums raw, unnormalised differences, so [MIN_EDGES] is in 0..255 intensity units,
            // averaged over all tw*th pixels.
            meanGradient += abs(t[y * tw + x + 1] - t[y * tw + x - 1]) +
                abs(t[(y + 1) * tw + x] - t[(y - 1) * tw + x])
        }
        if (meanGradient / (tw * th) < MIN_EDGES) return null
        return g
    }

    /** Bilinear sample, NaN outside the frame. */
    private fun sample(t: FloatArray, tw: Int, th: Int, u: Double, v: Double): Double {
        // u == tw-1 is accepted. The clamped x1 then repeats the last column with weight 0.
        if (u < 0 || v < 0 || u > tw - 1 || v > th - 1) return Double.NaN
        val x0 = u.toInt()
        val y0 = v.toInt()
        val x1 = minOf(x0 + 1, tw - 1)
        val y1 = minOf(y0 + 1, th - 1)
        val fx = u - x0
        val fy = v - y0
        val top = t[y0 * tw + x0] * (1 - fx) + t[y0 * tw + x1] * fx
        val bot = t[y1 * tw + x0] * (1 - fx) + t[y1 * tw + x1] * fx
        return top * (1 - fy) + bot * fy
    }

    /**
     * Crop a full NV21 frame to a centred ROI of the given scale and rescale back to full size.
     * Luma is bilinear; chroma (interleaved, half resolution) is bilinear too.
     */
    fun cropCentered(nv21: ByteArray, width: Int, height: Int, scale: Double): ByteArray {
        val out = ByteArray(nv21.size)
        cropPlane(scale, out, nv21, width, height, 0, 1, 1)
        // NV21 chroma starts at width*height as interleaved V/U pairs at half resolution, hence
        // step 2 and 2 channels.
        cropPlane(scale, out, nv21, width / 2, height / 2, width * height, 2, 2)
        return out
    }

    private fun cropPlane(
        scale: Double,
        out: ByteArray,
        src: ByteArray,
        w: Int,
        h: Int,
        base: Int,
        step: Int,
        channels: Int,
    ) {
        val cx = (w - 1) / 2.0
        val cy = (h - 1) / 2.0
        for (dy in 0 until h) {
            val sy = cy + (dy - cy) / scale
            // With scale below 1 the source leaves the frame. Indices are clamped to the edge, and
            // the weights can fall outside 0..1.
            val y0 = sy.toInt().coerceIn(0, h - 1)
            val y1 = (y0 + 1).coerceAtMost(h - 1)
            val fy = sy - y0
            for (dx in 0 until w) {
                val sx = cx + (dx - cx) / scale
                val x0 = sx.toInt().coerceIn(0, w - 1)
                val x1 = (x0 + 1).coerceAtMost(w - 1)
                val fx = sx - x0
                for (k in 0 until channels) {
                    fun at(x: Int, y: Int) = (src[base + (y * w + x) * step + k].toInt() and 0xff).toDouble()
                    val top = at(x0, y0) * (1 - fx) + at(x1, y0) * fx
                    val bot = at(x0, y1) * (1 - fx) + at(x1, y1) * fx
                    val v = top * (1 - fy) + bot * fy
                    // The interpolated value is clamped to 0..255 before it is stored as a byte.
                    out[base + (dy * w + dx) * step + k] = v.toInt().coerceIn(0, 255).toByte()
                }
            }
        }
    }
}
