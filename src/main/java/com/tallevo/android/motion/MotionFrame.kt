/*
 * Builds and holds downsampled luma frames for motion analysis. ofLuma averages a strided luma
 * buffer into the fine grid and reuses those sums for the coarse grid. median merges a three-frame
 * burst cell by cell, and difference produces an absolute-difference frame. Both planes are copied
 * on the way in and out, so a frame cannot change after construction.
 */
package com.tallevo.android.motion

import java.io.InputStream
import java.io.OutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Reduced luma frame used for temporal differencing: a 40 by 30 coarse plane
 * and an optional 80 by 60 fine plane that splits each coarse cell into four
 * subcells.
 */
class MotionFrame(pixels: ByteArray, fine: ByteArray? = null) {
    /**
     * Copied so that later writes to the caller's array do not reach the frame; any size other
     * than 1200 bytes throws IllegalArgumentException.
     */
    private val data = pixels.copyOf().also { require(it.size == PIXELS) }
    private val fineData = fine?.copyOf()?.also { require(it.size == FINE_PIXELS) }
    val hasFine: Boolean get() = fineData != null

    operator fun get(index: Int) = data[index].toInt() and 0xff
    /**
     * Bit 0 of quarter picks the right subcolumn and bit 1 the lower subrow: cell 41 (x 1, y 1)
     * with quarter 3 reads fine index 3 * 80 + 3 = 243. Throws IllegalStateException without a
     * fine plane.
     */
    fun fine(index: Int, quarter: Int): Int {
        val subColumn = index % WIDTH * 2 + (quarter and 1)
        val subRow = index / WIDTH * 2 + (quarter shr 1)
        return checkNotNull(fineData)[subRow * FINE_WIDTH + subColumn].toInt() and 0xff
    }
    fun bytes() = data.copyOf()
    fun mean() = data.sumOf { (it.toInt() and 0xff).toLong() }.toDouble() / data.size
    fun fineBytes() = fineData?.copyOf()
    fun ascii(): String = (0 until HEIGHT).joinToString("\n") { y ->
        (0 until WIDTH).joinToString("") { x ->
            ASCII[get(y * WIDTH + x) / 16].toString()
        }
    }

    /**
     * Other is scaled by gain and clamped before the distance is taken: other 200, gain 1.5, this
     * 100 gives 255 - 100 = 155. The result has no fine plane.
     */
    fun difference(other: MotionFrame, gain: Double = 1.0) =
        MotionFrame(ByteArray(PIXELS) { abs((other[it] * gain).coerceIn(0.0, 255.0) - this[it]).toInt().toByte() })

    fun writePgm(output: OutputStream) {
        output.write("P5\n$WIDTH $HEIGHT\n255\n".toByteArray(Charsets.US_ASCII)); output.write(data)
    }

    companion object {
        const val WIDTH = 40
        const val HEIGHT = 30
        const val PIXELS = WIDTH * HEIGHT
        const val FINE_WIDTH = WIDTH * 2
        const val FINE_HEIGHT = HEIGHT * 2
        const val FINE_PIXELS = FINE_WIDTH * FINE_HEIGHT
        const val ASCII = " .,:;irsXA253hMH@"

        /**
         * Fine cell fx spans columns fx * width / 80 up to (fx + 1) * width / 80, so with width
         * 100 the first four cells are 1, 1, 1 and 2 pixels wide. The size check keeps every cell
         * at least one pixel wide, so the divisions never hit zero.
         */
        fun ofLuma(luma: ByteArray, start: Int, width: Int, height: Int, rowStride: Int, pixelStride: Int): MotionFrame {
            require(width >= FINE_WIDTH && height >= FINE_HEIGHT) { "Analysis image smaller than the fine grid" }
            val fineSums = IntArray(FINE_PIXELS)
            for (fineCell in fineSums.indices) {
                val fx = fineCell % FINE_WIDTH; val fy = fineCell / FINE_WIDTH
                val startX = fx * width / FINE_WIDTH; val endX = (fx + 1) * width / FINE_WIDTH
                val startY = fy * height / FINE_HEIGHT; val endY = (fy + 1) * height / FINE_HEIGHT
                var sum = 0
                for (y in startY until endY) {
                    var offset = start + y * rowStride + startX * pixelStride
                    for (x in startX until endX) { sum += luma[offset].toInt() and 0xff; offset += pixelStride }
                }
                fineSums[fineCell] = sum
            }
            val fine = ByteArray(FINE_PIXELS) { fineCell ->
                val fx = fineCell % FINE_WIDTH
                val cellWidth = (fx + 1) * width / FINE_WIDTH - fx * width / FINE_WIDTH
                val fy = fineCell / FINE_WIDTH
                val cellHeight = (fy + 1) * height / FINE_HEIGHT - fy * height / FINE_HEIGHT
                (fineSums[fineCell] / (cellWidth * cellHeight)).toByte()
            }
            val coarse = ByteArray(PIXELS) { cell ->
                val x = cell % WIDTH; val y = cell / WIDTH
                val cellWidth = (x + 1) * width / WIDTH - x * width / WIDTH
                val cellHeight = (y + 1) * height / HEIGHT - y * height / HEIGHT
                // Coarse cell x starts at x * width / 40, which equals the start of fine cell 2x.
                // Its four fine sums therefore cover exactly its pixels, and dividing by its area
                // gives the true mean.
                val fineOffset = y * 2 * FINE_WIDTH + x * 2
                val sum = fineSums[fineOffset] + fineSums[fineOffset + 1] + fineSums[fineOffset + FINE_WIDTH] + fineSums[fineOffset + FINE_WIDTH + 1]
                (sum / (cellWidth * cellHeight)).toByte()
            }
            return MotionFrame(coarse, fine)
        }

        /**
         * At rotation 0 the grid splits into 4 by 3 zones of 10 by 10 cells, numbered row * 4 +
         * column: index 215 (x 15, y 5) is zone 1. At 90 and 270 the upright grid is 30 by 40 and
         * is split proportionally: index 0 at 90 gives 29 * 4 / 30 = 3.
         */
        fun zone(index: Int, rotation: Int = 0): Int {
            val x = index % WIDTH
            val y = index / WIDTH
            return when (rotation) {
                0 -> (y / 10) * 4 + x / 10
                90 -> (x * 3 / WIDTH) * 4 + ((HEIGHT - 1 - y) * 4 / HEIGHT)
                180 -> ((HEIGHT - 1 - y) / 10) * 4 + (WIDTH - 1 - x) / 10
                270 -> ((WIDTH - 1 - x) * 3 / WIDTH) * 4 + (y * 4 / HEIGHT)
                else -> error("Rotation must be 0, 90, 180 or 270")
            }
        }

        fun median(burst: List<MotionFrame>): MotionFrame {
            require(burst.size == 3) { "Exactly three burst frames are required" }
            // Sum minus min minus max leaves the middle value: 10, 200 and 50 give 50.
            fun median(a: Int, b: Int, c: Int) = (a + b + c - min(a, min(b, c)) - max(a, max(b, c))).toByte()
            // Each fine index maps back to a coarse cell and quarter, inverting fine(): index 243
            // (row 3, column 3) becomes cell 41, quarter 3. A fine plane is kept only when all
            // three frames have one.
            val fine = if (burst.all { it.hasFine }) ByteArray(FINE_PIXELS) { median(burst[0].fine(it / FINE_WIDTH / 2 * WIDTH + it % FINE_WIDTH / 2, ((it / FINE_WIDTH and 1) shl 1) or (it % FINE_WIDTH and 1)), burst[1].fine(it / FINE_WIDTH / 2 * WIDTH + it % FINE_WIDTH / 2, ((it / FINE_WIDTH and 1) shl 1) or (it % FINE_WIDTH and 1)), burst[2].fine(it / FINE_WIDTH / 2 * WIDTH + it % FINE_WIDTH / 2, ((it / FINE_WIDTH and 1) shl 1) or (it % FINE_WIDTH and 1))) } else null
            return MotionFrame(ByteArray(PIXELS) { median(burst[0][it], burst[1][it], burst[2][it]) }, fine)
        }

        fun readPgm(input: InputStream): MotionFrame {
            fun token(): String {
                var value = input.read()
                // Skip whitespace and '#' comment lines before the token
                while (true) {
                    while (value in 0..32) value = input.read()
                    if (value != '#'.code) break
                    while (value >= 0 && value != '\n'.code) value = input.read()
                }
                val result = StringBuilder()
                while (value > 32) { result.append(value.toChar()); value = input.read() }
                // The delimiter after each token is consumed, so the single whitespace after 255
                // is dropped and the raster starts at the next byte.
                require(value >= 0) { "Truncated PGM header" }
                return result.toString()
            }
            require(token() == "P5" && token() == WIDTH.toString() && token() == HEIGHT.toString() && token() == "255")
            val pixels = input.readBytes()
            require(pixels.size == PIXELS) { "Invalid PGM raster size" }
            return MotionFrame(pixels)
        }
    }
}
