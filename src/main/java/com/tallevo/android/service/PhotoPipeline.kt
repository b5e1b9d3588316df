package com.tallevo.android.service

import android.content.Context
import android.os.SystemClock
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.PowerManager
import com.tallevo.android.smart.SmartHold
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.ImageUpscaler
import java.io.ByteArrayOutputStream
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.CaptureGrammar
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.smart.Box
import com.tallevo.android.smart.FaceBlur
import com.tallevo.android.smart.PlateBlur
import com.tallevo.android.smart.SmartDetect
import com.tallevo.android.smart.SmartSettings
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.util.BatteryInfoProvider
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.ExifMetadata
import com.tallevo.android.util.ExifWriter
import com.tallevo.android.util.IdUtils
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerUrlBuilder
import com.tallevo.android.util.UploadEnqueuer
import com.tallevo.android.util.VersionManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The photo capture pipeline, one photo at a time.
 *
 * A frame reaches this object from the camera and leaves as one of the three
 * outcomes its post-action declares: saved to the local gallery, dropped, or
 * sent to the server.
 */
object PhotoPipeline {

    private const val TAG = "PhotoPipeline"

    /**
     * One captured JPEG and how to deliver it. `index`/`total` place it in a
     * burst (1/1 for a single shot).
     */
    class Photo(
        val jpeg: ByteArray,
        val filename: String,
        val capturedAtMs: Long,
        val post: CaptureGrammar.PostAction,
        val size: CaptureGrammar.SizeOption,
        val cameraId: String?,
        val cameraType: String,
        val source: CommandSource,
        val commandDetails: String?,
        /**
         * The detection event behind the photo, as JSON, stamped into the EXIF
         * block (see [ExifMetadata.trigger]).
         */
        val trigger: String?,
        val index: Int = 1,
        val total: Int = 1,
        /**
         * What the sensor did, stamped into the EXIF block (see
         * [ExifMetadata.exposure]). May be null.
         */
        val exposure: ExifMetadata.Exposure? = null,
    )

    /** The outcome of one photo: its fate plus a one-line reason worth logging. */
    data class Outcome(
        val delivered: Boolean,
        val filename: String,
        val error: String? = null,
        /**
         * The recognition to carry forward when this photo was held instead of
         * delivered, handed back to the next attempt.
         */
        val held: JSONObject? = null,
    )

    /**
     * What recognition yields for one photo: the trigger JSON for the EXIF
     * block, the recognition, the unmatched policy, and whether the photo is
     * held for a later attempt.
     */
    private class Smart(
        val trigger: String,
        val recognition: JSONObject,
        val unmatched: String,
        val held: Boolean = false,
    )

    /**
     * Deliver every spooled file arriving on [files] under the spool lock, and
     * report each outcome to [onOutcome]. Returns when the channel has been
     * drained and the held photos have been retried.
     */
    suspend fun consume(context: Context, files: ReceiveChannel<File>, onOutcome: (Outcome) -> Unit) =
            spoolMutex.withLock {
                // Held photos are set aside until every other file has been
                // delivered.
                val held = ArrayList<Pair<File, JSONObject>>()
                for (file in files) {
                    val outcome = deliverSpooled(context, file)
                    val carry = outcome.held
                    // A held photo's outcome is not reported yet. The file and its recognition
                    // wait for the closing pass that runs after the channel is drained.
                    if (carry != null) held += file to carry else onOutcome(outcome)
                }
                /**
                 * Each held file gets exactly one closing attempt, with its carried recognition,
                 * and that outcome is reported whatever it is. If it is still not delivered, its
                 * spool files stay for a later resume.
                 */
                for ((file, carry) in held) {
                    // Closing attempts: nothing follows these.
                    onOutcome(deliverSpooled(context, file, carry, closing = true))
                }
            }

    /** Directory holding one-shot captures that have not been delivered yet. */
    fun spoolDirectory(context: Context): File =
            File(context.filesDir, SPOOL_DIR).apply { mkdirs() }

    /**
     * Spool one photo so it can be delivered asynchronously. The JPEG and its
     * processing parameters are persisted together, written through temp files
     * and renamed into place.
     *
     * Returns the spooled image file; [consume] delivers it from there.
     */
    fun spool(context: Context, photo: Photo): File {
        val dir = spoolDirectory(context)
        val manifest = File(dir, "${photo.filename}.json")
        val manifestTmp = File(dir, "${photo.filename}.json.tmp")
        manifestTmp.writeText(manifestOf(photo).toString())
        // The manifest is renamed into place before the image. An image file is therefore never
        // visible without its manifest, and resume lists only image files.
        check(manifestTmp.renameTo(manifest)) { "cannot rename spool manifest" }

        val image = File(dir, photo.filename)
        val imageTmp = File(dir, "${photo.filename}.tmp")
        imageTmp.writeBytes(photo.jpeg)
        // The image is renamed last, so a crash between the two steps leaves only a manifest.
        // Resume skips manifests, so that entry is never delivered.
        check(imageTmp.renameTo(image)) { "cannot rename spool jpeg" }

        // Spooling counts as delivery progress for the heartbeat.
        CaptureHeartbeat.beat("spooled")
        return image
    }

    /** Re-delivers anything left in the spool. */
    private val resumeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Crash/restart recovery: walk the spool, discard stranded `.tmp` halves,
     * orphaned trigger JSONs and entries past the 7-day window, then re-deliver
     * the remaining photos oldest first.
     */
    fun resume(context: Context) {
        // The application context is captured because the launched work can outlive the caller.
        val appContext = context.applicationContext
        resumeScope.launch {
            val now = System.currentTimeMillis()
            // The lock serialises this walk with other spool users.
            spoolMutex.withLock {
                val dir = spoolDirectory(appContext)
                // A missing or unreadable directory gives null here and is treated as empty.
                val entries = dir.listFiles() ?: emptyArray()
                entries.filter { it.name.endsWith(".tmp") }.forEach { it.delete() }
                // A sidecar "x.jpg.json" is dropped when "x.jpg" is absent.
                entries.filter { it.extension == "json" && !File(dir, it.nameWithoutExtension).exists() }
                    .forEach { it.delete() }
            }
            // listFiles returns null when the directory cannot be listed. That case becomes an
            // empty list.
            val entries =
                    spoolDirectory(appContext).listFiles()
                            ?.filter { !it.name.endsWith(".json") && !it.name.endsWith(".tmp") }
                            ?.sortedBy { it.name }
                            .orEmpty()
            // The channel is unlimited, so trySend never fails, and files are queued in filename
            // order.
            val files = Channel<File>(Channel.UNLIMITED)
            for (entry in entries) {
                // The age comes from the file's modification time. The limit is 7 × 24 × 60 × 60 ×
                // 1000 = 604,800,000 ms.
                if (now - entry.lastModified() > SPOOL_MAX_AGE_MS) {
                    entry.delete()
                    // The manifest of an expired image is removed along with it.
                    File(entry.parentFile, "${entry.name}.json").delete()
                } else {
                    files.trySend(entry)
                }
            }
            // The channel is closed before consuming begins, so the loop in consume ends once the
            // queued files are drained.
            files.close()
            consume(appContext, files) {}
        }
    }

    /**
     * Deliver one spooled file; the image and its manifest are removed only if
     * the photo was actually delivered.
     */
    suspend fun deliverSpooled(
            context: Context,
            image: File,
            held: JSONObject? = null,
            closing: Boolean = false,
    ): Outcome {
        val manifest = File(image.parentFile, "${image.name}.json")
        val photo =
                try {
                    photoOf(JSONObject(manifest.readText()), image.readBytes())
                } catch (e: Exception) {
                    // An unreadable entry is reported and discarded.
                    MasterLogger.log(MasterLogger.Level.ERROR,
                            MasterLogger.Component.CAPTURE_ENGINE, "spool",
                            "spool_entry_unreadable",
                            mapOf("filename" to image.name, "error" to e.message.toString()))
                    // An unreadable entry is removed even though its outcome is not delivered, so
                    // it is never retried.
                    image.delete()
                    manifest.delete()
                    return Outcome(false, image.name, "unreadable spool entry: ${e.message}")
                }

        val outcome = deliver(context, photo, held, closing)
        // A failed delivery leaves both files in place, so a later resume retries them.
        if (outcome.delivered) {
            image.delete()
            manifest.delete()
        }
        return outcome
    }

    /**
     * Deliver one photo. A photo that fails is reported in the outcome rather
     * than thrown; only cancellation propagates.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod", "ComplexCondition")
    suspend fun deliver(
            context: Context,
            photo: Photo,
            held: JSONObject? = null,
            closing: Boolean = false,
    ): Outcome {
        // The monotonic clock is used so the elapsed time is unaffected by wall-clock changes.
        val t0 = SystemClock.elapsedRealtime()
        try {
            val processed = process(context, photo.jpeg, photo.size)

            // Smart detect runs between processing and delivery: recognition for
            // triggered motion photos, otherwise a whole-photo inspection when
            // enabled.
            val settings = SmartDetect.settings(context)
            val recognised = photo.source == CommandSource.MOTION && settings.analyses && photo.trigger != null
            val smart =
                when {
                    // If recognise returns null because the trigger does not parse, the
                    // whole-photo inspection is not tried as a fallback. The photo goes on with no
                    // smart result.
                    recognised -> recognise(context, photo, processed, settings, held, closing)
                    settings.scansWhole -> inspect(context, photo, processed, settings)
                    else -> null
                }

            // A held photo is not delivered yet: its recognition is handed back
            // so a later attempt can settle it.
            if (smart?.held == true) {
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.MOTION, "smart",
                        "smart_photo_held", mapOf("filename" to photo.filename,
                                "photo" to "${photo.index}/${photo.total}"))
                // A held photo returns before blurring, storage and the heartbeat. Its outcome is
                // not delivered, so its spool files are kept.
                return Outcome(false, photo.filename, held = smart.recognition)
            }

            // Blurring needs an analysed recognition; when it is missing or the
            // blur fails, the unblurred photo is kept instead of its post action.
            var blurred = processed
            var blurFailed = false
            if (settings.blurs) {
                val recognition = smart?.recognition
                // This also catches the case where no recognition ran (smart is null) while
                // blurring is enabled. If the recognition is analysed but holds no faces or
                // plates, nothing is painted and the photo is not treated as a failure.
                if (!FaceBlur.analysed(recognition)) {
                    blurFailed = true
                } else {
                    val heads = if (settings.blurFaces) FaceBlur.heads(recognition) else emptyList()
                    val plates = if (settings.blurPlates) PlateBlur.plates(recognition) else emptyList()
                    if (heads.isNotEmpty() || plates.isNotEmpty()) {
                        val result = blur(context, processed, heads, plates)
                        if (result != null) blurred = result else blurFailed = true
                    }
                }
            }
            val effectivePost =
                when {
                    // A failed or impossible blur forces Keep over every other post action,
                    // including a smart delete, so an unblurred photo is only saved locally.
                    blurFailed -> CaptureGrammar.PostAction.Keep
                    smart != null -> smartPost(smart.recognition, photo.post, smart.unmatched)
                    else -> photo.post
                }
            if (blurFailed) {
                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.MOTION,
                        "smart", "smart_blur_withheld",
                        mapOf("filename" to photo.filename, "source" to photo.source.name,
                                "analysed" to FaceBlur.analysed(smart?.recognition).toString()))
                // A withheld blur is counted only when the forced Keep differs from the requested
                // action, that is, when the request was Send or Pending.
                if (effectivePost != photo.post) Bx5DailyAggregator.recordBlurWithheld()
            } else if (recognised && smart != null) {
                // Smart statistics are recorded only on the recognition path, not for whole-photo
                // inspection.
                if (effectivePost != photo.post) {
                    Bx5DailyAggregator.recordSmartWithheld()
                } else {
                    Bx5DailyAggregator.recordSmartTransmitted()
                }
            }
            // A null post action means the photo is deleted. The outcome still counts as
            // delivered, so deliverSpooled removes the spool files and no EXIF or storage step
            // runs.
            if (effectivePost == null) {
                val reason =
                        smart?.recognition?.optString("reason").orEmpty()
                MasterLogger.log(
                        MasterLogger.Level.INFO,
                        MasterLogger.Component.MOTION,
                        "smart",
                        "smart_photo_deleted",
                        mapOf("filename" to photo.filename, "reason" to reason),
                )
                // A deleted photo still counts as delivery progress.
                CaptureHeartbeat.beat("delivered")
                return Outcome(true, photo.filename)
            }

            val finalJpeg =
                    ExifWriter.embedMetadata(
                            blurred,
                            ExifMetadata(
                                    captureTimestamp = photo.capturedAtMs,
                                    deviceId = IdUtils.getDeviceId(context),
                                    cameraType = photo.cameraType,
                                    cameraId = photo.cameraId,
                                    appVersion = VersionManager.getInstance().getDisplayVersion(context),
                                    commandSource = photo.source.name,
                                    commandDetails = photo.commandDetails,
                                    trigger = smart?.trigger ?: photo.trigger,
                                    exposure = photo.exposure,
                            ),
                            context,
                    )

            // effectivePost is non-null here because the null case returned above.
            when (val post = effectivePost) {
                is CaptureGrammar.PostAction.Send -> {
                    val timestamp =
                            SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                                    .format(Date(photo.capturedAtMs))
                    val battery =
                            runCatching { BatteryInfoProvider.getBatteryInfo(context).level }
                                    .getOrDefault(99)
                    UploadEnqueuer.enqueueUpload(
                            context,
                            finalJpeg,
                            photo.filename,
                            ServerUrlBuilder.buildPhotoUploadQueryParams(
                                    context,
                                    timestamp,
                                    battery,
                                    99,
                            ),
                    )
                }
                is CaptureGrammar.PostAction.Keep,
                is CaptureGrammar.PostAction.Pending -> {
                    val pending = post is CaptureGrammar.PostAction.Pending
                    val result =
                            ImageRepository.getInstance(context)
                                    .saveImage(
                                            finalJpeg,
                                            photo.filename,
                                            if (pending) ImageRepository.Companion.StorageType.PENDING
                                            else ImageRepository.Companion.StorageType.KEEP,
                                            photo.capturedAtMs,
                                    )
                    if (!result.success) {
                        MasterLogger.log(
                                MasterLogger.Level.ERROR,
                                MasterLogger.Component.CAPTURE_ENGINE,
                                "deliver",
                                "photo_storage_failed",
                                mapOf(
                                        "filename" to photo.filename,
                                        "storage" to if (pending) "pending" else "keep",
                                        "error" to result.error.toString(),
                                ),
                        )
                        // A storage failure returns a non-delivered outcome before the heartbeat
                        // and statistics, so the spooled copy is kept.
                        return Outcome(false, photo.filename, result.error)
                    }
                    if (pending) Bx5DailyAggregator.recordPendingStored()
                }
            }

            // A photo with no camera id is counted under "0".
            Bx5DailyAggregator.recordFileGenerated(photo.cameraId ?: "0")
            // Marking the last capture swallows its own errors, so a failure here does not undo a
            // delivered outcome.
            markLastCapture(context, photo.source)
            CaptureHeartbeat.beat("delivered")
            MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.CAPTURE_ENGINE,
                    "deliver",
                    "photo_delivered",
                    mapOf(
                            "photo" to "${photo.index}/${photo.total}",
                            "filename" to photo.filename,
                            "post" to postName(effectivePost),
                            "bytes" to finalJpeg.size,
                            "elapsed_ms" to (SystemClock.elapsedRealtime() - t0),
                    ),
            )
            return Outcome(true, photo.filename)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not report it as a failed
            // photo. kotlinx's CancellationException is this same JVM type.
            throw e
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "deliver photo", e)
            return Outcome(false, photo.filename, e.message)
        }
    }

    // --- Run off the caller's thread ---

    /**
     * Recognition for one triggered photo; null when the photo carries no
     * parsable trigger. A held recognition is settled against the photo's event
     * instead of running detection again.
     */
    private suspend fun recognise(
            context: Context,
            photo: Photo,
            processed: ByteArray,
            settings: SmartSettings,
            held: JSONObject? = null,
            closing: Boolean = false,
    ): Smart? {
        val trigger = photo.trigger ?: return null
        val stamped = runCatching { JSONObject(trigger) }.getOrNull() ?: return null
        // The photo's age in milliseconds, measured on the wall clock against its capture time.
        val remote = System.currentTimeMillis() - photo.capturedAtMs
        if (held != null) {
            val settled =
                    SmartDetect.settleHeld(
                            stamped.optString("eventId"), held, remote, closing).second
            // The second value of the pair is null while the event is still unsettled. The photo
            // stays held with the recognition it already carried.
            if (settled == null) {
                // Not settled yet: the photo stays held.
                return Smart(stamped.toString(), held,
                        settings.unmatched, true)
            }
            // The settled recognition is written into the trigger JSON, so the EXIF trigger
            // carries it.
            stamped.put("recognition", settled)
            return Smart(stamped.toString(), settled, settings.unmatched)
        }
        return withContext(Dispatchers.Default) {
            recogniseInBackground(context, processed, stamped, settings, photo,
                    remote, closing)
        }
    }

    /** Inspect one photo as a whole, off the caller's thread. */
    private suspend fun inspect(
            context: Context,
            photo: Photo,
            processed: ByteArray,
            settings: SmartSettings,
    ): Smart? =
            withContext(Dispatchers.Default) {
                inspectInBackground(context, processed, settings, photo)
            }

    /**
     * Paint over the given faces and number plates, off the caller's thread;
     * null when the blur could not be applied.
     */
    private suspend fun blur(
            context: Context,
            jpeg: ByteArray,
            heads: List<Box>,
            plates: List<Box>,
    ): ByteArray? =
            withContext(Dispatchers.Default) {
                blurInBackground(context, jpeg, heads, plates)
            }

    /**
     * The post action a photo takes once recognition has had its say. When the
     * recognition says not to transmit, a send or pending photo becomes keep, or
     * is deleted (null) when the unmatched policy is "delete". Keep stays keep.
     */
    internal fun smartPost(
            recognition: JSONObject?,
            post: CaptureGrammar.PostAction,
            unmatched: String,
    ): CaptureGrammar.PostAction? {
        // A missing "transmit" flag counts as true. A null recognition never changes the post
        // action.
        if (recognition == null || recognition.optBoolean("transmit", true)) return post
        return when (post) {
            is CaptureGrammar.PostAction.Keep -> post
            else ->
                    if (unmatched == "delete") {
                        null
                    } else {
                        CaptureGrammar.PostAction.Keep
                    }
        }
    }

    /** Process one photo (the size step) off the caller's thread. */
    internal suspend fun process(
            context: Context,
            jpeg: ByteArray,
            size: CaptureGrammar.SizeOption,
    ): ByteArray =
            withContext(Dispatchers.Default) {
                processInBackground(context, jpeg, size)
            }

    private fun markLastCapture(context: Context, source: CommandSource) {
        try {
            val key =
                    when (source) {
                        CommandSource.SMS -> "last_capture_sms_timestamp"
                        CommandSource.CRON -> "last_capture_cron_timestamp"
                        CommandSource.APP -> "last_capture_user_timestamp"
                        else -> "last_capture_other_timestamp"
                    }
            // apply() writes the preference asynchronously.
            context
                    .getSharedPreferences("CaptureCommand", Context.MODE_PRIVATE)
                    .edit()
                    .putLong(key, System.currentTimeMillis())
                    .apply()
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "save last capture timestamp", e)
        }
    }

    /**
     * These names must match the strings photoOf parses back from the manifest.
     */
    private fun postName(post: CaptureGrammar.PostAction): String =
            when (post) {
                is CaptureGrammar.PostAction.Send -> "send"
                is CaptureGrammar.PostAction.Keep -> "keep"
                is CaptureGrammar.PostAction.Pending -> "pending"
            }

    /**
     * Inline recognition for a photo, run under a WakeLock. Returns a [Smart]
     * carrying the trigger JSON to ship, or null when recognition failed.
     */
    private suspend fun recogniseInBackground(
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
            val big = probe.outWidth.toLong() * probe.outHeight > NATIVE_ANALYSIS_PIXELS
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
                    ?: return@withContext Smart(trigger.toString(), recog, settings.unmatched, held = true)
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
     * Scans one photo with [SmartDetect] and returns the smart fields for it.
     *
     * Best-effort: any throwable (decode, model load, OOM) is logged and
     * yields null.
     *
     * Large photos (≥3200px on the longer side) are decoded at half size.
     * Runs entirely behind a PARTIAL_WAKE_LOCK with a safety timeout.
     */
    private suspend fun inspectInBackground(context: Context, pixels: ByteArray, settings: SmartSettings, photo: PhotoPipeline.Photo): PhotoPipeline.Smart? {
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

    /**
     * Applies [FaceBlur] and [PlateBlur] to a captured photo and returns a
     * freshly JPEG-encoded result at the configured quality, or null on any
     * failure (decode, encode, OOM, detector error).
     *
     * This method owns all the bitmaps it creates and recycles them itself.
     *
     * Runs entirely behind a PARTIAL_WAKE_LOCK with a safety timeout.
     */
    private suspend fun blurInBackground(context: Context, jpeg: ByteArray, heads: List<Box>, plates: List<Box>): ByteArray? {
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
    private suspend fun processInBackground(context: Context, jpeg: ByteArray, sizeOption: CaptureGrammar.SizeOption): ByteArray {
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

    // --- Spool manifests ---

    /** Serialise a photo's processing parameters for the spool. */
    internal fun manifestOf(photo: Photo): JSONObject =
            JSONObject()
                    .put("filename", photo.filename)
                    .put("capturedAtMs", photo.capturedAtMs)
                    .put("post", postName(photo.post))
                    .put(
                            "size",
                            when (val size = photo.size) {
                                is CaptureGrammar.SizeOption.Default -> "default"
                                is CaptureGrammar.SizeOption.Preset -> "preset:${size.profile}"
                                is CaptureGrammar.SizeOption.Exact -> "${size.width}x${size.height}"
                            },
                    )
                    .put("cameraId", photo.cameraId ?: JSONObject.NULL)
                    .put("cameraType", photo.cameraType)
                    .put("source", photo.source.name)
                    .put("commandDetails", photo.commandDetails ?: JSONObject.NULL)
                    .put("trigger", photo.trigger ?: JSONObject.NULL)
                    .put("index", photo.index)
                    .put("total", photo.total)
                    .put("exposure", photo.exposure?.toJson() ?: JSONObject.NULL)

    /** Rebuild a spooled photo from its manifest fields and the JPEG bytes. */
    internal fun photoOf(manifest: JSONObject, jpeg: ByteArray): Photo {
        // JSONObject.optString returns the literal "null" for JSON null; normalise.
        fun optional(key: String): String? =
                if (manifest.isNull(key)) null else manifest.getString(key)

        val size = manifest.getString("size")
        return Photo(
                jpeg = jpeg,
                filename = manifest.getString("filename"),
                capturedAtMs = manifest.getLong("capturedAtMs"),
                post =
                        when (manifest.getString("post")) {
                            "send" -> CaptureGrammar.PostAction.Send
                            "pending" -> CaptureGrammar.PostAction.Pending
                            else -> CaptureGrammar.PostAction.Keep
                        },
                size =
                        when {
                            size == "default" -> CaptureGrammar.SizeOption.Default
                            // The "preset:" prefix matches the one written by manifestOf.
                            size.startsWith("preset:") ->
                                    CaptureGrammar.SizeOption.Preset(size.removePrefix("preset:"))
                            else -> {
                                // A malformed size string throws here. deliverSpooled catches it
                                // and discards the entry as unreadable.
                                val (w, h) = size.split("x")
                                CaptureGrammar.SizeOption.Exact(w.toInt(), h.toInt())
                            }
                        },
                cameraId = optional("cameraId"),
                cameraType = manifest.getString("cameraType"),
                source =
                        runCatching { CommandSource.valueOf(manifest.getString("source")) }
                                .getOrDefault(CommandSource.UNKNOWN),
                commandDetails = optional("commandDetails"),
                trigger = optional("trigger"),
                index = manifest.optInt("index", 1),
                total = manifest.optInt("total", 1),
                exposure = ExifMetadata.Exposure.fromJson(manifest.optJSONObject("exposure")),
        )
    }

    /** Name of the spool directory under the app's files directory. */
    private const val SPOOL_DIR = "capture_spool"

    /** Spooled files older than this are dropped instead of delivered. */
    private const val SPOOL_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

    /** Serialises spool delivery in [consume]. */
    internal val spoolMutex = Mutex()

    /** The largest frame, in pixels, handed to on-device analysis. */
    private const val NATIVE_ANALYSIS_PIXELS = 16_000_000L
}
