package com.tallevo.android.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import kotlin.math.sqrt

/**
 * Image Upscaler: Upscale bitmap từ resolution gốc lên ~24MP.
 *
 * Sử dụng Android Canvas với high-quality filtering.
 */
object ImageUpscaler {

    private const val TAG = "ImageUpscaler"
    const val TARGET_MEGAPIXELS = 24.0f

    /**
     * Upscale bitmap lên target megapixels.
     *
     * @param sourceBitmap Bitmap gốc từ camera
     * @param targetMegapixels Mục tiêu megapixels (default 24.0)
     * @param useHighQuality Sử dụng Canvas với filtering (default true)
     * @return Upscaled bitmap
     *
     * @throws OutOfMemoryError nếu bộ nhớ không đủ
     */
    fun upscale(
        sourceBitmap: Bitmap,
        targetMegapixels: Float = TARGET_MEGAPIXELS,
        useHighQuality: Boolean = true
    ): Bitmap {
        val startTime = System.currentTimeMillis()

        val sourceWidth = sourceBitmap.width
        val sourceHeight = sourceBitmap.height
        // Example: 4000x3000 gives 12.00 MP for the log.
        val sourceMegapixels = (sourceWidth * sourceHeight) / 1_000_000f

        MasterLogger.log(
            level = MasterLogger.Level.INFO,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = "upscale",
            message = "upscale_start",
            metadata = mapOf(
                "source_resolution" to "${sourceWidth}x${sourceHeight}",
                "source_mp" to String.format("%.2f", sourceMegapixels),
                "target_mp" to String.format("%.2f", targetMegapixels)
            )
        )

        // Tính target dimensions
        val (targetWidth, targetHeight) = calculateTargetDimensions(
            sourceWidth, sourceHeight, targetMegapixels
        )

        MasterLogger.log(
            level = MasterLogger.Level.INFO,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = "upscale",
            message = "target_dimensions_calculated",
            metadata = mapOf(
                "target_resolution" to "${targetWidth}x${targetHeight}",
                "scale_factor" to String.format("%.2f", targetWidth.toFloat() / sourceWidth)
            )
        )

        // Upscale using high-quality or fast method
        val upscaledBitmap = if (useHighQuality) {
            // Errors in the Canvas path fall back to the fast method, so a failure here surfaces
            // only if that fallback also fails.
            upscaleHighQuality(sourceBitmap, targetWidth, targetHeight)
        } else {
            upscaleFast(sourceBitmap, targetWidth, targetHeight)
        }

        // Elapsed time includes dimension calculation and logging, not just the scaling.
        val elapsed = System.currentTimeMillis() - startTime

        MasterLogger.log(
            level = MasterLogger.Level.INFO,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = "upscale",
            message = "upscale_complete",
            metadata = mapOf(
                "result_resolution" to "${targetWidth}x${targetHeight}",
                "result_mp" to String.format("%.2f", (targetWidth * targetHeight) / 1_000_000f),
                "elapsed_ms" to elapsed,
                "quality_mode" to if (useHighQuality) "high" else "fast"
            )
        )

        return upscaledBitmap
    }

    /**
     * Tính target dimensions từ source và target megapixels.
     * Đảm bảo aspect ratio giữ nguyên.
     */
    private fun calculateTargetDimensions(
        sourceWidth: Int,
        sourceHeight: Int,
        targetMegapixels: Float
    ): Pair<Int, Int> {
        // 24.0 MP becomes 24,000,000 pixels.
        val targetPixels = (targetMegapixels * 1_000_000).toInt()

        // Cùng một hệ số scale cho cả hai chiều:
        // scale = sqrt(targetPixels / (sourceWidth * sourceHeight))
        val scale = sqrt(targetPixels.toDouble() / (sourceWidth * sourceHeight))

        // Example: a 4000x3000 source at 24 MP gives scale sqrt(24,000,000 / 12,000,000) ≈ 1.4142,
        // so 5656x4242 after truncation, about 23.99 MP. A source above the target gets a scale
        // below 1 and is shrunk.
        val targetWidth = (sourceWidth * scale).toInt()
        val targetHeight = (sourceHeight * scale).toInt()

        // Round down to even numbers
        return Pair(
            targetWidth - (targetWidth % 2),
            targetHeight - (targetHeight % 2)
        )
    }

    /**
     * High-quality upscaling using Canvas with bilinear filtering.
     * Falls back to the fast method on OOM or error.
     */
    private fun upscaleHighQuality(
        source: Bitmap,
        targetWidth: Int,
        targetHeight: Int
    ): Bitmap {
        return try {
            MasterLogger.log(
                level = MasterLogger.Level.INFO,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "upscaleHighQuality",
                message = "upscale_method_start",
                metadata = mapOf(
                    "method" to "canvas",
                    "source" to "${source.width}x${source.height}",
                    "target" to "${targetWidth}x${targetHeight}"
                )
            )

            // Full-size ARGB_8888 buffer at 4 bytes per pixel: 5656x4242 needs about 96 MB, the
            // likeliest place for OutOfMemoryError.
            val upscaled = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)

            MasterLogger.log(
                level = MasterLogger.Level.INFO,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "upscaleHighQuality",
                message = "bitmap_created",
                metadata = mapOf(
                    "created_dimensions" to "${upscaled.width}x${upscaled.height}"
                )
            )

            val canvas = Canvas(upscaled)
            // FILTER_BITMAP_FLAG makes the stretched draw sample bilinearly instead of
            // nearest-neighbour; DITHER_FLAG is set alongside it.
            val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

            val destRect = Rect(0, 0, targetWidth, targetHeight)
            // A null source rect draws the whole bitmap, stretched to fill destRect; the aspect
            // ratio is kept only by the computed target size.
            canvas.drawBitmap(source, null, destRect, paint)

            // Add logging to track dimension changes
            val resultWidth = upscaled.width
            val resultHeight = upscaled.height
            MasterLogger.log(
                level = MasterLogger.Level.INFO,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "upscaleHighQuality",
                message = "upscale_canvas_complete",
                metadata = mapOf(
                    "actual_dimensions" to "${resultWidth}x${resultHeight}",
                    "expected" to "${targetWidth}x${targetHeight}",
                    "match" to (resultWidth == targetWidth && resultHeight == targetHeight)
                )
            )

            // This throw is caught by the Exception handler below, which falls back to the fast
            // method.
            if (resultWidth != targetWidth || resultHeight != targetHeight) {
                throw IllegalStateException(
                    "Canvas upscaling failed: expected ${targetWidth}x${targetHeight}, got ${resultWidth}x${resultHeight}"
                )
            }

            upscaled

        } catch (e: OutOfMemoryError) {
            MasterLogger.log(
                level = MasterLogger.Level.ERROR,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "upscaleHighQuality",
                message = "upscale_oom",
                metadata = mapOf(
                    "error" to "out_of_memory",
                    "fallback" to "fast_method"
                )
            )
            // OutOfMemoryError is an Error, not an Exception, so it needs its own handler. The
            // fast path still allocates a full target-size bitmap, and an OOM there reaches the
            // caller.
            System.gc()
            Thread.sleep(100)

            // Fallback to fast method on OOM
            upscaleFast(source, targetWidth, targetHeight)

        } catch (e: Exception) {
            MasterLogger.log(
                level = MasterLogger.Level.ERROR,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "upscaleHighQuality",
                message = "upscale_error",
                metadata = mapOf(
                    "error" to e.message.toString(),
                    "fallback" to "fast_method"
                )
            )
            // Fallback to fast method on error
            upscaleFast(source, targetWidth, targetHeight)
        }
    }

    /**
     * Fast upscaling using Bitmap.createBitmap() with a scale matrix.
     */
    private fun upscaleFast(
        source: Bitmap,
        targetWidth: Int,
        targetHeight: Int
    ): Bitmap {
        // Separate factors per axis stretch each side to its own even-rounded target, which can
        // differ slightly from a single uniform scale.
        val scaleX = targetWidth.toFloat() / source.width
        val scaleY = targetHeight.toFloat() / source.height

        val matrix = Matrix()
        matrix.postScale(scaleX, scaleY)

        // The final true requests bilinear filtering of the transformed bitmap.
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height, matrix, true
        )
    }

    /**
     * Ước tính memory cần để upscale.
     *
     * @return Estimated memory requirement in bytes
     */
    fun estimateMemoryRequirement(
        sourceWidth: Int,
        sourceHeight: Int,
        targetMegapixels: Float
    ): Long {
        // Uses the same dimension calculation as upscale, so the estimate matches the size
        // actually allocated.
        val (targetWidth, targetHeight) = calculateTargetDimensions(
            sourceWidth, sourceHeight, targetMegapixels
        )

        // ARGB_8888: 4 bytes per pixel
        val sourceBytes = (sourceWidth * sourceHeight * 4).toLong()
        // Example: 4000x3000 at 24 MP needs 48,000,000 + 95,971,008 = 143,971,008 bytes, roughly
        // 144 MB.
        val targetBytes = (targetWidth * targetHeight * 4).toLong()

        // Source + Target = total
        // (Không bao gồm temporary buffers trong Canvas operation)
        return sourceBytes + targetBytes
    }
}
