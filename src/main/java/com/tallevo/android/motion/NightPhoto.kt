package com.tallevo.android.motion

import java.util.stream.IntStream
import kotlin.math.*

/**
 * Night photo from dark NV21 preview frames. learn() builds a background
 * from frames with moving blocks left out, begin() takes the reference
 * frame and marks what differs from that background, follow() folds more
 * frames of the subject in at their matched offset, and render() writes a
 * brightened, tone-mapped result.
 */
@Suppress("TooManyFunctions")
class NightPhoto(val width: Int, val height: Int) {
    data class Result(
        val nv21: ByteArray,
        val backgroundFrames: Int,
        val subjectFrames: Int,
        val subjectShare: Double,
        val gain: Double,
        val noise: Double,
        val meanLumaIn: Double,
        val meanLumaOut: Double,
        val ms: Long,
    )

    var backgroundFrames = 0
        private set
    var subjectFrames = 0
        private set
    private var subjectShare = 0.0

    /** Share of reference blocks at or above [CLIPPED]. */
    @Volatile
    var clippedShare = 0.0
        private set

    private val sw = width / SCALE
    private val sh = height / SCALE
    private val cSize = width * height / 2

    // Background planes hold 8-bit levels shifted left by four bits.
    private val bgY = ShortArray(width * height)
    private val bgC = ShortArray(cSize)
    private val bgSmall = FloatArray(sw * sh)
    private val small = FloatArray(sw * sh)
    private val scratch = FloatArray(sw * sh)
    private val weight = FloatArray(sw * sh)

    // Blocks that keep differing from the background for ADOPT_FRAMES
    // learned frames in a row are taken into it outright.
    private val differs = BooleanArray(sw * sh)
    private val persist = IntArray(sw * sh)
    private var noise = 1.0

    // Per begin(): the reduced reference frame, a 0..1 subject mask and the
    // box of reduced blocks around everything the mask marks.
    private val refSmall = FloatArray(sw * sh)
    private val mask = FloatArray(sw * sh)
    private var refOffset = 0f
    private var box = IntArray(4)

    // Subject luma and chroma accumulated inside the box.
    private var sumY = FloatArray(0)
    private var cntY = FloatArray(0)
    private var sumC = FloatArray(0)
    private var cntC = FloatArray(0)
    private var ref: ByteArray? = null

    // A second frame whose highlights are blended in above HI_FROM.
    private var hi: ByteArray? = null
    private var hiRatio = 1f
    private val hiSmall = FloatArray(sw * sh)
    private var relit = 0

    private val tmp = FloatArray(sw * sh)

    // The background planes are left as they are; with backgroundFrames 0 the next learn()
    // overwrites them whole.
    fun reset() {
        backgroundFrames = 0
        persist.fill(0)
        relit = 0
    }

    fun learn(nv21: ByteArray): Boolean {
        // NV21 is a luma plane followed by interleaved VU at half height: 640 x 480 gives 307200 +
        // 153600 = 460800 bytes.
        require(nv21.size == width * height * 3 / 2)
        reduce(nv21, small)
        // weights() sets noise before its offset test, so a rejected frame still changes noise.
        // differs and weight are refreshed only for accepted frames.
        if (backgroundFrames > 0 && weights(small, bgSmall, false) == null) {
            // After ADOPT_FRAMES rejected frames in a row, start the
            // background again.
            if (++relit >= ADOPT_FRAMES) {
                backgroundFrames = 0
                persist.fill(0)
            } else {
                return false
            }
        }
        relit = 0
        if (backgroundFrames == 0) {
            // The first frame becomes the background.
            IntStream.range(0, height).parallel().forEach { y ->
                var p = y * width
                repeat(width) { bgY[p] = ((nv21[p].toInt() and 0xFF) shl 4).toShort(); p++ }
            }
            for (i in 0 until cSize) {
                bgC[i] = ((nv21[width * height + i].toInt() and 0xFF) shl 4).toShort()
            }
            small.copyInto(bgSmall)
            backgroundFrames = 1
            return true
        }
        val frames = min(backgroundFrames + 1, BACKGROUND_FRAMES).toFloat()
        // Count how long each block has differed; blocks that keep
        // differing get a negative weight and replace the background.
        for (i in persist.indices) {
            persist[i] = if (differs[i]) persist[i] + 1 else 0
        }
        for (i in persist.indices) {
            if (persist[i] >= ADOPT_FRAMES) {
                // This is set after weights() has eroded and blurred the weights, so the whole
                // block is adopted. learnt() and the bgSmall update take a negative weight as the
                // new value.
                weight[i] = -1f
                persist[i] = 0
            }
        }
        // Each parallel row writes only its own width pixels, so rows never share an index.
        IntStream.range(0, height).parallel().forEach { y ->
            val sy = (y / SCALE).coerceAtMost(sh - 1)
            var p = y * width
            repeat(width) {
                val sx = (it / SCALE).coerceAtMost(sw - 1)
                val w = weight[sy * sw + sx]
                if (w != 0f) {
                    // The four extra bits let small steps survive the truncation in learnt(). A
                    // 4-level difference is 64 units, and 64 / 64 frames moves the value by 1; at
                    // 8 bits, 4 / 64 truncates to 0. The coercion keeps 12 bits; 255 shl 4 is
                    // 4080.
                    bgY[p] = learnt(
                        frames, bgY[p].toInt(), (nv21[p].toInt() and 0xFF) shl 4, w
                    ).coerceIn(0, 4095).toShort()
                }
                p++
            }
        }
        // Chroma rows: NV21 has half as many as luma.
        IntStream.range(0, height / 2).parallel().forEach { sl ->
            val sy = (sl * 2 / SCALE).coerceAtMost(sh - 1)
            var p = sl * width
            repeat(width) {
                val sx = (it / SCALE).coerceAtMost(sw - 1)
                val w = weight[sy * sw + sx]
                if (w != 0f) {
                    bgC[p] = learnt(
                        frames, bgC[p].toInt(),
                        (nv21[width * height + p].toInt() and 0xFF) shl 4,
                        w
                    ).coerceIn(0, 4095).toShort()
                }
                p++
            }
        }
        for (i in 0 until bgSmall.size) {
            bgSmall[i] = if (weight[i] < 0f) small[i]
            else bgSmall[i] + weight[i] * (small[i] - bgSmall[i]) / frames
        }
        backgroundFrames++
        return true
    }

    fun begin(nv21: ByteArray) {
        ref = nv21
        reduce(nv21, refSmall)
        subjectFrames = 1
        refOffset = 0f
        hi = null
        clippedShare = refSmall.count { it >= CLIPPED } / refSmall.size.toDouble()
        if (backgroundFrames == 0) {
            // Without a background the whole frame counts as the subject.
            mask.fill(1f)
            box = intArrayOf(0, 0, sw, sh)
            subjectShare = 1.0
            allocate()
            return
        }
        weights(refSmall, bgSmall, true)
        // Offset of this frame against the background, then a soft mask of
        // the blocks that stand out from it by more than the noise allows.
        refOffset = median(FloatArray(refSmall.size) { refSmall[it] - bgSmall[it] })
        val floor = refOffset
        for (i in mask.indices) {
            // Taking out refOffset keeps a uniform brightness change from marking the whole frame.
            // d is in noise units: d = 3 gives a mask of (3 - 2) / (4 - 2) = 0.5.
            val d = abs(refSmall[i] - bgSmall[i] - floor) / noise.toFloat()
            mask[i] = ((d - SUBJECT_FROM) / (SUBJECT_FULL - SUBJECT_FROM))
                .toFloat().coerceIn(0f, 1f)
        }
        // Erosion clears marks narrower than three blocks. The first dilation restores what
        // survived, the second adds one block of margin, and the blurs soften the edge.
        erode(mask)
        dilate(mask)
        dilate(mask)
        blur(mask)
        blur(mask)
        var x0 = sw; var y0 = sh; var x1 = -1; var y1 = -1
        var area = 0.0
        for (y in 0 until sh) {
            for (x in 0 until sw) {
                if (mask[y * sw + x] > 0.1f) {
                    x0 = min(x0, x); x1 = max(x1, x)
                    y0 = min(y0, y); y1 = max(y1, y)
                    area += mask[y * sw + x]
                }
            }
        }
        subjectShare = area / mask.size
        // The box is exclusive at x1 + 1 and y1 + 1, in reduced blocks. If no block is above 0.1
        // the box is empty, and wantsMore and follow() treat that as nothing to collect.
        box = if (x1 < 0) intArrayOf(0, 0, 0, 0) else intArrayOf(x0, y0, x1 + 1, y1 + 1)
        allocate()
    }

    private fun allocate() {
        // Box sides are whole blocks, so bh is a multiple of SCALE and even. full / 2 is then
        // exactly bh / 2 chroma rows of bw bytes.
        val full = (box[2] - box[0]) * SCALE * ((box[3] - box[1]) * SCALE)
        sumY = FloatArray(max(0, full))
        cntY = FloatArray(max(0, full))
        sumC = FloatArray(max(0, full / 2))
        cntC = FloatArray(max(0, full / 2))
        // The reference frame seeds the accumulators.
        val r = ref ?: return
        // Seeding with count 1 makes the reference one of the averaged frames, matching
        // subjectFrames = 1 from begin().
        val bw = (box[2] - box[0]) * SCALE
        val bh = (box[3] - box[1]) * SCALE
        for (dy in 0 until bh) {
            val y = box[1] * SCALE + dy
            if (y >= height) break
            for (dx in 0 until bw) {
                val x = box[0] * SCALE + dx
                if (x >= width) break
                sumY[dy * bw + dx] = (r[y * width + x].toInt() and 0xFF).toFloat()
                cntY[dy * bw + dx] = 1f
            }
        }
        for (dy in 0 until bh step 2) {
            val y = box[1] * SCALE + dy
            if (y >= height) break
            for (dx in 0 until bw) {
                val x = box[0] * SCALE + dx
                if (x >= width) break
                val c = y / 2 * width + x
                val ci = dy / 2 * bw + dx
                sumC[ci] = (r[width * height + c].toInt() and 0xFF).toFloat()
                cntC[ci] = 1f
            }
        }
    }

    /** Whether more frames should be folded into the subject. */
    val wantsMore: Boolean
        get() {
            // An empty box has no subject to collect frames of.
            if (box[2] <= box[0]) return false
            // Without a background this is max(1, 0) = 1, which the reference already meets. With
            // 3 background frames, the reference and 2 followed frames are used.
            return subjectFrames < kotlin.math.max(1, min(backgroundFrames, SUBJECT_FRAMES))
        }

    /**
     * Finds the subject in this frame and folds it in at that position.
     * Returns the subject's offset against the reference frame in pixels.
     */
    @Suppress("LongMethod", "ReturnCount")
    fun follow(nv21: ByteArray): Pair<Int, Int> {
        if (ref == null) return 0 to 0
        if (box[2] <= box[0]) return 0 to 0
        reduce(nv21, small)
        // The search tries every offset within SEARCH = 12 blocks (48 pixels) each way, 25 x 25 =
        // 625 offsets. Only blocks with a mask of at least 0.1 count, weighted by the mask. An
        // offset that moves all of them off the frame has n = 0 and is skipped; if none qualifies
        // the offset stays 0, 0. The strict < keeps the first of equal scores.
        var best = Double.MAX_VALUE
        var bx = 0
        var by = 0
        // Block offset with the lowest mask-weighted mean difference.
        for (dy in -SEARCH..SEARCH) for (dx in -SEARCH..SEARCH) {
            var sum = 0.0
            var n = 0.0
            for (y in box[1] until box[3]) {
                if (y + dy !in 0 until sh) continue
                for (x in box[0] until box[2]) {
                    if (x + dx !in 0 until sw) continue
                    val w = mask[y * sw + x]
                    if (w < 0.1f) continue
                    sum += abs(small[(y + dy) * sw + x + dx] - refSmall[y * sw + x]) * w
                    n += w
                }
            }
            if (n > 0 && sum / n < best) { best = sum / n; bx = dx; by = dy }
        }
        val ox = bx * SCALE
        val oy = by * SCALE
        // 4.5 noise levels: THRESHOLD times 1.5.
        val floor = (noise * THRESHOLD * 1.5).toFloat()
        val bw = (box[2] - box[0]) * SCALE
        // Luma is folded in only where the shifted block agrees with the
        // reference block.
        for (dy in 0 until (box[3] - box[1]) * SCALE) {
            val y = box[1] * SCALE + dy
            if (y >= height) break
            for (dx in 0 until (box[2] - box[0]) * SCALE) {
                val x = box[0] * SCALE + dx
                if (x >= width) break
                val acc = dy * bw + dx
                val sxx = x + ox
                val syy = y + oy
                if (sxx !in 0 until width || syy !in 0 until height) continue
                val sx = ((x / SCALE).coerceAtMost(sw - 1))
                val sy = ((y / SCALE).coerceAtMost(sh - 1))
                val sxs = ((sxx / SCALE).coerceAtMost(sw - 1))
                val sys = ((syy / SCALE).coerceAtMost(sh - 1))
                // Block means are compared, and the shift is whole blocks, so all pixels of a
                // block are folded in or skipped together.
                if (abs(small[sys * sw + sxs] - refSmall[sy * sw + sx]) <= floor) {
                    sumY[acc] += (nv21[syy * width + sxx].toInt() and 0xFF)
                    cntY[acc]++
                }
            }
        }
        for (sl in 0 until (box[3] - box[1]) * SCALE step 2) {
            val yl = box[1] * SCALE + sl
            if (yl >= height) break
            for (dx in 0 until (box[2] - box[0]) * SCALE) {
                val xl = box[0] * SCALE + dx
                if (xl >= width) break
                val c = height * width + yl / 2 * width + xl
                val ci = sl / 2 * bw + dx
                val sxx = xl + ox
                val syy = yl / 2 * 2 + oy
                if (sxx !in 0 until width || syy !in 0 until height) continue
                // ox is a multiple of SCALE, so it is even. Masking sxx to the start of its VU
                // pair and adding the destination's parity keeps V on V and U on U. syy is already
                // even, so syy / 2 is the exact chroma row.
                sumC[ci] += (nv21[height * width + syy / 2 * width + (sxx and 1.inv()) + ((c - height * width) and 1)].toInt() and 0xFF)
                cntC[ci]++
            }
        }
        subjectFrames++
        return ox to oy
    }

    /**
     * Supplies a second frame whose highlights are blended in where the
     * result rises above [HI_FROM]. [ratio] scales its linear brightness
     * and is at least 1.
     */
    fun highlight(nv21: ByteArray, ratio: Float) {
        require(nv21.size == width * height * 3 / 2)
        hi = nv21
        hiRatio = ratio.coerceAtLeast(1f)
        reduce(nv21, hiSmall)
    }

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    fun render(out: ByteArray): Result {
        val t0 = System.nanoTime()
        val r = ref ?: error("begin() first")
        val n = max(1, backgroundFrames)
        val src = if (backgroundFrames > 0) bgSmall else refSmall
        var mean = 0.0
        for (v in src.indices) mean += src[v]
        val meanIn = mean / (sw * sh)
        // The background mean is shifted by refOffset to the reference frame's brightness.
        val rendered = if (backgroundFrames > 0) meanIn + refOffset else meanIn
        // A mean of 35 is linear 0.0168 against linear(70) = 0.0612, a gain of about 3.6. With 4
        // background frames the cap sqrt(4) = 2 applies, and 64 frames reach MAX_GAIN.
        val gain = (linear(PHOTO_LUMA) / linear(rendered).coerceAtLeast(1e-6))
            .coerceIn(1.0, min(MAX_GAIN, kotlin.math.sqrt(n.toDouble())))
        val gainF = gain.toFloat()
        val flash = hi
        val h = hiRatio
        // Per-block gain towards PHOTO_LUMA, capped by the global gain; with
        // a highlight frame, bright blocks take its brightness into account.
        val capped = FloatArray(sw * sh)
        val want = linear(PHOTO_LUMA).toFloat()
        val reject = FloatArray(sw * sh)
        for (i in capped.indices) {
            val y = (if (backgroundFrames > 0) bgSmall[i] + refOffset else refSmall[i]).coerceIn(0f, 255f)
            var v = fastLinear(y)
            if (flash != null) {
                // This is 0 at or below HI_FROM and 1 at HI_FULL; a block at 222.5 gets 0.5.
                // Taking the brighter linear value lowers the gain of blocks that the highlight
                // frame shows as bright.
                reject[i] = ((y - HI_FROM) / (HI_FULL - HI_FROM)).coerceIn(0f, 1f)
                v = maxOf(v, fastLinear(hiSmall[i]) * h * reject[i])
            }
            // The clamp keeps every block's gain between 1 and the global gain, so no block is
            // darkened.
            capped[i] = (want / v.coerceAtLeast(1e-5f)).coerceIn(1f, gainF)
        }
        val boost = capped.copyOf()
        // Smoothed, but never above the unsmoothed gain.
        repeat(LOCAL_SMOOTHING) {
            blur(capped)
        }
        for (i in capped.indices) boost[i] = min(boost[i], capped[i])
        val bw = (box[2] - box[0]) * SCALE
        // One slot per row, so the parallel rows never add into a shared sum.
        val sums = DoubleArray(height)
        IntStream.range(0, height).parallel().forEach { y ->
            var row = 0.0
            val sy = (y / SCALE).coerceAtMost(sh - 1)
            var p = y * width
            repeat(width) {
                val sx = (it / SCALE).coerceAtMost(sw - 1)
                val m = mask[sy * sw + sx]
                var v = if (backgroundFrames > 0) {
                    (bgY[p] / 16f + refOffset).coerceIn(0f, 255f)
                } else (r[p].toInt() and 0xFF).toFloat()
                if (m > 0f) {
                    // Inside the mask, blend in the accumulated subject.
                    val dx = it - box[0] * SCALE
                    val dy = y - box[1] * SCALE
                    val own = r[p].toInt() and 0xFF
                    // Outside the box, or where no frame was folded in, the reference pixel is
                    // used.
                    val combined = if (dx in 0 until bw && dy in 0 until (box[3] - box[1]) * SCALE) {
                        val a = dy * bw + dx
                        if (cntY[a] > 0f) sumY[a] / cntY[a] else own.toFloat()
                    } else own.toFloat()
                    v = v * (1 - m) + combined * m
                }
                val local = sy * sw + sx
                // Near clipping, pull towards the highlight frame.
                var lin = fastLinear(v)
                if (flash != null && v > HI_FROM) {
                    val w = ((v - HI_FROM) / (HI_FULL - HI_FROM)).coerceIn(0f, 1f)
                    val sky = fastLinear((flash[p].toInt() and 0xFF).toFloat()) * h
                    // The highlight frame only raises linear light, never lowers it.
                    if (sky > lin) lin += w * (sky - lin)
                }
                val h2 = toGamma(tone(lin * boost[local]))
                out[p] = h2.toByte()
                row += h2
                p++
            }
            sums[y] = row
        }
        IntStream.range(0, height / 2).parallel().forEach { sl ->
            val sy = (sl * 2 / SCALE).coerceAtMost(sh - 1)
            repeat(width) {
                val sx = (it / SCALE).coerceAtMost(sw - 1)
                val m = mask[sy * sw + sx]
                val off = height * width + sl * width + it
                var cv = if (backgroundFrames > 0) bgC[sl * width + it] / 16f
                else (r[off].toInt() and 0xFF).toFloat()
                if (m > 0f) {
                    // `and` binds looser than minus, so this is (it - box[0] * SCALE) with the low
                    // bit cleared, and adding (it and 1) picks V or U of that pair. box[0] * SCALE
                    // is even, so the parity matches it.
                    val dx = it - box[0] * SCALE and 1.inv()
                    val dy = sl * 2 - box[1] * SCALE
                    val own = (r[off].toInt() and 0xFF)
                    val combined = if (dx in 0 until bw && dy in 0 until (box[3] - box[1]) * SCALE && dy / 2 * bw + dx + (it and 1) < cntC.size && cntC[dy / 2 * bw + dx + (it and 1)] > 0f) {
                        sumC[dy / 2 * bw + dx + (it and 1)] / cntC[dy / 2 * bw + dx + (it and 1)]
                    } else own.toFloat()
                    cv = cv * (1 - m) + combined * m
                }
                if (flash != null) {
                    val lit = reject[sy * sw + sx]
                    if (lit > 0f) {
                        cv += lit * ((flash[off].toInt() and 0xFF) - cv)
                    }
                }
                // Saturation follows the local gain, limited to 1.6.
                val g = boost[sy * sw + sx].pow(0.41666666f).coerceIn(1f, 1.6f)
                out[off] = (128f + (cv - 128f) * g).toInt().coerceIn(0, 255).toByte()
            }
        }
        return Result(
            out, backgroundFrames, subjectFrames, subjectShare, gain,
            noise, rendered, sums.sum() / (width.toDouble() * height),
            (System.nanoTime() - t0) / 1_000_000,
        )
    }

    // Calls block with the frame index and the accumulator index of every
    // luma pixel in the box.
    @Suppress("KotlinConstantConditions")
    private inline fun forBox(block: (Int, Int) -> Unit) {
        val bw = (box[2] - box[0]) * SCALE
        for (dy in 0 until (box[3] - box[1]) * SCALE) {
            val y = box[1] * SCALE + dy
            if (y >= height) break
            for (dx in 0 until bw) {
                val x = box[0] * SCALE + dx
                if (x >= width) break
                block(y * width + x, dy * bw + dx)
            }
        }
    }

    // The same for the chroma rows the box covers: every second luma row.
    @Suppress("KotlinConstantConditions")
    private inline fun forBoxChroma(block: (Int, Int) -> Unit) {
        val bw = (box[2] - box[0]) * SCALE
        for (dy in 0 until (box[3] - box[1]) * SCALE step 2) {
            val y = box[1] * SCALE + dy
            if (y >= height) break
            for (dx in 0 until bw) {
                val x = box[0] * SCALE + dx
                if (x >= width) break
                block(height * width + y / 2 * width + x, dy / 2 * bw + dx)
            }
        }
    }

    // Median offset between a and b; sets the noise from the median
    // absolute deviation and the per-block weights. While learning
    // (keepMoving false) it also marks differing blocks and returns null
    // when the offset is larger than MAX_OFFSET.
    private fun weights(a: FloatArray, b: FloatArray, keepMoving: Boolean): Float? {
        for (v in a.indices) scratch[v] = a[v] - b[v]
        val offset = median(scratch)
        for (v in a.indices) scratch[v] = abs(scratch[v] - offset)
        // 1.4826 times the median absolute deviation estimates a normal standard deviation.
        // MIN_SIGMA keeps later divisions by noise away from 0.
        noise = (median(scratch) * MAD_TO_SIGMA).coerceAtLeast(MIN_SIGMA)
        if (!keepMoving && abs(offset) > MAX_OFFSET) return null
        // Weight falls as 1 - raw². With noise 1 the ramp is 3: a block 1.5 off gets 0.75, and one
        // 3 or more off gets 0 and, while learning, counts as differing.
        val ramp = (noise * THRESHOLD).toFloat()
        for (v in a.indices) {
            val raw = abs(a[v] - b[v] - offset) / ramp
            weight[v] = if (raw >= 1f) 0f else 1f - raw * raw
            if (!keepMoving) differs[v] = raw >= 1f
        }
        // Erosion spreads zero weight one block around differing blocks, so their edges are not
        // learnt. begin() passes true and uses only noise from this call.
        if (!keepMoving) {
            erode(weight)
            blur(weight)
        }
        return offset
    }

    // Mean luma of each SCALE x SCALE block.
    private fun reduce(nv21: ByteArray, into: FloatArray) {
        IntStream.range(0, sh).parallel().forEach { sy ->
            for (sx in 0 until sw) {
                // The divisor 16 below is SCALE * SCALE, the pixel count of a block.
                var acc = 0
                for (py in 0 until SCALE) {
                    var p = (sy * SCALE + py) * width + sx * SCALE
                    for (px in 0 until SCALE) acc += nv21[p++].toInt() and 0xFF
                }
                into[sy * sw + sx] = acc / 16f
            }
        }
    }

    private fun erode(w: FloatArray) {
        w.copyInto(tmp)
        for (y in 0 until sh) for (x in 0 until sw) {
            var m = tmp[y * sw + x]
            for (dy in -1..1) for (dx in -1..1) m = min(m, tmp[((y + dy).coerceIn(0, sh - 1)) * sw + (x + dx).coerceIn(0, sw - 1)])
            w[y * sw + x] = m
        }
    }

    private fun dilate(w: FloatArray) {
        w.copyInto(tmp)
        for (y in 0 until sh) for (x in 0 until sw) {
            var m = tmp[y * sw + x]
            for (dy in -1..1) for (dx in -1..1) m = max(m, tmp[((y + dy).coerceIn(0, sh - 1)) * sw + (x + dx).coerceIn(0, sw - 1)])
            w[y * sw + x] = m
        }
    }

    private fun blur(w: FloatArray) {
        w.copyInto(tmp)
        for (y in 0 until sh) for (x in 0 until sw) {
            var a = 0f
            for (dy in -1..1) for (dx in -1..1) a += tmp[((y + dy).coerceIn(0, sh - 1)) * sw + (x + dx).coerceIn(0, sw - 1)]
            w[y * sw + x] = a / 9f
        }
    }

    private fun window(w: FloatArray, op: (Float, Float) -> Float) {
        w.copyInto(tmp)
        for (y in 0 until sh) for (x in 0 until sw) {
            var m = tmp[y * sw + x]
            for (dy in -1..1) for (dx in -1..1) m = op(m, tmp[((y + dy).coerceIn(0, sh - 1)) * sw + (x + dx).coerceIn(0, sw - 1)])
            w[y * sw + x] = m
        }
    }

    // Histogram median in steps of 1/8 over -256..256.
    private fun median(values: FloatArray): Float {
        // A value of 1.3 goes to bin (1.3 + 256) * 8 = 2058 and comes back as 2058 / 8 - 256 =
        // 1.25, the lower edge of its bin. Values outside the range count in the end bins, and an
        // empty array gives 0.
        val hist = IntArray(4096)
        for (v in values) hist[((v + 256) * 8).toInt().coerceIn(0, 4095)]++
        var seen = 0
        for (b in hist.indices) {
            seen += hist[b]
            if (seen > values.size / 2) return b / 8f - 256f
        }
        return 0f
    }

    // While backgroundFrames is below BACKGROUND_FRAMES this is a running mean: on the second
    // frame, frames is 2 and w = 1 gives (old + new) / 2. After that each frame moves the value by
    // w / 64 of the difference.
    private fun learnt(frames: Float, old: Int, new: Int, w: Float): Int =
        // A negative weight adopts the new value outright.
        if (w < 0f) new else (old + w * (new - old) / frames).toInt()

    companion object {
        /** Side of the blocks of the reduced luma map. */
        const val SCALE = 4
        /** Noise multiples beyond which a block gets no background weight. */
        const val THRESHOLD = 3.0
        /** Search radius of follow(), in reduced blocks. */
        const val SEARCH = 12
        /** Cap on the frame count of the running background average. */
        const val BACKGROUND_FRAMES = 64
        /** Most frames folded into the subject. */
        const val SUBJECT_FRAMES = 8
        /** Frames a block must differ before it is adopted into the
         *  background, and rejected frames before the background restarts. */
        const val ADOPT_FRAMES = 8
        /** Level counted as clipped for clippedShare. */
        const val CLIPPED = 235f
        const val HDR_SHARE = 0.002
        /** Where the highlight frame starts to take over, and where it has
         *  taken over fully. */
        const val HI_FROM = 200f
        const val HI_FULL = 245f
        /** Largest background offset accepted while learning. */
        const val MAX_OFFSET = 12.0
        const val SUBJECT_FROM = 2.0 // where the blend starts, * noise
        const val SUBJECT_FULL = 4.0 // where the subject owns the pixel
        const val PHOTO_LUMA = 70.0  // target display level
        const val MAX_GAIN = 8.0
        /** Where tone() starts compressing linear light. */
        const val KNEE = 0.75f

        const val MIN_SIGMA = 0.6    // units of the image's 0..255 scale
        const val MAD_TO_SIGMA = 1.4826
        /** Blur passes on the per-block gain. */
        const val LOCAL_SMOOTHING = 10

        private val LINEAR = FloatArray(256) { srgbToLinear(it / 255.0).toFloat() }
        // 4096 entries give linear values 12-bit steps; toGamma truncates v * 4095 to an index.
        private val GAMMA = IntArray(4096) { (linearToSrgb(it / 4095.0) * 255 + 0.5).toInt().coerceIn(0, 255) }

        private fun srgbToLinear(v: Double) =
            if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)

        private fun linearToSrgb(v: Double) =
            if (v <= 0.0031308) v * 12.92 else 1.055 * v.pow(1.0 / 2.4) - 0.055

        /** Linear light of an 8-bit sRGB level. */
        fun linear(level: Double) = srgbToLinear((level / 255).coerceIn(0.0, 1.0))

        /** Luma level of a linear value: what follows the gamma undone. */
        private fun toGamma(v: Float): Int = GAMMA[(v * 4095).toInt().coerceIn(0, 4095)]

        fun fastLinear(level: Float): Float {
            val c = level.coerceIn(0f, 255f)
            // Capping i at 254 keeps LINEAR[i + 1] in range. A level of 255 reads LINEAR[254] plus
            // the full step, which is LINEAR[255].
            val i = c.toInt().coerceAtMost(254)
            return LINEAR[i] + (LINEAR[i + 1] - LINEAR[i]) * (c - i)
        }

        // Identity up to KNEE, then t / (1 + t / 0.25), which starts with slope 1 and never
        // reaches 1. A value of 1.0 maps to 0.875, and 2.0 to about 0.958.
        fun tone(value: Float): Float =
            if (value <= KNEE) value else {
                val t = value - KNEE
                KNEE + t / (1f + t / (1f - KNEE))
            }
    }

}
