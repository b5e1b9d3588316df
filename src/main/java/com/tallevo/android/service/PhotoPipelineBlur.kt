package com.tallevo.android.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.PowerManager
import android.os.SystemClock

import com.tallevo.android.smart.Box
import com.tallevo.android.smart.FaceBlur
import com.tallevo.android.smart.PlateBlur
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.MasterLogger

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

/**
 * Applies [FaceBlur] and [PlateBlur] to a captured photo and returns a
 * freshly JPEG-encoded result at the configured quality, or null on any
 * failure (decode, encode, OOM, detector error).
 *
 * This method owns all the bitmaps it creates and recycles them itself.
 *
 * Runs entirely behind a PARTIAL_WAKE_LOCK with a safety timeout.
 */
internal suspend fun blurPhoto(context: Context, jpeg: ByteArray, heads: List<Box>, plates: List<Box>): ByteArray? {
    val start = SystemClock.elapsedRealtime()
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TALLEVO::FaceBlur")
    return try {
        wakeLock.acquire(2 * 60 * 1000L) // 2 minutes, safety timeout
        // Mutable so the blur steps can paint into the decoded bitmap, which means they may hand
        // back this same instance.
        val options = BitmapFactory.Options().apply { inMutable = true }
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
            ?: error("undecodable jpeg")
        val blurred = try {
            PlateBlur.apply(FaceBlur.apply(bitmap, heads), plates)
        } catch (t: Throwable) {
            // Only the decoded bitmap exists at this point, so it is freed before the error goes
            // on to the outer handler, which turns it into null.
            bitmap.recycle()
            throw t
        }
        val out = ByteArrayOutputStream(jpeg.size)
        // Re-encode at the configured JPEG quality.
        val encoded = blurred.compress(Bitmap.CompressFormat.JPEG, ConfigHelper.getJpegQuality(context), out)
        // The identity check stops a bitmap the blur steps returned unchanged from being recycled
        // twice.
        if (blurred !== bitmap) blurred.recycle()
        bitmap.recycle()
        // Checked after recycling so both bitmaps are freed even when encoding fails.
        check(encoded) { "jpeg encode failed" }
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.MOTION, "smart", "smart_heads_blurred",
            mapOf("heads" to heads.size.toString(), "plates" to plates.size.toString(), "ms" to (SystemClock.elapsedRealtime() - start).toString(), "bytes" to out.size().toString()),
        )
        out.toByteArray()
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        // Rethrow fatal VM errors; OutOfMemoryError is treated as a normal failure.
        if (t is VirtualMachineError && t !is OutOfMemoryError) throw t
        MasterLogger.log(
            MasterLogger.Level.ERROR, MasterLogger.Component.MOTION, "smart", "smart_blur_failed",
            mapOf("error" to "${t.javaClass.simpleName}: ${t.message}"),
        )
        null
    } finally {
        // The lock may already be gone after its timeout, and releasing an unheld lock throws.
        if (wakeLock.isHeld) wakeLock.release()
    }
}
