package com.tallevo.android.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.PowerManager
import android.os.SystemClock

import com.tallevo.android.command.impl.CaptureGrammar
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.ImageUpscaler
import com.tallevo.android.util.MasterLogger

import java.io.ByteArrayOutputStream

/**
 * Image-processing step of the capture pipeline: rotate to the
 * configured image rotation, then — only for default captures and the
 * F/X presets, and only below 22.8 megapixels — run [ImageUpscaler].
 *
 * The output is always re-encoded at [ConfigHelper.getJpegQuality].
 *
 * Runs behind a PARTIAL_WAKE_LOCK with a safety timeout. If the image
 * cannot be decoded or memory runs out, logs and returns [jpeg]
 * untouched.
 */
internal suspend fun processPhoto(context: Context, jpeg: ByteArray, sizeOption: CaptureGrammar.SizeOption): ByteArray {
    val start = SystemClock.elapsedRealtime()
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TALLEVO::ImageProcessing")
    try {
        wakeLock.acquire(3 * 60 * 1000L) // 3 minutes, safety timeout
        var bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        if (bitmap == null) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.IMAGE_PROCESSOR, "process", "image_decode_failed",
                mapOf("bytes" to jpeg.size))
            // Returning from inside the try still runs the finally block, so the wake lock is
            // released.
            return jpeg
        }
        // Measured before rotation and upscaling, so the threshold applies to the captured size.
        // Example: 4000x3000 gives 12.0 MP.
        val sourceMp = bitmap.width * bitmap.height / 1_000_000f
        val rotation = ConfigHelper.getImageRotation(context)
        // Multiples of 360, including 0 and -360, skip the copy. Other values, negative ones
        // included, are passed to postRotate as they are.
        if (rotation % 360 != 0) {
            val w = bitmap.width
            val h = bitmap.height
            // Rotate the bitmap itself to the configured rotation.
            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
            // createBitmap can return the source itself, so only a distinct source is recycled.
            if (rotated != bitmap) bitmap.recycle()
            bitmap = rotated
        }
        // Upscale only default captures and the F and X presets
        // (exact profile match).
        val upscaleEligible = when (sizeOption) {
            is CaptureGrammar.SizeOption.Preset -> sizeOption.profile in listOf("F", "X")
            is CaptureGrammar.SizeOption.Default -> true
            is CaptureGrammar.SizeOption.Exact -> false
        }
        // Example: a 12 MP default capture is upscaled toward 24 MP, while one of 22.8 MP or more
        // is left at its size.
        if (upscaleEligible && sourceMp < 22.8f) {
            val upscaled = ImageUpscaler.upscale(bitmap, 24.0f, true)
            if (upscaled != bitmap) bitmap.recycle()
            bitmap = upscaled
        }
        val out = ByteArrayOutputStream(jpeg.size)
        bitmap.compress(
            Bitmap.CompressFormat.JPEG,
            ConfigHelper.getJpegQuality(context),
            out,
        )
        // Dimensions are read before the bitmap is recycled.
        val finalWidth = bitmap.width
        val finalHeight = bitmap.height
        bitmap.recycle()
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.IMAGE_PROCESSOR,
            "process",
            "image_processing_complete",
            mapOf(
                "source_mp" to "%.2f".format(sourceMp),
                "final_resolution" to "${finalWidth}x${finalHeight}",
                "rotation" to rotation,
                "final_size_bytes" to out.size(),
                "elapsed_ms" to (SystemClock.elapsedRealtime() - start),
            ),
        )
        return out.toByteArray()
    } catch (e: OutOfMemoryError) {
        // Fall back to the original bytes when the image is too large to process.
        MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.IMAGE_PROCESSOR, "process", "image_processing_oom",
            mapOf("returning_original" to true))
        return jpeg
    } finally {
        if (wakeLock.isHeld) wakeLock.release()
    }
}
