package com.tallevo.android.motion

import java.util.stream.IntStream
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Synthetic long exposure by frame stacking. The first frame of a burst is the
 * reference; every further NV21 frame is checked against it and averaged in
 * pixel-wise, which lowers the noise before a digital gain brightens the result.
 *
 *  - VERIFICATION: for each frame a mask over 4x4 luma blocks says how well the
 *    block matches the reference after removing a global luma offset. Blocks that
 *    differ by more than [THRESHOLD] sigmas of the estimated noise contribute nothing.
 *  - REJECTION: frames of the wrong size, or whose global offset exceeds
 *    [MAX_OFFSET], are not used at all.
 *
 * Luma is averaged in LINEAR LIGHT, lifted by the gain with a highlight rolloff
 * ([tone]) and encoded back to sRGB. Chroma is averaged with the same block weights
 * and lifted by a damped share of the gain, limited by [MAX_CHROMA_GAIN]. Both
 * passes run in parallel.
 */
class NightMerge(val width: Int, val height: Int) {

    private val smallWidth = width / SCALE
    private val smallHeight = height / SCALE
    private val refSmall = FloatArray(smallWidth * smallHeight)
    private val small = FloatArray(smallWidth * smallHeight)
    /** Scratch buffer for the median and the erode/blur passes. */
    private val scratch = FloatArray(smallWidth * smallHeight)
    /**
     * The same buffer is returned in every Result, so the next merge overwrites the bytes a caller
     * still holds.
     */
    private val out = ByteArray(width * height * 3 / 2)
    /** Verification masks per offered frame; allocated on demand, reused across
     *  merges and re-filled every time. */
    private val weights = ArrayList<FloatArray>()

    data class Result(
        val nv21: ByteArray,
        val offered: Int,
        val used: Int,
        /** Mean verification weight over all blocks and used frames, 0..1. */
        val stillShare: Double,
        val gain: Double,
        /** Mean estimated noise (sigma) of the accepted frames, 8 bit luma units. */
        val noise: Double,
        /** Mean 8 bit luma of the reference before and of the output after the gain. */
        val meanLumaIn: Double,
        val meanLumaOut: Double,
        val ms: Long
    )

    fun merge(reference: ByteArray, others: List<ByteArray>, gainMax: Double, smooth: Double): Result {
        val started = System.nanoTime()
        require(reference.size == width * height * 3 / 2) { "Reference of the wrong size" }
        reduce(reference, refSmall)

        // Masks only ever grow in number and are reused; a skipped frame keeps a stale mask, but
        // it is never chosen, so that mask is never read.
        while (weights.size < others.size) weights.add(FloatArray(smallWidth * smallHeight))

        val offsets = IntArray(others.size)
        val noises = DoubleArray(others.size)
        val accepted = BooleanArray(others.size)
        var used = 0
        for (index in others.indices) {
            val frame = others[index]
            if (frame.size != reference.size) continue
            reduce(frame, small)
            val verification = weights[index]

            // Global offset and robust noise from the difference itself: the median
            // of the difference and its median absolute deviation, scaled to sigma.
            for (i in small.indices) scratch[i] = small[i] - refSmall[i]
            val offset = median(scratch)
            for (i in small.indices) scratch[i] = abs(scratch[i] - offset)
            // For Gaussian noise sigma is about 1.4826 times the MAD; a MAD of 2 gives sigma 2.97
            // and a band of 8.9.
            val noise = (median(scratch) * MAD_TO_SIGMA).coerceAtLeast(MIN_SIGMA)
            if (abs(offset) > MAX_OFFSET) continue
            val band = (THRESHOLD * noise).toFloat()
            // The weight falls off quadratically and reaches zero at the edge of the band.
            for (i in verification.indices) {
                // With a band of 8.9, a residual of 4.45 gives after = 0.5 and a weight of 0.75.
                val after = abs(small[i] - refSmall[i] - offset) / band
                verification[i] = if (after >= 1f) 0f else 1f - after * after
            }
            // Shrink the accepted areas, then soften the mask edges.
            erode(verification)
            blur(verification)
            blur(verification)
            // The offset is rounded because it is subtracted from 8 bit pixels at full resolution.
            offsets[index] = Math.round(offset)
            noises[index] = noise
            accepted[index] = true
            used++
        }
        val chosen = others.indices.filter { accepted[it] }.toIntArray()
        val chosenWeights = Array(chosen.size) { weights[chosen[it]] }
        val chosenFrames = Array(chosen.size) { others[chosen[it]] }
        val chosenOffsets = IntArray(chosen.size) { offsets[chosen[it]] }
        val count = chosen.size

        var lumaSum = 0.0
        var linearSum = 0.0
        var stillBlocks = 0.0
        for (i in refSmall.indices) {
            val value = refSmall[i]
            lumaSum += value
            linearSum += toLinear(value.toDouble())
            if (count > 0) {
                var stillInAll = 0.0
                for (k in 0 until count) stillInAll += chosenWeights[k][i]
                stillBlocks += stillInAll / count
            }
        }
        val meanLumaIn = lumaSum / refSmall.size
        val meanLinear = linearSum / refSmall.size
        // The gain lifts the mean linear light of the reference towards TARGET_LUMA,
        // limited by gainMax; chroma gets a damped share of it.
        val gain = (toLinear(TARGET_LUMA) / meanLinear.coerceAtLeast(1e-6))
            .coerceIn(1.0, gainMax.coerceAtLeast(1.0))
        // A gain of 6.1 becomes 6.1^(1/2.4), about 2.12, and is then limited to 1.8.
        val chromaGain = gain.pow(1.0 / 2.4).coerceIn(1.0, MAX_CHROMA_GAIN)

        // Luma in parallel over row bands, averaged in linear light.
        val bandCount = (height + BAND_ROWS - 1) / BAND_ROWS
        val bandSums = DoubleArray(bandCount)
        val toLift = gain.toFloat()
        // Each band writes only its own rows of out and its own slot of bandSums, so the bands
        // share no writes.
        IntStream.range(0, bandCount).parallel().forEach { band ->
            var sum = 0.0
            for (y in band * BAND_ROWS until min(height, (band + 1) * BAND_ROWS)) {
                // Rows and columns beyond a multiple of SCALE reuse the last block.
                val sy = (y / SCALE).coerceAtMost(smallHeight - 1)
                for (x in 0 until width) {
                    val pixel = y * width + x
                    val block = sy * smallWidth + (x / SCALE).coerceAtMost(smallWidth - 1)
                    var linear = LINEAR[reference[pixel].toInt() and 0xff]
                    // The reference always counts with weight 1, so weight is at least 1 and the
                    // division is safe.
                    var weight = 1f
                    for (k in 0 until count) {
                        val w = chosenWeights[k][block]
                        if (w <= 0f) continue
                        val value = ((chosenFrames[k][pixel].toInt() and 0xff) - chosenOffsets[k])
                            .coerceIn(0, 255)
                        linear += LINEAR[value] * w
                        weight += w
                    }
                    var averaged = linear / weight
                    // Where few frames contributed, blend towards the 3x3 neighbourhood.
                    if (smooth > 0.0) {
                        // weight - 1 is what the other frames added. With 4 frames at full weight,
                        // mixing is 0; with half of that and smooth 0.3, mixing is 0.15; with no
                        // frames, mixing is smooth.
                        val mixing = (smooth * if (count == 0) 1f else 1f - (weight - 1f) / count)
                            .toFloat()
                        // Below 0.05 the nine-pixel neighbourhood read is skipped.
                        if (mixing > 0.05f) averaged = averaged * (1f - mixing) + mixing * neighbourhood(
                            reference, x, y)
                    }
                    // Digital gain with rolloff into the highlights, then sRGB encoding
                    // by one lookup in the GAMMA table.
                    val encoded = GAMMA[(tone(averaged * toLift) * (GAMMA.size - 1))
                        .toInt().coerceIn(0, GAMMA.size - 1)]
                    out[pixel] = encoded.toByte()
                    sum += encoded
                }
            }
            bandSums[band] = sum
        }
        val meanLumaOut = bandSums.sum() / (width.toDouble() * height)
        val chromaHalf = width / 2
        // Chroma in parallel over the interleaved VU rows, averaged with the same
        // block weights and lifted around the neutral level 128.
        val uvRows = height / 2
        IntStream.range(0, uvRows).parallel().forEach { row ->
            val sy = (row * 2 / SCALE).coerceAtMost(smallHeight - 1)
            for (x in 0 until chromaHalf) {
                val block = sy * smallWidth + ((x * 2) / SCALE).coerceAtMost(smallWidth - 1)
                // NV21 stores interleaved chroma pairs after the width * height luma plane.
                val chroma = width * height + row * width + x * 2
                var u = (reference[chroma].toInt() and 0xff).toFloat()
                var v = (reference[chroma + 1].toInt() and 0xff).toFloat()
                var weight = 1f
                for (k in 0 until count) {
                    val w = chosenWeights[k][block]
                    if (w <= 0f) continue
                    u += (chosenFrames[k][chroma].toInt() and 0xff) * w
                    v += (chosenFrames[k][chroma + 1].toInt() and 0xff) * w
                    weight += w
                }
                out[chroma] = ((128.0 + (u / weight - 128f) * chromaGain)
                    .toInt().coerceIn(0, 255)).toByte()
                out[chroma + 1] = ((128.0 + (v / weight - 128f) * chromaGain)
                    .toInt().coerceIn(0, 255)).toByte()
            }
        }
        val stillShare = if (count == 0) 0.0 else stillBlocks / refSmall.size
        val noise = if (used == 0) 0.0
            else chosen.sumOf { noises[it] } / used
        return Result(out, others.size, used, stillShare, gain, noise,
            meanLumaIn, meanLumaOut, (System.nanoTime() - started) / 1_000_000)
    }

    /** Averages 4x4 luma blocks into the downscaled plane. */
    private fun reduce(nv21: ByteArray, into: FloatArray) {
        IntStream.range(0, smallHeight).parallel().forEach { sy ->
            val rowOffset = sy * smallWidth
            for (sx in 0 until smallWidth) {
                var sum = 0
                for (y in 0 until SCALE) {
                    // smallWidth = width / SCALE, so every index stays inside the luma plane.
                    var index = (sy * SCALE + y) * width + sx * SCALE
                    for (x in 0 until SCALE) sum += (nv21[index++].toInt() and 0xff)
                }
                into[rowOffset + sx] = sum / 16f
            }
        }
    }

    /** Mean linear light of a 3x3 neighbourhood, for the smoothing. */
    private fun neighbourhood(nv21: ByteArray, cx: Int, cy: Int): Float {
        var sum = 0f
        var count = 0
        for (y in cy - 1..cy + 1) {
            if (y !in 0 until height) continue
            for (x in cx - 1..cx + 1) {
                if (x !in 0 until width) continue
                sum += LINEAR[nv21[y * width + x].toInt() and 0xff]
                count++
            }
        }
        // Even at a corner four pixels count, so count is never zero.
        return sum / count
    }

    /** Minimum filter 3x3, erosion of the accepted areas, edges clamped. */
    private fun erode(w: FloatArray) {
        // scratch is shared with median and blur, so merge must not run on two threads at once on
        // the same instance.
        w.copyInto(scratch)
        for (y in 0 until smallHeight) for (x in 0 until smallWidth) {
            // Starting at 1 is enough because weights never exceed 1.
            var minimum = 1f
            for (dy in -1..1) for (dx in -1..1) {
                minimum = min(minimum, scratch[(y + dy).coerceIn(0, smallHeight - 1) * smallWidth +
                    (x + dx).coerceIn(0, smallWidth - 1)])
            }
            w[y * smallWidth + x] = minimum
        }
    }

    /** Box blur 3x3, edges clamped. */
    private fun blur(w: FloatArray) {
        w.copyInto(scratch)
        for (y in 0 until smallHeight) for (x in 0 until smallWidth) {
            var sum = 0f
            for (dy in -1..1) for (dx in -1..1) {
                sum += scratch[(y + dy).coerceIn(0, smallHeight - 1) * smallWidth +
                    (x + dx).coerceIn(0, smallWidth - 1)]
            }
            w[y * smallWidth + x] = sum / 9f
        }
    }

    /** Median over a histogram (4096 classes of 1/8 over the range -256..+256). */
    private fun median(values: FloatArray): Float {
        val histogram = IntArray(4096)
        // A value of -0.3 lands in class 2045 and comes back as -0.375, the lower edge of its
        // class.
        for (value in values) histogram[((value + 256f) * 8f).toInt().coerceIn(0, 4095)]++
        var before = 0
        val target = values.size / 2
        for (i in histogram.indices) {
            before += histogram[i]
            // For an even count this returns the upper of the two middle values.
            if (before > target) return i / 8f - 256f
        }
        // Reached only for an empty array.
        return 0f
    }

    companion object {
        /** Downscale factor for the verification. */
        const val SCALE = 4
        /** Largest frame count that [frames] returns. */
        const val MAX_FRAMES = 4
        /** 8 bit luma the gain aims the mean of the reference at. */
        const val TARGET_LUMA = 70.0
        /** Upper limit of the chroma gain. */
        const val MAX_CHROMA_GAIN = 1.8
        /** Largest global luma offset at which a frame is still used. */
        const val MAX_OFFSET = 12.0
        /** Lower bound of the noise estimate. */
        const val MIN_SIGMA = 0.6
        /** Conversion of the median absolute deviation into sigma. */
        const val MAD_TO_SIGMA = 1.4826
        /** Width of the verification band in sigmas. */
        const val THRESHOLD = 3.0
        /** Rows per parallel luma band. */
        const val BAND_ROWS = 64

        /** sRGB transfer functions. */
        private fun srgbToLinear(v: Double) =
            if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)

        private fun linearToSrgb(v: Double) =
            if (v <= 0.0031308) v * 12.92 else 1.055 * v.pow(1.0 / 2.4) - 0.055

        /** Linear light of an 8 bit level. */
        fun toLinear(level: Double): Double = srgbToLinear((level / 255.0).coerceIn(0.0, 1.0))

        /** sRGB byte level per 4096 linear steps: replaces a pow() per pixel. */
        private val GAMMA = IntArray(4096) {
            (linearToSrgb(it / 4095.0) * 255.0 + 0.5).toInt().coerceIn(0, 255)
        }

        /** Linear light per 8 bit level: replaces a pow() per pixel and frame. */
        private val LINEAR = FloatArray(256) { srgbToLinear(it / 255.0).toFloat() }

        /** Tone curve: linear up to the knee, above it compressed asymptotically towards 1.0. */
        const val KNEE = 0.75f

        /**
         * At the knee the slope is 1, so the curve has no kink; 1.0 maps to 0.875.
         */
        fun tone(v: Float): Float =
            if (v <= KNEE) v else KNEE + (v - KNEE) / (1f + (v - KNEE) / (1f - KNEE))

        /** Mapping of the slider positions (0..100) onto the stacking parameters. */
        fun frames(balance: Int): Int =
            (MAX_FRAMES * balance.coerceIn(0, 100) / 100.0).roundToInt()
        /**
         * Ranges from 1 at 0 to 16 at 100.
         */
        fun gainMax(balance: Int): Double =
            1.0 + 15.0 * balance.coerceIn(0, 100) / 100.0
        fun smooth(balance: Int): Double =
            0.6 * balance.coerceIn(0, 100) / 100.0
    }
}
