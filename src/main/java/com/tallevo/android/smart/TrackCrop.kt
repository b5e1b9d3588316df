/*
 * Cuts a square subject window out of a camera frame into an NV21 tile and maps results back. The
 * companion sizes the window around a footprint in upright photo pixels, and plan also returns the
 * model input side. copy then turns each output row and column into a sensor-buffer byte offset
 * through the rotation and reads the planes with absolute gets. The resulting TrackCrop keeps the
 * window geometry, so toPhoto and toBitmap work on that tile. Passing an earlier tile as reuse
 * rewrites that object in place.
 */
package com.tallevo.android.smart

import android.graphics.Bitmap
import android.media.Image
import com.tallevo.android.motion.Footprint
import kotlin.math.max
import kotlin.math.min

/**
 * The square window cut from a camera frame for the model, held as an NV21 tile. Sides are snapped to even
 * numbers so the chroma blocks line up.
 */
class TrackCrop(
    var nv21: ByteArray,
    var size: Int,
    var left: Double,
    var top: Double,
    var side: Double,
    var photoWidth: Int,
    var photoHeight: Int,
) {
    /** Map a window-normalized box into full-width photo coordinates. */
    fun toPhoto(box: Box): Box = Box(
        (left + box.left * side) / photoWidth,
        (top + box.top * side) / photoHeight,
        (left + box.right * side) / photoWidth,
        (top + box.bottom * side) / photoHeight,
    )

    /** photoWidth / photoHeight of the whole photo this window was cut from. */
    val aspect: Double get() = photoWidth.toDouble() / photoHeight

    /** Decode the NV21 tile 1:1 into an ARGB bitmap. */
    fun toBitmap(): Bitmap {
        // The tile holds size*size luma bytes, then size/2 rows of interleaved V,U pairs, one pair
        // per 2×2 pixel block.
        val pixels = IntArray(size * size)
        val chromaOffset = size * size
        for (y in 0 until size) {
            // Each chroma row holds size/2 pairs (size bytes), so pixel rows 0 and 1 share the
            // first chroma row.
            val co = chromaOffset + (y / 2) * (size / 2) * 2
            for (x in 0 until size) {
                val yi = y * size + x
                val luma = nv21[yi].toInt() and 0xFF
                // Both pixels of a horizontal pair use the same bytes: V at ci, U at ci + 1, the
                // order copy writes them.
                val ci = co + (x / 2) * 2
                val v = (nv21[ci].toInt() and 0xFF) - 128
                val u = (nv21[ci + 1].toInt() and 0xFF) - 128
                // The coefficients are scaled by 65536 and shifted back. For example, v = 100
                // gives 9188100 shr 16 = 140 added to red.
                val r = luma + ((91881 * v) shr 16)
                val g = luma - ((22554 * u + 46802 * v) shr 16)
                val bl = luma + ((116130 * u) shr 16)
                // Channels can leave 0..255 after the chroma is added (luma 200 plus 140 red), so
                // each one is clamped before packing.
                fun c(n: Int) = n.coerceIn(0, 255)
                pixels[yi] = (0xFF shl 24) or (c(r) shl 16) or (c(g) shl 8) or c(bl)
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    companion object {
        /** How many times the footprint's long side the subject window spans. */
        const val WINDOW_FACTOR = 2.0

        /**
         * The window as `[left, top, side]` in full-width photo pixels — square, at least 0.3 of the width and
         * limited by the SHORT side.
         */
        fun window(footprint: Footprint, width: Int, height: Int): DoubleArray {
            // Both pairs are used as fractions of the photo, since they are scaled by width and
            // height below.
            val (ux, uy) = footprint.fraction(footprint.cx, footprint.cy)
            val (uw, uh) = footprint.fraction(footprint.width, footprint.height)
            // Example: on a 1920×1080 photo, a long side of 200 px becomes 400, is raised to 576
            // (0.3 of the width) and stays under the 1080 cap. The cap is applied last, so it wins
            // over the floor.
            val side = (max(uw * width, uh * height) * WINDOW_FACTOR)
                .coerceAtLeast(width * 0.3)
                .coerceAtMost(min(width, height).toDouble())
            // The window is centred, then clamped inside the photo. With the centre at 0.9 of
            // 1920, left = 1728 − 288 = 1440, which is clamped to 1344.
            return doubleArrayOf(
                (ux * width - side / 2).coerceIn(0.0, width - side),
                (uy * height - side / 2).coerceIn(0.0, height - side),
                side,
            )
        }

        /**
         * Photo-space → sensor-buffer fraction. The footprint and the window live in photo space, but the
         * planes are sensor-oriented — the inverse of the rotation that makes them upright.
         */
        fun sensor(u: Double, v: Double, rotation: Int): Pair<Double, Double> = when (rotation) {
            // Example: rotation 90 maps (0.2, 0.7) to (0.7, 0.8).
            90 -> v to (1 - u)
            180 -> (1 - u) to (1 - v)
            270 -> (1 - v) to u
            else -> u to v
        }

        /**
         * The planned window as `[left, top, side, input]` in full-width photo pixels, or null when
         * [AnalysisPlan] finds no plan.
         */
        fun plan(
            footprint: Footprint,
            width: Int,
            height: Int,
            depth: SceneDepth?,
            classScale: Double,
            resolution: String,
            available: List<Int>,
            night: Boolean,
        ): DoubleArray? {
            val (cx, _) = footprint.fraction(footprint.cx, footprint.cy)
            // Only the fraction of the footprint's bottom edge is kept, as the feet position
            // passed to depth.
            val (_, expectedFeet) = footprint.fraction(0.0, footprint.bottom)
            val (uw, uh) = footprint.fraction(footprint.width, footprint.height)
            val bandSide = maxOf(uw * width, uh * height)

            // This is null when depth is absent or has no estimate. Otherwise the height fraction
            // becomes pixels, scaled by classScale.
            val expectedHeight = depth?.expected(cx, expectedFeet)?.let { it.height * height * classScale }
            // The arguments mirror window: twice the band side as the wanted size, 0.3 of the
            // width as the floor and the short side as the ceiling.
            val plan = AnalysisPlan.plan(
                bandSide * 2.0,
                width * 0.3,
                min(width, height).toDouble(),
                expectedHeight,
                resolution,
                available,
                night,
            ) ?: return null
            // Keep the planned side within what the frame can hold.
            val side = plan.side.coerceAtMost(min(width, height).toDouble())
            // The centring and clamping are the same as in window, and the capped side keeps both
            // ranges valid.
            val (ux, uy) = footprint.fraction(footprint.cx, footprint.cy)
            val left = (ux * width - side / 2).coerceIn(0.0, width - side)
            val top = (uy * height - side / 2).coerceIn(0.0, height - side)
            return doubleArrayOf(left, top, side, plan.input.toDouble())
        }

        /**
         * Cuts the planned window out of [image] as an NV21 tile, reusing [reuse]'s buffer when it is large
         * enough; null when no plan fits.
         */
        fun copy(
            image: Image,
            footprint: Footprint,
            rotation: Int,
            resolution: String,
            available: List<Int>,
            reuse: TrackCrop?,
            depth: SceneDepth? = null,
            classScale: Double = 1.0,
            night: Boolean = false,
        ): TrackCrop? {
            val width = image.width
            val height = image.height
            // The plan runs in upright photo space, so for 90 and 270 the sensor's width and
            // height swap.
            val rotatedWidth = if (rotation % 180 == 0) width else height
            val rotatedHeight = if (rotation % 180 == 0) height else width

            val plan = plan(footprint, rotatedWidth, rotatedHeight, depth, classScale, resolution, available, night)
                ?: return null
            val left = plan[0]
            val top = plan[1]
            val side = plan[2]
            // even side so the 2×2 chroma blocks line up with the crop origin
            val input = plan[3].toInt()
            // An odd input drops by one: 225 gives 224, ySize 50176 and total 75264 bytes.
            val n = input - input % 2
            val ySize = n * n
            val total = ySize * 3 / 2
            // A reused buffer may be longer than total, and toBitmap reads only by size. The
            // reused object is returned, so its old geometry is overwritten.
            val tile = if (reuse != null && reuse.nv21.size >= total) {
                reuse.also {
                    it.size = n
                    it.left = left
                    it.top = top
                    it.side = side
                    it.photoWidth = rotatedWidth
                    it.photoHeight = rotatedHeight
                }
            } else {
                TrackCrop(ByteArray(total), n, left, top, side, rotatedWidth, rotatedHeight)
            }
            val nv21 = tile.nv21

            val yPlane = image.planes[0]
            val chromaPlane = image.planes[1]
            val crCbPlane = image.planes[2]

            // Read the crop straight out of the planes: for each output row and column work backwards through
            // the rotation to the sensor buffer.
            fun offsets(
                count: Int,
                step: Int,
                divisor: Int,
                rowStride: Int,
                pixelStride: Int,
            ): Pair<IntArray, IntArray> {
                val rowOffsets = IntArray(count)
                val pixelOffsets = IntArray(count)
                // For 90 and 270, an output row walks a sensor column and an output column walks a
                // sensor row, so each array multiplies the other stride.
                val swapsAxes = rotation % 180 != 0

                // px and py compute the same thing: fraction to index, clamped into the plane,
                // then divided for subsampled chroma. For example, 0.5 of 1920 is 960, or 480 with
                // divisor 2.
                fun px(extent: Int, fraction: Double): Int =
                    ((fraction * extent).toInt().coerceIn(0, extent - 1) / divisor)

                fun py(extent: Int, fraction: Double): Int =
                    ((fraction * extent).toInt().coerceIn(0, extent - 1) / divisor)

                for (i in 0 until count) {
                    // This is the sample centre in photo pixels, and the square window lets one
                    // offset serve x and y. With side 448 and n 224, luma samples fall at 1 and 3,
                    // and chroma (step 2) falls at 2, the centre of that block.
                    val offset = (i * step + step / 2.0) * (side / n)
                    val fx = (left + offset) / rotatedWidth
                    val fy = (top + offset) / rotatedHeight
                    val ux = when (rotation) {
                        0 -> fx
                        180 -> 1 - fx
                        else -> 0.0
                    }
                    val uy = when (rotation) {
                        0 -> fy
                        180 -> 1 - fy
                        else -> 0.0
                    }
                    // This is the same inverse as sensor(): for 90, the sensor x comes from fy and
                    // the sensor y from 1 − fx.
                    val sx = when (rotation) {
                        90 -> fy
                        270 -> 1 - fy
                        else -> 0.0
                    }
                    val sy = when (rotation) {
                        90 -> 1 - fx
                        270 -> fx
                        else -> 0.0
                    }
                    // When axes swap, rowOffsets holds column offsets. Only the sum of a row entry
                    // and a column entry must land on the right byte.
                    if (swapsAxes) {
                        rowOffsets[i] = px(width, sx) * pixelStride
                        pixelOffsets[i] = py(height, sy) * rowStride
                    } else {
                        rowOffsets[i] = py(height, uy) * rowStride
                        pixelOffsets[i] = px(width, ux) * pixelStride
                    }
                }
                return rowOffsets to pixelOffsets
            }

            run {
                val rowBuffer = yPlane.buffer
                val offsets = offsets(
                    count = n,
                    step = 1,
                    divisor = 1,
                    rowStride = yPlane.rowStride,
                    pixelStride = yPlane.pixelStride,
                )
                val rows = offsets.first
                val columns = offsets.second
                var out = 0
                for (y in 0 until n) {
                    val row = rows[y]
                    for (x in 0 until n) {
                        // Absolute get(index) leaves the buffer's position unchanged.
                        nv21[out++] = rowBuffer.get(row + columns[x])
                    }
                }
            }
            val chromaBuffer = chromaPlane.buffer
            val crCbBuffer = crCbPlane.buffer
            // Chroma is half resolution: n/2 rows of n/2 pairs, written after the ySize luma
            // bytes.
            val chromaSize = n / 2
            val chromaOffset = ySize
            run {
                val offsets = offsets(
                    count = chromaSize,
                    step = 2,
                    divisor = 2,
                    rowStride = chromaPlane.rowStride,
                    pixelStride = chromaPlane.pixelStride,
                )
                val rows = offsets.first
                val columns = offsets.second
                val crRows = IntArray(chromaSize)
                val crColumns = IntArray(chromaSize)
                // planes[2] gets its own offsets because its strides are read separately from
                // planes[1].
                val crOffsets = offsets(
                    count = chromaSize,
                    step = 2,
                    divisor = 2,
                    rowStride = crCbPlane.rowStride,
                    pixelStride = crCbPlane.pixelStride,
                )
                System.arraycopy(crOffsets.first, 0, crRows, 0, chromaSize)
                System.arraycopy(crOffsets.second, 0, crColumns, 0, chromaSize)
                var out = chromaOffset
                for (y in 0 until chromaSize) {
                    val cbRow = rows[y]
                    val crRow = crRows[y]
                    for (x in 0 until chromaSize) {
                        // The planes[2] byte goes first, then planes[1], matching the V-then-U
                        // order toBitmap decodes.
                        nv21[out++] = crCbBuffer.get(crRow + crColumns[x])
                        nv21[out++] = chromaBuffer.get(cbRow + columns[x])
                    }
                }
            }
            return tile
        }
    }
}
