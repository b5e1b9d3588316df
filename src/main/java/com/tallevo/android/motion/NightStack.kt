/*
 * Averages a burst of frames of one scene into a single brighter NV21 image, keeping per-pixel
 * sums in 16-bit linear light and making its decisions per 8×8 block. begin seeds the sums, the
 * block means and a copy of the reference luma from the first frame, and marks where motion may be
 * flagged. add compares each new frame's brightness with the reference and rejects it on a
 * mismatch; otherwise it matches its tones, flags moving blocks and adds only the still blocks,
 * scaled to reference brightness. render divides the sums by the accumulated light, lifts the
 * result toward a target mean and writes NV21, drawing blocks that hold only the reference from a
 * smoothed reference mapped into the stack's tones. Most passes split block rows into four bands
 * run in parallel, and begin must run before add or render.
 */
package com.tallevo.android.motion

import java.util.concurrent.atomic.AtomicLong
import java.util.stream.IntStream
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Накопление кадров одной сцены в линейной яркости по блокам 8×8 и проявление
 * суммы в NV21. Блоки, где замечено движение (или рядом с ним), не накапливаются.
 */
class NightStack(val width: Int, val height: Int) {

    /**
     * Chroma planes are half size in each direction, rounded down; U and V arrive as separate
     * planes of this size, not interleaved.
     */
    private val chromaWidth = width / 2
    private val chromaHeight = height / 2

    /**
     * The block grid rounds up, so the last column and row may be partial; e.g. width 100 gives 13
     * columns, the last one 4 pixels wide.
     */
    private val blockCols = (width + BLOCK - 1) / BLOCK
    private val blockRows = (height + BLOCK - 1) / BLOCK

    /**
     * Block rows per parallel band, rounded up, so the last bands may be short or empty: blockRows
     * 5 gives bands of 2, 2, 1 and none.
     */
    private val bandRows = (blockRows + BANDS - 1) / BANDS

    /** число кадров в стеке, включая опорный */
    var frames = 0
        private set

    /**
     * Per-block means of the reference and the current frame: gamma arrays hold the 8-bit mean
     * times 16 (0..4080), linear arrays the mean of linear levels.
     */
    private val refGamma = IntArray(blockCols * blockRows)
    private val refLinear = IntArray(blockCols * blockRows)
    private val curGamma = IntArray(blockCols * blockRows)
    private val curLinear = IntArray(blockCols * blockRows)
    /**
     * sumY is per pixel in linear units; sumU, sumV and sumChromaLuma are per chroma sample, the
     * last summing the gamma luma of the top-left pixel of each 2×2.
     */
    private val sumY = IntArray(width * height)
    private val sumU = IntArray(chromaWidth * chromaHeight)
    private val sumV = IntArray(chromaWidth * chromaHeight)
    private val sumChromaLuma = IntArray(chromaWidth * chromaHeight)
    /**
     * Frames summed into each block, reference included; it is a byte, so add stops at 127.
     */
    private val count = ByteArray(blockCols * blockRows)
    /**
     * Light weight per block: 1 for the reference plus the lightRatio of every frame accepted
     * there; pixel sums are divided by it.
     */
    private val light = FloatArray(blockCols * blockRows)

    private val moving = BooleanArray(blockCols * blockRows)

    /** блоки, в которых движение может учитываться; заполняется в [begin] */
    private val triggerArea = BooleanArray(blockCols * blockRows)

    /**
     * Scratch rebuilt by each add: frameLinear maps a gamma byte to its scaled linear
     * contribution, toneMap maps a gamma byte onto the reference's 12-bit scale. The two
     * histograms are shared by matchTones and mapReferenceTones.
     */
    private val frameLinear = IntArray(256)
    private val refHistogram = IntArray(4096)
    private val curHistogram = IntArray(4096)
    private val toneMap = IntArray(256)
    private val curMapped = IntArray(blockCols * blockRows)

    /** копия яркости опорного кадра */
    private val refY = ByteArray(width * height)

    /** гамма-уровень опорного кадра → линейный уровень стека */
    private val refToStack = IntArray(256)

    /**
     * Block additions over all accepted frames; atomic because bands add to it in parallel.
     */
    private val accepted = AtomicLong()

    /** измеренное отношение яркости последнего кадра к опорному */
    var lastMeasuredRatio = 1.0
        private set

    /** порог движения, рассчитанный в последнем [add] */
    var lastThreshold = 0.0
        private set

    /**
     * Starts a new stack from the reference frame and discards any earlier one; later lightRatio
     * values are relative to this frame.
     */
    fun begin(
        y: ByteArray,
        u: ByteArray,
        v: ByteArray,
        changedCells: Collection<Int>? = null,
        motionAware: Boolean = true,
    ) {
        // ячейки сетки GRID_WIDTH×GRID_HEIGHT с изменениями; движение учитывается только
        // в их окрестности. Без списка движение учитывается везде
        if (!motionAware) {
            // Motion detection off: no block can be flagged, so every block below the caps
            // accumulates.
            triggerArea.fill(false)
        } else if (changedCells != null && !changedCells.isEmpty()) {
            triggerArea.fill(false)
            for (cell in changedCells) {
                // Cells are row-major in a 40-wide grid, so cell 85 is column 5, row 2.
                val cx0 = cell % GRID_WIDTH
                val cy0 = cell / GRID_WIDTH
                // ячейка вместе с соседними с каждой стороны
                val px0 = (cx0 - 1).coerceAtLeast(0) * width / GRID_WIDTH
                val px1 = (cx0 + 2).coerceAtMost(GRID_WIDTH) * width / GRID_WIDTH
                val py0 = (cy0 - 1).coerceAtLeast(0) * height / GRID_HEIGHT
                val py1 = (cy0 + 2).coerceAtMost(GRID_HEIGHT) * height / GRID_HEIGHT
                // Pixel span to inclusive block span; e.g. width 320 and column 0 give pixels
                // 0..16, hence blocks 0 and 1. An empty span is skipped.
                var by0 = py0 / BLOCK
                val by1 = ((py1 - 1) / BLOCK).coerceAtMost(blockRows - 1)
                if (by0 <= by1) {
                    while (true) {
                        var bx0 = px0 / BLOCK
                        val bx1 = ((px1 - 1) / BLOCK).coerceAtMost(blockCols - 1)
                        if (bx0 <= bx1) {
                            while (true) {
                                triggerArea[by0 * blockCols + bx0] = true
                                if (bx0 == bx1) break
                                bx0++
                            }
                        }
                        if (by0 == by1) break
                        by0++
                    }
                }
            }
        } else {
            // Null or empty list: motion may be flagged anywhere.
            triggerArea.fill(true)
        }
        // Each band writes only its own block rows and the chroma rows py0·4 up to py1·4 that
        // belong to them.
        bands { py0, py1 ->
            for (py in py0 * BLOCK until (py1 * BLOCK).coerceAtMost(height)) {
                val row = py * width
                for (px in 0 until width) {
                    sumY[row + px] = TO_LINEAR[y[row + px].toInt() and 0xFF]
                }
            }
            for (cy in py0 * BLOCK / 2 until ((py1 * BLOCK / 2).coerceAtMost(chromaHeight))) {
                val row = cy * chromaWidth
                for (cx in 0 until chromaWidth) {
                    sumU[row + cx] = u[row + cx].toInt() and 0xFF
                    sumV[row + cx] = v[row + cx].toInt() and 0xFF
                    sumChromaLuma[row + cx] = y[(2 * cy) * width + 2 * cx].toInt() and 0xFF
                }
            }
        }
        // Reference block means are the baseline for the brightness ratio, tone matching and
        // motion.
        blockMeans(y, refGamma, refLinear)
        // refY keeps the reference luma for render, since sumY is overwritten by accumulation.
        System.arraycopy(y, 0, refY, 0, refY.size)
        // The reference counts as one frame with unit light in every block; accepted counts only
        // blocks of later frames.
        count.fill(1)
        light.fill(1f)
        frames = 1
        accepted.set(0)
    }

    /**
     * Добавляет кадр в стек. Возвращает false, если кадр отвергнут из-за
     * несовпадения общей яркости с опорным.
     */
    fun add(
        y: ByteArray,
        u: ByteArray,
        v: ByteArray,
        lightRatio: Double = 1.0,
        brightnessHint: Double = lightRatio,
    ): Boolean {
        check(frames > 0) { "begin first" }
        // Both factors are used in logarithms and divisions below, so they must be positive.
        require(lightRatio > 0 && brightnessHint > 0)
        blockMeans(y, curGamma, curLinear)
        // медиана логарифма отношения линейных уровней по достаточно ярким блокам
        val ratioHist = IntArray(RATIO_BINS)
        var ratioCount = 0
        for (i in refLinear.indices) {
            // Blocks dark in the reference, or below half that floor in the current frame, stay
            // out of the ratio.
            if (refLinear[i] < RATIO_FLOOR || curLinear[i] < RATIO_FLOOR / 2) continue
            val logRatio = ln(curLinear[i].toDouble() / refLinear[i])
            // 600 bins of 0.01 in ln cover ratios from e^-3 to e^3 (about 0.05 to 20), outliers
            // fall into the end bins; a frame twice as bright gives ln 2 = 0.693, bin 369.
            ratioHist[((logRatio - LOG_RATIO_MIN) / LOG_RATIO_STEP).toInt().coerceIn(0, RATIO_BINS - 1)]++
            ratioCount++
        }
        // при малом числе блоков медиане верить нельзя, берём подсказку
        val ratio = if (ratioCount >= refLinear.size / 20 && ratioCount >= 16)
            // The median bin is read at its centre: bin 369 gives exp(−3 + 3.695) ≈ 2.00.
            exp(LOG_RATIO_MIN + (median(ratioHist, ratioCount) + 0.5) * LOG_RATIO_STEP)
        else brightnessHint
        // Set before the rejection checks, so it also reports the ratio of a rejected frame.
        lastMeasuredRatio = ratio
        // если экспозиция не менялась, яркость кадра не должна уходить от опорной
        val globalsMatch = abs(ln(lightRatio)) < 0.1 && abs(ln(brightnessHint)) < 0.1
        // Both factors within e^±0.1 (about 0.905..1.105) count as unchanged, and the ratio must
        // then stay within 0.75..1.25; otherwise only within 0.05..50.
        if (globalsMatch) {
            if (abs(ratio - 1) > MAX_GLOBAL_CHANGE) return false
        } else if (ratio < 0.05 || ratio > 50) {
            return false
        }
        // Needs curGamma, filled by blockMeans above.
        matchTones()
        // Tone-mapped mean of each block on every other pixel and row, on the reference's 12-bit
        // scale, so it compares directly with refGamma.
        bands { py0, py1 ->
            for (by in py0 until py1) for (bx in 0 until blockCols) {
                val x0 = bx * BLOCK
                val x1 = (x0 + BLOCK).coerceAtMost(width)
                val y0 = by * BLOCK
                val y1 = (y0 + BLOCK).coerceAtMost(height)
                var sum = 0
                var count = 0
                var py = y0
                while (py < y1) {
                    val row = py * width
                    for (px in x0 until x1 step 2) { sum += toneMap[y[row + px].toInt() and 0xFF]; count++ }
                    py += 2
                }
                curMapped[by * blockCols + bx] = sum / count
            }
        }
        // порог движения по робастной оценке шума разниц блоков после приведения тонов
        val diffHist = IntArray(DIFF_BINS)
        // Differences are taken back to 8-bit units and put into quarter-level bins; 1024 bins
        // cover 0..256.
        for (i in refGamma.indices) diffHist[((abs(curMapped[i] - refGamma[i]) / 16.0) * (DIFF_BINS / 256)).toInt().coerceIn(0, DIFF_BINS - 1)]++
        val sigma = (median(diffHist, refGamma.size) + 0.5) * 1.4826 / (DIFF_BINS / 256)
        lastThreshold = max(MOTION_LUMA, sigma * NOISE_SIGMAS)
        val threshold = lastThreshold
        // A block with reference level 100 and threshold 12.6 moves only when its difference
        // exceeds 12 + 12.6 = 24.6, and only inside triggerArea.
        for (i in refGamma.indices) {
            val refLevel = refGamma[i]
            val diff = abs(curMapped[i] - refLevel) / 16.0
            val ref = refLevel / 16.0
            moving[i] = triggerArea[i] && diff > ref * MOTION_SHARE + threshold
        }
        // линейный множитель кадра: приводит его к опорной яркости с учётом экспозиции
        val linearScale = lightRatio / ratio
        // The cap keeps sums in Int: 127 additions of at most 16,000,000 plus a reference of at
        // most 65535 stay below 2,147,483,647. With lightRatio 2 and measured ratio 2 the scale is
        // 1, the frame adds twice the reference level with weight 2, and the mean level is
        // unchanged.
        for (i in 0 until 256) frameLinear[i] = (TO_LINEAR[i] * linearScale).roundToInt().coerceAtMost(MAX_SCALED)
        val weight = lightRatio.toFloat()
        // Bands write disjoint block rows and the chroma rows under them; moving, frameLinear and
        // the reference data are only read here.
        bands { py0, py1 ->
            var acceptedBlocks = 0L
            for (by in py0 until py1) for (bx in 0 until blockCols) {
                // A flagged neighbour excludes the block for this frame only; moving is recomputed
                // on the next add.
                if (isNearMotion(bx, by)) continue
                val block = by * blockCols + bx
                // A block that reaches either cap keeps its sums as they are from then on.
                if (count[block] >= 127 || light[block] > MAX_LIGHT) continue
                count[block]++
                light[block] += weight
                acceptedBlocks++
                val x0 = bx * BLOCK
                val x1 = (x0 + BLOCK).coerceAtMost(width)
                val y0 = by * BLOCK
                val y1 = (y0 + BLOCK).coerceAtMost(height)
                for (py in y0 until y1) {
                    val row = py * width
                    for (px in x0 until x1) sumY[row + px] += frameLinear[y[row + px].toInt() and 0xFF]
                }
                // (y1 + 1)/2 includes the chroma row of an odd last luma row; chroma indices are
                // the same in u, v and the sums.
                for (cy in y0 / 2 until ((y1 + 1) / 2).coerceAtMost(chromaHeight)) {
                    val row = cy * chromaWidth
                    for (cx in x0 / 2 until ((x1 + 1) / 2).coerceAtMost(chromaWidth)) {
                        val index = row + cx
                        sumU[index] += u[index].toInt() and 0xFF
                        sumV[index] += v[index].toInt() and 0xFF
                        sumChromaLuma[index] += y[(2 * cy) * width + 2 * cx].toInt() and 0xFF
                    }
                }
            }
            // One atomic add per band rather than per block.
            accepted.addAndGet(acceptedBlocks)
        }
        // Only accepted frames count; a rejected frame returns before any sum is touched.
        frames++
        return true
    }

    /** Результат проявления стека. */
    data class Rendered(
        val nv21: ByteArray,
        val frames: Int,
        val light: Double,
        val gain: Double,
        val stillShare: Double,
        val meanLumaIn: Double,   // средний гамма-уровень входа на сетке с шагом 4 без самого яркого процента
        val meanLumaOut: Double,  // средняя яркость результата на той же сетке
    )

    /**
     * Reads the sums and counts without changing them, so it can run between adds; maxGain caps
     * the lift.
     */
    fun render(maxGain: Double = DEFAULT_MAX_GAIN): Rendered {
        check(frames > 0) { "begin first" }
        /**
         * True only when some blocks hold just the reference and enough others were accumulated to
         * map them.
         */
        val overlap = mapReferenceTones()
        /**
         * Histogram of linear levels on every 4th pixel and row, reference-only blocks already
         * mapped.
         */
        val histogram = IntArray(65536)
        var samples = 0
        var y = 0
        while (y < height) {
            val row = y * width
            val rowBase = (y / BLOCK) * blockCols
            var x = 0
            while (x < width) {
                val linear = linearAt(row + x, rowBase + x / BLOCK, overlap)
                histogram[linear]++
                samples++
                x += 4
            }
            y += 4
        }
        // средний уровень без самого яркого процента выборки
        val bright = samples - samples / 100
        var kept = 0
        var sum = 0.0
        var gammaSum = 0.0
        /**
         * Levels are walked upward taking at most the remaining quota from each bin, so the mean
         * covers exactly the kept samples.
         */
        for (level in 0 until 65536) {
            val c = histogram[level]
            val add = c.coerceAtMost(bright - kept)
            if (add != 0) {
                kept += add
                sum += level.toDouble() * add
                gammaSum += (TO_GAMMA[level].toInt() and 0xFF) * add.toDouble()
            }
            if (kept >= bright) break
        }
        /**
         * The floor of 0.5 avoids a division by zero on an all-black stack.
         */
        val expLin = (sum / kept.coerceAtLeast(1)).coerceAtLeast(0.5)
        /**
         * Byte 80 is about 0.0802 linear, so target ≈ 5257 in 16-bit units.
         */
        val target = srgbToLinear(TARGET_LUMA / 255.0) * 65535
        val meanLight = light.sumOf { it.toDouble() } / light.size
        /**
         * Ten fully accepted frames of lightRatio 1 give meanLight 10; with maxGain 8 and expLin
         * 1000 the lift is 5257/1000 ≈ 5.26.
         */
        val lift = (target / expLin).coerceIn(1.0, max(1.0, min(maxGain, meanLight * GAIN_PER_FRAME)))
        // линейный уровень → гамма-байт; при усилении мягкий спад к насыщению
        val curve = ByteArray(65536) { i ->
            var value = i * lift / 65535.0
            // With v = i·lift/65535, (1 + v/lift²)·v/(1 + v) stays near v for small v and reaches
            // exactly 1 at i = 65535; lift 4 maps half scale (v ≈ 2) to 0.75 instead of clipping.
            if (!(lift <= 1.0)) value = (1 + value / (lift * lift)) * value / (1 + value)
            TO_GAMMA[(value.coerceIn(0.0, 1.0) * 65535).roundToInt()]
        }
        val out = ByteArray(width * height * 3 / 2)
        val base = width * height
        /**
         * A band writes its luma rows before its chroma rows, which read that luma from the same
         * band.
         */
        bands { py0, py1 ->
            for (py in py0 * BLOCK until (py1 * BLOCK).coerceAtMost(height)) {
                val row = py * width
                val blockRow = (py / BLOCK) * blockCols
                for (px in 0 until width) {
                    val index = row + px
                    val block = blockRow + px / BLOCK
                    val mapped = if (overlap && count[block] == 1.toByte()) {
                        // блок только с опорным кадром: сглаженная опора, переведённая в тона стека
                        refToStack[smoothedReference(px, py)]
                    } else level(sumY[index], light[block])
                    out[index] = curve[mapped]
                }
            }
            for (cy in py0 * BLOCK / 2 until ((py1 * BLOCK / 2).coerceAtMost(chromaHeight))) {
                val row = cy * chromaWidth
                for (cx in 0 until chromaWidth) {
                    // Block of the sample's top-left luma pixel; a chroma sample is accumulated
                    // exactly when that block is, so its count divides the chroma sums.
                    val blockIndex = (cy * 2 / BLOCK) * blockCols + (cx * 2) / BLOCK
                    val pixelCount = count[blockIndex]
                    val index = row + cx
                    val matches = overlap && pixelCount == 1.toByte()
                    val bright =
                        if (matches) smoothedReference(2 * cx, 2 * cy).toDouble()
                        else sumChromaLuma[index].toDouble() / pixelCount
                    // цветность масштабируется вслед за изменением яркости
                    val gain = (((out[(2 * cy) * width + 2 * cx].toInt() and 0xFF) + 1.0) / (bright + 1.0))
                        .coerceIn(MIN_CHROMA_GAIN, MAX_CHROMA_GAIN)
                    // Reference-only blocks take smoothed chroma, matching their smoothed luma.
                    val vMeanred = if (matches) smoothedChroma(sumV, cx, cy)
                    else sumV[index].toDouble() / pixelCount
                    val uMeanblue = if (matches) smoothedChroma(sumU, cx, cy)
                    else sumU[index].toDouble() / pixelCount
                    // NV21: чередование V, U
                    val center = 128.0
                    // Chroma is scaled around 128: V 140 with gain 1.5 becomes 146.
                    out[base + index * 2] = (center + (vMeanred - center) * gain)
                        .roundToInt().coerceIn(0, 255).toByte()
                    out[base + index * 2 + 1] = (center + (uMeanblue - center) * gain)
                        .roundToInt().coerceIn(0, 255).toByte()
                }
            }
        }
        /**
         * Same step-4 grid as the input mean, but the brightest percent is not dropped.
         */
        var meanLumaOut = 0.0
        var my = 0
        while (my < height) {
            var mx = 0
            while (mx < width) { meanLumaOut += out[my * width + mx].toInt() and 0xFF; mx += 4 }
            my += 4
        }
        meanLumaOut /= samples.coerceAtLeast(1)
        /**
         * Possible block additions over all added frames; stillShare is 1.0 when only the
         * reference exists.
         */
        val total = (frames - 1).toLong() * count.size
        return Rendered(
            out,
            frames,
            meanLight,
            lift,
            // доля принятых блоков среди всех добавленных кадров
            if (total > 0) accepted.get().toDouble() / total else 1.0,
            gammaSum / kept.coerceAtLeast(1),
            meanLumaOut,
        )
    }

    /**
     * Подбирает [refToStack] для блоков, где есть только опорный кадр, по
     * накопленным блокам. Возвращает, построено ли отображение.
     */
    private fun mapReferenceTones(): Boolean {
        // Only the reference is in the stack.
        if (frames <= 1) return false
        refHistogram.fill(0)
        curHistogram.fill(0)
        var single = false
        var measured = 0
        // Each accumulated block adds its reference mean and its stack mean, both on the 12-bit
        // scale, to the two histograms.
        for (by in 0 until blockRows) for (bx in 0 until blockCols) {
            val block = by * blockCols + bx
            if (count[block] == 1.toByte()) { single = true; continue }
            val x0 = bx * BLOCK
            val x1 = (x0 + BLOCK).coerceAtMost(width)
            val y0 = by * BLOCK
            val y1 = (y0 + BLOCK).coerceAtMost(height)
            var sum = 0L
            var count = 0
            var py = y0
            while (py < y1) {
                for (px in x0 until x1 step 2) {
                    sum += level(sumY[py * width + px], light[block]); count++
                }
                py += 2
            }
            refHistogram[refGamma[block].coerceIn(0, 4095)]++
            curHistogram[((TO_GAMMA[(sum / count).toInt()].toInt() and 0xFF) shl 4)]++
            measured++
        }
        // Skipped when no block needs mapping or fewer than 16 blocks give evidence.
        if (!single || measured < 16) return false
        val (multiply, gamma) = fitPower(refHistogram, curHistogram, measured, 16.0)
        for (level in 0 until 256) {
            // Reference byte to 12-bit, through the fit, back to a byte, then to linear.
            refToStack[level] = TO_LINEAR[
                (multiply * (level * 16.0).pow(gamma) / 16).roundToInt().coerceIn(0, 255),
            ]
        }
        return true
    }

    /** Среднее опорной яркости в окне 5×5 вокруг пикселя. */
    private fun smoothedReference(x: Int, y: Int): Int {
        var sum = 0
        var count = 0
        // Window clipped at the edges: a corner averages 9 samples, an inner pixel 25; the result
        // is a reference gamma byte.
        for (cy in (y - 2).coerceAtLeast(0)..(y + 2).coerceAtMost(height - 1)) {
            for (cx in (x - 2).coerceAtLeast(0)..(x + 2).coerceAtMost(width - 1)) {
                sum += refY[cy * width + cx].toInt() and 0xFF; count++
            }
        }
        return sum / count
    }

    /** Среднее цветности в окне 3×3, каждая сумма поделена на счётчик своего блока. */
    private fun smoothedChroma(sum: IntArray, x: Int, y: Int): Double {
        var total = 0.0
        var samples = 0
        // Neighbours may lie in blocks with more frames, so each is divided by its own count.
        for (cy in (y - 1).coerceAtLeast(0)..(y + 1).coerceAtMost(chromaHeight - 1)) {
            for (cx in (x - 1).coerceAtLeast(0)..(x + 1).coerceAtMost(chromaWidth - 1)) {
                total += sum[cy * chromaWidth + cx].toDouble() /
                        count[((cy * 2) / BLOCK) * blockCols + (cx * 2) / BLOCK]
                samples++
            }
        }
        return total / samples
    }

    /** линейный уровень пикселя стека */
    private fun linearAt(y: Int, block: Int, mapReferenceTones: Boolean): Int =
        if (mapReferenceTones && count[block] == 1.toByte()) refToStack[refY[y].toInt() and 0xFF]
        else level(sumY[y], light[block])

    /** Строит [toneMap], приводящий гамма-уровни текущего кадра к опорному. */
    private fun matchTones() {
        refHistogram.fill(0)
        curHistogram.fill(0)
        for (i in refGamma.indices) {
            refHistogram[refGamma[i].coerceIn(0, 4095)]++
            curHistogram[curGamma[i].coerceIn(0, 4095)]++
        }
        // Fits current to reference quantiles; if every current block mean is half the reference,
        // gamma is 1, multiply 2 and byte 50 maps to 1600.
        val (multiply, gamma) = fitPower(curHistogram, refHistogram, refGamma.size, 16.0)
        for (level in 0 until 256) {
            val mapped = (16 * level.toDouble()).pow(gamma) * multiply
            toneMap[level] = mapped.roundToInt().coerceIn(0, 4095)
        }
    }

    /** накопленная сумма, нормированная на накопленный свет блока */
    private fun level(sum: Int, light: Float): Int =
        (sum / light).toInt().coerceIn(0, 65535)

    /** Есть ли движение в этом или соседних блоках. */
    private fun isNearMotion(bx: Int, by: Int): Boolean {
        for (dy in -1..1) for (dx in -1..1) {
            val x = bx + dx
            val y = by + dy
            // Neighbours outside the grid are ignored.
            if (x < 0 || x >= blockCols || y < 0 || y >= blockRows) continue
            if (moving[y * blockCols + x]) return true
        }
        return false
    }

    /** параллельная обработка полосами строк блоков */
    private fun bands(work: (Int, Int) -> Unit) {
        // forEach returns after every band has run, so the next step sees all bands' writes; work
        // must stay within its rows.
        IntStream.range(0, BANDS).parallel().forEach { band ->
            val by0 = band * bandRows
            val by1 = (by0 + bandRows).coerceAtMost(blockRows)
            if (by0 < by1) work(by0, by1)
        }
    }

    /**
     * Средние по блокам на сетке через пиксель: гамма-уровень ×16 и линейный уровень.
     */
    private fun blockMeans(yPlane: ByteArray, gamma: IntArray, linear: IntArray) {
        IntStream.range(0, BANDS).parallel().forEach { band ->
            val by0 = band * bandRows
            val by1 = (by0 + bandRows).coerceAtMost(blockRows)
            if (by0 >= by1) return@forEach
            for (by in by0 until by1) for (bx in 0 until blockCols) {
                val x0 = bx * BLOCK
                val x1 = (x0 + BLOCK).coerceAtMost(width)
                val y0 = by * BLOCK
                val y1 = (y0 + BLOCK).coerceAtMost(height)
                var sum = 0
                var count = 0
                var sumLin = 0
                // Every other row and column: a full block gives 16 samples, a partial one fewer
                // but at least one; all pixels at 100 give gamma 1600 and linear TO_LINEAR[100].
                for (py in y0 until y1 step 2) {
                    val row = py * width
                    for (px in x0 until x1 step 2) {
                        val v = yPlane[row + px].toInt() and 0xFF
                        sum += v; sumLin += TO_LINEAR[v]; count++
                    }
                }
                gamma[by * blockCols + bx] = sum * 16 / count   // в 12-битную гамму
                linear[by * blockCols + bx] = sumLin / count
            }
        }
    }

    companion object {
        const val BANDS = 4
        const val BLOCK = 8
        const val DEFAULT_MAX_GAIN = 8.0
        /**
         * Quarter-level bins of block differences over 0..256.
         */
        private const val DIFF_BINS = 1024
        const val GAIN_PER_FRAME = 1.0
        /**
         * Grid used to read changedCells in begin: 40×30 cells over the frame.
         */
        const val GRID_HEIGHT = 30
        const val GRID_WIDTH = 40
        private const val LEVELS = 65536
        private const val LOG_RATIO_MIN = -3.0
        private const val LOG_RATIO_STEP = 0.01
        const val MAX_CHROMA_GAIN = 1.5
        const val MAX_GLOBAL_CHANGE = 0.25
        private const val MAX_LIGHT = 1000f
        const val MAX_RELATIVE = 50.0
        private const val MAX_SCALED = 16000000
        const val MIN_CHROMA_GAIN = 0.3
        const val MIN_RELATIVE = 0.05
        const val MOTION_LUMA = 6.0
        const val MOTION_SHARE = 0.12
        const val NOISE_SIGMAS = 4.0
        private const val RATIO_BINS = 600
        private const val SMOOTH_RADIUS = 2
        const val TARGET_LUMA = 80.0
        private const val TONE_LEVELS = 4096

        /**
         * Set before the warm-up runs, so later calls return at once.
         */
        @Volatile
        private var warmed = false

        /** гамма-байт → 16-битный линейный уровень */
        private val TO_LINEAR = IntArray(256) { (65535 * srgbToLinear(it / 255.0)).roundToInt() }

        /** 16-битный линейный уровень → гамма-байт */
        private val TO_GAMMA = ByteArray(65536) {
            (255 * linearToSrgb(it / 65535.0)).roundToInt().coerceIn(0, 255).toByte()
        }

        /**
         * Linear level of gamma byte 12, the darkness floor of the ratio median.
         */
        private val RATIO_FLOOR = TO_LINEAR[12]

        /**
         * sRGB decoding, gamma 0..1 to linear 0..1.
         */
        private fun srgbToLinear(v: Double): Double =
            if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)

        /**
         * sRGB encoding, inverse of srgbToLinear.
         */
        private fun linearToSrgb(l: Double): Double =
            if (l <= 0.0031308) l * 12.92 else l.pow(1 / 2.4) * 1.055 - 0.055

        /**
         * Подбирает to ≈ multiply · from^gamma по квантилям двух гистограмм
         * (линейная регрессия в логарифмах). Возвращает (multiply, gamma).
         */
        fun fitPower(from: IntArray, to: IntArray, total: Int, unit: Double): Pair<Double, Double> {
            val xs = ArrayList<Double>()
            val ys = ArrayList<Double>()
            var fromSum = from[0]
            var toSum = to[0]
            var fromLevel = 0
            var toLevel = 0
            // 19 quantiles at 5%..95% of total; each level is the first whose cumulative count
            // exceeds the target, and both pointers only move forward.
            for (step in 1 until 20) {
                val target = total * step / 20
                while (fromSum <= target && fromLevel < from.size - 1) {
                    fromLevel++
                    fromSum += from[fromLevel]
                }
                while (toSum <= target && toLevel < to.size - 1) {
                    toLevel++
                    toSum += to[toLevel]
                }
                val x = fromLevel.toDouble()
                // Quantiles below 2·unit in either histogram are dropped before logs; with unit 16
                // that is 12-bit level 32.
                val floor = 2 * unit
                if (x >= floor) {
                    val y = toLevel.toDouble()
                    if (y >= floor) {
                        xs.add(ln(x))
                        ys.add(ln(y))
                    }
                }
            }
            // No usable quantiles gives the identity.
            if (xs.isEmpty()) return 1.0 to 1.0
            val meanX = xs.average()
            val meanY = ys.average()
            var sxy = 0.0
            var sxx = 0.0
            for (i in xs.indices) {
                sxx += (xs[i] - meanX) * (xs[i] - meanX)
                sxy += (xs[i] - meanX) * (ys[i] - meanY)
            }
            var slope = 1.0
            // Too little spread in ln x keeps slope 1, else the least-squares slope clamped to
            // 0.4..2.5; multiply puts the line through the means, so to = 2·from gives slope 1,
            // multiply 2.
            if (!(sxx / xs.size < 0.01)) slope = (sxy / sxx).coerceIn(0.4, 2.5)
            return exp(meanY - meanX * slope) to slope
        }

        /**
         * First bin where the running count reaches half of total; with total 0 that is bin 0.
         */
        private fun median(bins: IntArray, total: Int): Int {
            var acc = 0
            for (i in bins.indices) {
                acc += bins[i]
                if (acc * 2 >= total) return i
            }
            return bins.size - 1
        }

        /** Однократный прогон на маленьком кадре. */
        fun warmUp() {
            if (warmed) return
            warmed = true
            // Synthetic frame with luma 20..26 and chroma 128; one chroma array serves as both U
            // and V.
            val y = ByteArray(320 * 240) { (it % 7 + 20).toByte() }
            val chroma = ByteArray(160 * 120) { (-128).toByte() }
            val stack = NightStack(320, 240)
            stack.begin(y, chroma, chroma)
            // Identical frames pass the brightness checks, so the whole accumulation path runs.
            repeat(40) { stack.add(y, chroma, chroma) }
            repeat(3) { stack.render() }
        }
    }

}
