package com.tallevo.android.util

import kotlin.math.pow

/**
 * Merges a bracketed exposure set into one frame, carried as plain
 * sRGB-encoded ARGB pixels.
 *
 * **Merge in the linear light domain.** Each value is decoded to linear light
 * ([toLinear]), combined by a hat-weighted sum normalised by total weight,
 * tone mapped ([tone]) and re-encoded to sRGB ([toSrgb]).
 *
 * **Hat weighting.** The weight is full in the midtones and falls toward
 * shadows and highlights, so noisy and clipped values count less.
 *
 * **Empty channels** (weight 0 in every frame) fall back to the channel of the
 * most biased frame instead of dividing 0/0 — without it a saturated colour
 * would render as black.
 *
 * Pure and I/O-free.
 */
internal object HdrMerge {

    /** At or below this byte value a channel is shadow noise — ignore it. */
    internal const val NOISE_FLOOR = 4

    /** At or above this a channel is clipped — ignore it. */
    internal const val CLIPPED = 250

    /** Weight ramps up from [NOISE_FLOOR] to full at this value. */
    internal const val TRUST_FROM = 32

    /** Full weight up to here, then ramps down to zero at [CLIPPED]. */
    internal const val TRUST_UNTIL = 200

    /**
     * One bracket frame's decoded pixels plus its exposure weight.
     *
     * @property pixels ARGB, sRGB-encoded, row-major, alpha ignored.
     * @property relative linear-light exposure ratio of the frame.
     */
    internal class Frame(val pixels: IntArray, val relative: Double)

    /** sRGB byte → linear light. 256-entry LUT — the merge runs per pixel. */
    private val TO_LINEAR =
        DoubleArray(256) { i ->
            val v = i / 255.0
            /**
             * Standard sRGB decoding: a linear segment at or below 0.04045 and the 2.4 power curve
             * above it.
             */
            if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
        }

    /** sRGB byte for one linear-light channel value. */
    fun toSrgb(linear: Double): Int {
        val v = linear.coerceIn(0.0, 1.0)
        val enc = if (v <= 0.0031308) v * 12.92 else 1.055 * v.pow(1.0 / 2.4) - 0.055
        // Rounds to the nearest byte, so a value just below a step maps to that step.
        return (enc * 255.0 + 0.5).toInt().coerceIn(0, 255)
    }

    fun toLinear(value: Int): Double = TO_LINEAR[value.coerceIn(0, 255)]

    /**
     * Hat weight of a channel byte: full between [TRUST_FROM] and
     * [TRUST_UNTIL], ramping to zero toward [NOISE_FLOOR] and [CLIPPED].
     */
    fun weight(value: Int): Double =
        when {
            value <= NOISE_FLOOR || value >= CLIPPED -> 0.0
            // Linear ramp. For example, 18 gives (18 - 4) / 28 = 0.5, and on the upper side 225
            // gives (250 - 225) / 50 = 0.5.
            value < TRUST_FROM -> (value - NOISE_FLOOR).toDouble() / (TRUST_FROM - NOISE_FLOOR)
            value <= TRUST_UNTIL -> 1.0
            else -> (CLIPPED - value).toDouble() / (CLIPPED - TRUST_UNTIL)
        }

    /**
     * A highlight shoulder over the merged radiance.
     *
     * The curve `x(1 + x/w²)/(1 + x)` is linear near zero and reaches pure
     * white exactly at the **white point** `w`.
     */
    fun tone(
        linear: Double,
        whitePoint: Double,
    ): Double {
        val x = linear.coerceAtLeast(0.0)
        // A white point below 1 is clamped to 1, where the curve reduces to x(1 + x)/(1 + x) = x,
        // which is the identity up to the clip at 1. With w = 4, x = 4 gives 4 · 1.25 / 5 = 1.
        val w = whitePoint.coerceAtLeast(1.0)
        return (x * (1.0 + x / (w * w)) / (1.0 + x)).coerceIn(0.0, 1.0)
    }

    /**
     * Merges [frames] (all the same length) into [out] (ARGB).
     *
     * [gain] multiplies the merged linear value of each channel and scales the
     * white point of the tone curve.
     *
     * @throws IllegalArgumentException when [frames] is empty.
     */
    fun mergePixels(frames: List<Frame>, out: IntArray, gain: Double = 1.0) {
        require(frames.isNotEmpty()) { "A merge needs at least one frame" }
        val mostBiased = frames.maxOf { it.relative }
        val smallest = frames.minOf { it.relative }
        // Used as the tone white point: the exposure span times gain. For example, relatives 1 and
        // 4 with gain 1 give 4.
        val shadowGain = (mostBiased / smallest) * gain
        val n = frames[0].pixels.size
        for (p in 0 until n) {
            var r = 0.0
            var g = 0.0
            var b = 0.0
            var wr = 0.0
            var wg = 0.0
            var wb = 0.0
            var fallback = 0
            for (frame in frames) {
                val px = frame.pixels[p]
                val fr = (px shr 16) and 0xFF
                val fg = (px shr 8) and 0xFF
                val fb = px and 0xFF
                // Scale each frame to the exposure of the most biased frame.
                val bias = mostBiased / frame.relative
                val wRed = weight(fr)
                val wGreen = weight(fg)
                val wBlue = weight(fb)
                r += toLinear(fr) * wRed * bias
                // Weights are summed without the bias, so dividing by wr below gives the weighted
                // mean of the scaled values.
                wr += wRed
                g += toLinear(fg) * wGreen * bias
                wg += wGreen
                b += toLinear(fb) * wBlue * bias
                wb += wBlue
                // If several frames share the largest relative, the last one in the list supplies
                // the fallback.
                if (frame.relative == mostBiased) fallback = px
            }
            // Gain scales both the value and the white point, so a merged value equal to the
            // exposure span maps to white at any gain.
            val red = if (wr > 0) toSrgb(tone(r / wr * gain, shadowGain)) else (fallback shr 16) and 0xFF
            val grn = if (wg > 0) toSrgb(tone(g / wg * gain, shadowGain)) else (fallback shr 8) and 0xFF
            val blu = if (wb > 0) toSrgb(tone(b / wb * gain, shadowGain)) else fallback and 0xFF
            // Alpha is always written as opaque; input alpha is ignored.
            out[p] = (0xFF shl 24) or (red shl 16) or (grn shl 8) or blu
        }
    }
}
