package com.tallevo.android.service

import android.content.Context
import android.graphics.BitmapFactory
import android.os.PowerManager

import com.tallevo.android.smart.SmartDetect
import com.tallevo.android.smart.SmartSettings
import com.tallevo.android.util.MasterLogger

import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * Scans one photo with [SmartDetect] and returns the smart fields for it.
 *
 * Best-effort: any throwable (decode, model load, OOM) is logged and
 * yields null.
 *
 * Large photos (≥3200px on the longer side) are decoded at half size.
 * Runs entirely behind a PARTIAL_WAKE_LOCK with a safety timeout.
 */
internal suspend fun inspectPhoto(context: Context, pixels: ByteArray, settings: SmartSettings, photo: PhotoPipeline.Photo): PhotoPipeline.Smart? {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TALLEVO::FaceScan")
    return try {
        wakeLock.acquire(3 * 60 * 1000L) // 3 minutes, safety timeout
        // A bounds-only decode reads the dimensions without allocating pixels. On bad data they
        // stay non-positive, so sampling stays 1 and the full decode below fails.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(pixels, 0, pixels.size, bounds)
        val options = BitmapFactory.Options().apply {
            // Example: 4000x3000 has a longer side of 4000, which is at least 3200, so it decodes
            // at 2000x1500 with a quarter of the memory.
            inSampleSize = if (maxOf(bounds.outWidth, bounds.outHeight) >= 3200) 2 else 1
        }
        val bitmap = BitmapFactory.decodeByteArray(pixels, 0, pixels.size, options)
            ?: error("undecodable jpeg")
        val recognition = try {
            SmartDetect.inspect(context, bitmap, settings)
        } finally {
            // Freed in finally so the bitmap is released whether detection returns or throws.
            bitmap.recycle()
        }
        // Wrap the detection result under "recognition" for the rich JSON.
        val richJson = JSONObject().put("recognition", recognition).toString()
        PhotoPipeline.Smart(richJson, recognition, settings.unmatched)
    } catch (t: Throwable) {
        // Cancellation must propagate rather than being logged as a scan failure.
        if (t is CancellationException) throw t
        // Rethrow fatal VM errors; OutOfMemoryError is treated as a normal failure.
        if (t is VirtualMachineError && t !is OutOfMemoryError) throw t
        MasterLogger.log(
            MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "smart", "smart_scan_failed",
            mapOf("filename" to photo.filename, "error" to "${t.javaClass.simpleName}: ${t.message}"),
        )
        null
    } finally {
        // The timeout may already have released the lock, and release() on an unheld lock throws.
        if (wakeLock.isHeld) wakeLock.release()
    }
}
