package com.tallevo.android.service

import android.content.Context
import android.graphics.BitmapFactory
import android.os.PowerManager
import com.tallevo.android.smart.SmartDetect
import com.tallevo.android.smart.SmartHold
import com.tallevo.android.smart.SmartSettings
import com.tallevo.android.util.MasterLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Single owner of photo handling: inline recognition of captured photos and
 * recovery of the on-disk spool.
 */
object PhotoPipeline {

    /**
     * Inline recognition for a photo, run under a WakeLock. Returns a [Smart]
     * carrying the trigger JSON to ship, or null when recognition failed.
     */
    internal suspend fun recognise(
        context: Context,
        pixels: ByteArray,
        trigger: JSONObject,
        settings: SmartSettings,
        photo: Photo,
        ageMs: Long,
        final: Boolean,
    ): Smart? = withContext(Dispatchers.Default) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TALLEVO::SmartDetect")
        try {
            // The timeout releases the lock after 60 s even if this block stalls, so the finally
            // below only releases it while it is still held.
            wl.acquire(60_000L)
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass only fills outWidth/outHeight and allocates no pixels. If the bytes do not
            // decode, both stay -1 and the frame counts as not big.
            BitmapFactory.decodeByteArray(pixels, 0, pixels.size, probe)
            // Halve very large frames on decode.
            val big = probe.outWidth.toLong() * probe.outHeight > 16_000_000L
            val opts = BitmapFactory.Options().apply { inSampleSize = if (big) 2 else 1 }
            val bitmap = BitmapFactory.decodeByteArray(pixels, 0, pixels.size, opts)
                ?: throw IllegalStateException("undecodable jpeg")
            val recog = try {
                SmartDetect.recognise(
                    context, bitmap, trigger, settings,
                    photo.index, photo.total, photo.capturedAtMs,
                )
            } finally {
                // The bitmap is freed whether or not recognition throws.
                bitmap.recycle()
            }
            // A pending recognition is held (bounded); if it does not settle,
            // the trigger goes out without it and the upload is skipped.
            val result = if (SmartHold.awaiting(recog)) {
                val eventId = trigger.optString("eventId")
                // If the held result does not settle, the trigger is sent without a "recognition"
                // field.
                SmartDetect.settleHeld(eventId, recog, ageMs, final).second
                    ?: return@withContext Smart(trigger.toString(), recog, settings.unmatched, skipUpload = true)
            } else {
                recog
            }
            trigger.put("recognition", result)
            Smart(trigger.toString(), result, settings.unmatched)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            // Other VM errors propagate. OutOfMemoryError from a large decode is logged and yields
            // null.
            if (t is VirtualMachineError && t !is OutOfMemoryError) throw t
            MasterLogger.log(
                MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "smart",
                "smart_periodic_failed",
                mapOf("filename" to photo.filename, "error" to "${t.javaClass.simpleName}: ${t.message}"),
            )
            null
        } finally {
            if (wl.isHeld) wl.release()
        }
    }

    /**
     * Crash/restart recovery: walk the spool, discard stranded `.tmp` halves,
     * orphaned trigger JSONs and entries past the 7-day window, then re-deliver
     * the remaining photos oldest first.
     */
    suspend fun resume(app: Context) {
        withContext(Dispatchers.IO) {
            // The lock serialises this walk with other spool users.
            spoolMutex.withLock {
                val dir = spoolDirectory(app)
                // A missing or unreadable directory gives null here and is treated as empty.
                val entries = dir.listFiles() ?: emptyArray()
                entries.filter { it.name.endsWith(".tmp") }.forEach { it.delete() }
                // A sidecar "x.jpg.json" is dropped when "x.jpg" is absent.
                entries.filter { it.extension == "json" && !File(dir, it.nameWithoutExtension).exists() }
                    .forEach { it.delete() }
                val pending = entries.filter { it.extension == "jpg" }.sortedBy { it.lastModified() }
                if (pending.isEmpty()) return@withLock
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.CAPTURE_ENGINE, "spool",
                    "spool_resume", mapOf("count" to pending.size),
                )
                for (jpg in pending) {
                    val ageMs = System.currentTimeMillis() - jpg.lastModified()
                    // The cutoff is seven days: 7 × 86 400 000 ms. An expired photo is removed
                    // together with its sidecar.
                    if (ageMs > 604_800_000L) {
                        MasterLogger.log(
                            MasterLogger.Level.WARN, MasterLogger.Component.CAPTURE_ENGINE, "spool",
                            "spool_entry_expired", mapOf("filename" to jpg.name),
                        )
                        jpg.delete()
                        File(dir, "${jpg.name}.json").delete()
                        continue
                    }
                    deliverSpooled(app, jpg)
                }
            }
        }
    }
}
