package com.tallevo.android.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import java.io.ByteArrayOutputStream

/**
 * Decodes a bracket set of JPEGs and drives [HdrMerge] over it.
 *
 * The inputs are decoded in horizontal strips ([BAND_ROWS] rows at a time)
 * with `BitmapRegionDecoder`, so only one band per frame is decoded at once.
 * Each merged band is written into a full-size ARGB bitmap, which is then
 * compressed to JPEG.
 */
internal object HdrImage {

    /** Rows decoded per band. */
    const val BAND_ROWS = 256

    /**
     * Merges [jpegs] into one JPEG of quality [quality].
     *
     * [relatives] and [jpegs] are parallel lists. Returns null when the images
     * differ in size, cannot be decoded or cannot be compressed.
     */
    fun merge(
        jpegs: List<ByteArray>,
        relatives: List<Double>,
        quality: Int,
        gain: Double = 1.0,
    ): ByteArray? {
        require(jpegs.size == relatives.size && jpegs.isNotEmpty())
        // A single frame at unit gain is returned as the same array without re-encoding, so
        // quality is not applied.
        if (jpegs.size == 1 && gain == 1.0) return jpegs[0]

        val sizes = jpegs.map { jpeg ->
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Only the bounds are read. An undecodable JPEG leaves outWidth and outHeight at -1,
            // which the checks below reject.
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
            bounds
        }
        val width = sizes[0].outWidth
        val height = sizes[0].outHeight
        if (width <= 0 || height <= 0) return null
        if (sizes.any { it.outWidth != width || it.outHeight != height }) return null

        val decoders = ArrayList<BitmapRegionDecoder>(jpegs.size)
        for (jpeg in jpegs) {
            val decoder =
                runCatching { BitmapRegionDecoder.newInstance(jpeg, 0, jpeg.size, false) }
                    .getOrNull() ?: run {
                        decoders.forEach { runCatching { it.recycle() } }
                        return null
                    }
            decoders += decoder
        }

        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val decodeOptions = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return try {
            var top = 0
            while (top < height) {
                // The last band takes the remaining rows. For example, height 600 gives bands of
                // 256, 256 and 88.
                val rows = minOf(BAND_ROWS, height - top)
                val region = Rect(0, top, width, top + rows)

                val frames = ArrayList<HdrMerge.Frame>(decoders.size)
                for ((i, decoder) in decoders.withIndex()) {
                    // Returning here still runs the finally block, which recycles the output and
                    // all decoders.
                    val band = decoder.decodeRegion(region, decodeOptions) ?: return null
                    val pixels = IntArray(width * rows)
                    band.getPixels(pixels, 0, width, 0, 0, width, rows)
                    // Each band is recycled as soon as its pixels are copied, so only one band
                    // bitmap is alive at a time.
                    band.recycle()
                    frames += HdrMerge.Frame(pixels, relatives[i])
                }
                val merged = IntArray(width * rows)
                HdrMerge.mergePixels(frames, merged, gain)
                out.setPixels(merged, 0, width, 0, top, width, rows)
                top += rows
            }

            // This is only an initial capacity; the stream grows as needed.
            val buffer = ByteArrayOutputStream(width * height / 4)
            if (!out.compress(Bitmap.CompressFormat.JPEG, quality, buffer)) return null
            buffer.toByteArray()
        } finally {
            out.recycle()
            decoders.forEach { runCatching { it.recycle() } }
        }
    }
}
