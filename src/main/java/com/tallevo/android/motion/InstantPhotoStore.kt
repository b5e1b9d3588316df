/*
 * Keeps instant photos as a JPEG plus a JSON sidecar in an app-private outbox directory, then
 * delivers them later in serialized background passes. write stores the sidecar first and the
 * image second, each through a temp file and a rename. resume lists the JPEGs oldest first and
 * hands each one to deliver. deliver settles pending adaptive and held recognition verdicts, calls
 * prepare to upright, analyse and blur the image, then picks the final post mode and saves through
 * the image repository, enqueuing an upload for "send". A failure ends the pass and leaves the
 * remaining files for the next call, while held photos get a delayed retry.
 */
package com.tallevo.android.motion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.smart.FaceBlur
import com.tallevo.android.smart.PlateBlur
import com.tallevo.android.smart.SmartDetect
import com.tallevo.android.smart.SmartHold
import com.tallevo.android.smart.TrackDossier
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.util.BatteryInfoProvider
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ExifMetadata
import com.tallevo.android.util.ExifWriter
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerUrlBuilder
import com.tallevo.android.util.UploadEnqueuer
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Dépôt persistant des photos "ponctuelles".
 *
 * Le JPEG et sa sidecar JSON sont écrits dans une file dédiée afin que leur livraison
 * survive à l'arrêt du processus app.
 */
object InstantPhotoStore {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and IO suits the file and
     * bitmap work done here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Taken by every resume pass, including delayed retries, so two passes never deliver the same
     * outbox file at once.
     */
    private val mutex = Mutex()

    // Les photos encore retenues sont re-tentées après ce délai ; une seule relance est
    // programmée à la fois.
    private const val HELD_RETRY_MS = 5_000L
    /**
     * Set by compareAndSet when a retry is launched and cleared just before it runs, so at most
     * one delayed retry is pending.
     */
    private val retryScheduled = AtomicBoolean(false)

    /**
     * DONE means both files were consumed; HELD means a verdict is still awaited and the files
     * stay; DEFERRED means an exception occurred and the pass stops.
     */
    private enum class Delivery { DONE, HELD, DEFERRED }

    /**
     * Called on every access, so the directory is recreated if it was removed; the mkdirs result
     * is ignored because it is false when the directory already exists.
     */
    fun directory(c: Context): File = File(c.filesDir, "motion_instant_outbox").also { it.mkdirs() }

    /** Écrit le couple JPEG/métadonnées de façon tolérante aux arrêts brutaux du processus. */
    fun write(
        c: Context,
        filename: String,
        jpeg: ByteArray,
        post: String,
        timestamp: Long,
        metadata: ExifMetadata? = null
    ) {
        // The sidecar is written before the image, and resume only lists .jpg files. A crash
        // between the steps leaves only an orphan sidecar, and a JPEG never appears without its
        // sidecar.
        val dir = directory(c)
        val item = JSONObject()
            .put("post", post)
            .put("timestamp", timestamp)
        // Without metadata the key is absent, so deliver's optJSONObject yields null and prepare
        // returns the bytes untouched.
        metadata?.let { item.put("metadata", encode(it)) }

        val metaTmp = File(dir, "$filename.json.tmp")
        metaTmp.writeText(item.toString())
        // The name must match deliver's photo.name + ".json". check throws IllegalStateException
        // if the rename fails, leaving only the temp file.
        check(metaTmp.renameTo(File(dir, "$filename.json")))

        val jpegTmp = File(dir, "$filename.tmp")
        jpegTmp.writeBytes(jpeg)
        // The temp name has the extension "tmp", so a half-written image is never listed as a jpg.
        check(jpegTmp.renameTo(File(dir, filename)))
    }

    /** Reprend les livraisons différées, de la plus ancienne à la plus récente. */
    fun resume(context: Context) {
        // The application context is kept because the launched coroutine outlives this call.
        val app = context.applicationContext
        scope.launch {
            mutex.withLock {
                val dir = directory(app)
                // Une reconnaissance encore incertaine ne doit ni bloquer la file ni consommer
                // l'itération sous-jacente : les photos plus récentes restent livrables, la
                // retenue garde son ordre et la passe se reprogramme si quelque chose attend.
                val held = mutableListOf<File>()
                // A null listFiles result gives an empty loop. Ordering by lastModified delivers
                // the oldest photo first.
                for (photo in dir.listFiles()?.filter { it.extension == "jpg" }
                    ?.sortedBy { it.lastModified() }.orEmpty()) {
                    when (deliver(app, dir, photo)) {
                        Delivery.HELD -> held += photo
                        // After a failure the later photos are not attempted, but held photos
                        // already collected still get their second try below.
                        Delivery.DEFERRED -> break
                        Delivery.DONE -> Unit
                    }
                }
                // filter calls deliver on every held photo with no short-circuit. Example: A HELD,
                // B DONE, C HELD; the second try gives A DONE and C HELD, so a retry is scheduled
                // in 5 s. Files removed in the meantime are skipped.
                if (held.filter { photo ->
                        photo.exists() && deliver(app, dir, photo) == Delivery.HELD
                    }.isNotEmpty() && retryScheduled.compareAndSet(false, true)) {
                    scope.launch {
                        delay(HELD_RETRY_MS)
                        // Cleared before resume runs, so that pass can schedule the next retry
                        // itself.
                        retryScheduled.set(false)
                        resume(app)
                    }
                }
            }
        }
    }

    /**
     * Any exception, such as a missing sidecar, malformed JSON or failed storage, becomes DEFERRED
     * and leaves both files in place.
     */
    private fun deliver(c: Context, dir: File, photo: File): Delivery = try {
        val itemFile = File(dir, "${photo.name}.json")
        val item = JSONObject(itemFile.readText())
        val post = item.getString("post")
        // decode returns null for incomplete metadata, so the photo is then handled as having
        // none.
        var metadata = item.optJSONObject("metadata")?.let(::decode)
        // Age is counted from the stored capture timestamp; with no timestamp it is about 0.
        val ageMs = System.currentTimeMillis() -
            item.optLong("timestamp", System.currentTimeMillis())
        // L'adaptatif retient la photo jusqu'à son verdict (au plus 60 s) ; ensuite les
        // métadonnées reçoivent l'avis définitif, ou un passage par défaut à l'expiration.
        var adaptiveWithholdLocally = false
        // Only a trigger that parses as JSON and has adaptivePending true enters the adaptive
        // step.
        val pending = metadata?.trigger
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.takeIf { it.optBoolean("adaptivePending") }
        if (metadata != null && pending != null) {
            val verdict = AdaptiveSensitivity.verdictOf(pending.optString("eventId"))
            // Example: no verdict at age 30 000 ms returns HELD; at 60 000 ms or more, the default
            // verdict with passage true and reason "timeout" is used.
            if (verdict == null && ageMs < 60_000) return Delivery.HELD
            pending.remove("adaptivePending")
            pending.put("adaptive", verdict ?: JSONObject().put("version", 1).put("passage", true).put("reason", "timeout"))
            // The updated trigger reaches prepare through this copy. Withholding applies only to a
            // real verdict with mode "on" and passage false, never to the timeout default.
            metadata = metadata.copy(trigger = pending.toString())
            // Mode actif et passage refusé : la photo reste sur le téléphone.
            adaptiveWithholdLocally = verdict != null && verdict.optString("mode") == "on" &&
                !verdict.optBoolean("passage", true)
        }
        // Present when an earlier pass stored an uncertain recognition.
        val held = item.optJSONObject("held")
        val prepared = if (held != null) {
            // The eventId is empty when the trigger is absent or unparsable. Only a JSONObject as
            // the pair's second value counts as settled; anything else keeps the photo HELD.
            val resolution = SmartDetect.settleHeld(
                metadata?.trigger?.let {
                    runCatching { JSONObject(it).optString("eventId") }.getOrNull().orEmpty()
                } ?: "",
                held, ageMs
            )
            val recognition = resolution.second as? JSONObject
                ?: return Delivery.HELD
            // Passing the settled recognition as known lets prepare skip a new analysis.
            prepare(c, photo.readBytes(), metadata, recognition)
        } else {
            // ageMs lets prepare settle a fresh uncertain recognition at once.
            prepare(c, photo.readBytes(), metadata, ageMs = ageMs)
        }
        // The sidecar is rewritten by temp file and rename with the recognition, so the next pass
        // takes the held branch instead of analysing again.
        if (prepared.held) {
            // Mémorise la reconnaissance en attente pour la passe suivante.
            item.put("held", prepared.recognition)
            val tmp = File(dir, "${itemFile.name}.tmp")
            tmp.writeText(item.toString())
            check(tmp.renameTo(itemFile))
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.MOTION,
                "smart", "smart_photo_held", mapOf("filename" to photo.name))
            return Delivery.HELD
        }
        val jpeg = prepared.bytes
        // A blur that failed forces "keep". The withheld count is skipped when the photo was
        // already meant to be kept.
        var finalPost = if (prepared.blurFailed) {
            // Flou exigé mais non réalisé : aucun envoi réseau, la photo reste locale.
            if (post != "keep") {
                Bx5DailyAggregator.recordSmartWithheld()
            }
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.MOTION,
                "smart", "smart_blur_withheld", mapOf("filename" to photo.name))
            "keep"
        } else {
            val recognition = prepared.recognition
            // Example: post "send", transmit false and unmatched "delete" give "delete"; any other
            // unmatched value gives "keep".
            if (recognition != null && !recognition.optBoolean("transmit", true)
                && post != "keep") {
                // Envoi interdit par la reconnaissance : la photo est conservée ou supprimée
                // selon le réglage des photos non reconnues.
                (if (prepared.unmatched == "delete") "delete" else "keep").also {
                    Bx5DailyAggregator.recordSmartWithheld()
                }
            } else {
                // Counted as transmitted whenever a recognition exists and did not forbid sending.
                if (prepared.recognition != null) {
                    Bx5DailyAggregator.recordSmartTransmitted()
                }
                post
            }
        }
        // An adaptive refusal downgrades any upload mode to "keep" but leaves keep and delete as
        // they are.
        if (adaptiveWithholdLocally && finalPost != "keep" && finalPost != "delete") {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.MOTION,
                "instant", "adaptive_withheld", mapOf("filename" to photo.name))
            finalPost = "keep"
        }
        // Deletion removes both outbox files and stores nothing.
        if (finalPost == "delete") {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.MOTION,
                "smart", "smart_photo_deleted",
                mapOf("filename" to photo.name, "reason" to
                    (prepared.recognition?.optString("reason") ?: "")))
            photo.delete()
            itemFile.delete()
            return Delivery.DONE
        }
        // The sidecar timestamp is passed as the image time; with no timestamp the current time is
        // used.
        val result = ImageRepository.getInstance(c).saveImage(
            jpeg,
            photo.name,
            if (finalPost == "keep") ImageRepository.Companion.StorageType.KEEP
            else ImageRepository.Companion.StorageType.PENDING,
            item.optLong("timestamp", System.currentTimeMillis())
        )
        // The failure thrown here is caught as DEFERRED, so both outbox files are kept for the
        // next pass.
        check(result.success) { "instantPhotoStorageFailed" }
        if (finalPost != "keep") Bx5DailyAggregator.recordPendingStored()
        // Only "send" queues an upload. getLong throws when the timestamp is missing, which defers
        // the photo.
        if (finalPost == "send") {
            val timestamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT)
                .format(Date(item.getLong("timestamp")))
            val params = ServerUrlBuilder.buildPhotoUploadQueryParams(
                c, timestamp, BatteryInfoProvider.getBatteryInfo(c).level, 99
            )
            UploadEnqueuer.enqueueUpload(c, jpeg, photo.name, params, requireNotNull(result.uri).toString())
        }
        // Outbox files are removed only after storage and any upload enqueue have succeeded.
        photo.delete()
        itemFile.delete()
        Delivery.DONE
    } catch (e: Exception) {
        MotionLog.failure("instantDeliveryDeferred", e)
        Delivery.DEFERRED
    }

    /** Résultat de la préparation d'une photo : trois chemins de sortie distincts —
     * livrable (bytes + recognition), flou exigé mais non réalisé, et reconnaissance
     * incertaine encore tenue. */
    private class Prepared(
        val bytes: ByteArray,
        val recognition: JSONObject?,
        val unmatched: String,
        val blurFailed: Boolean = false,
        val held: Boolean = false
    )

    /** Redresse le JPEG selon son EXIF, l'analyse et le floute au besoin, puis embarque les métadonnées. */
    private fun prepare(
        c: Context,
        jpeg: ByteArray,
        metadata: ExifMetadata?,
        // Reconnaissance déjà obtenue lors d'une passe précédente : pas de nouvelle analyse.
        known: JSONObject? = null,
        ageMs: Long = 0L
    ): Prepared {
        // L'analyse n'a lieu que pour une commande MOTION avec déclencheur, sous réglage
        // d'analyse actif ; le flou n'est possible que si l'analyse a lieu.
        val settings = SmartDetect.settings(c)
        /**
         * With no metadata there is nothing to analyse or rotate, so the original bytes are
         * returned without a recognition.
         */
        if (metadata == null) return Prepared(jpeg, null, settings.unmatched)
        /**
         * Only the three pure rotations are handled; flips, transposes and unknown values count as
         * 0 degrees.
         */
        val degrees = when (metadata.orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        /**
         * An unparsable trigger becomes null, which turns analysis off.
         */
        val trigger = metadata.trigger?.let { runCatching { JSONObject(it) }.getOrNull() }
        val analyse = settings.analyses && trigger != null &&
            metadata.commandSource.equals("MOTION", ignoreCase = true)
        // Ni analyse ni rotation : les octets reçus sont rendus tels quels.
        if (!analyse && degrees == 0f) return Prepared(jpeg, null, settings.unmatched)
        /**
         * Blurring is tied to analysis, because the blur regions come from the recognition.
         */
        val blur = analyse && settings.blurs
        val started = System.currentTimeMillis()
        return try {
            // A mutable decode is requested only when this bitmap will be blurred in place, which
            // means no rotation copy is made.
            val bitmap = BitmapFactory.decodeByteArray(
                jpeg, 0, jpeg.size,
                BitmapFactory.Options().apply { inMutable = blur && degrees == 0f }
            ) ?: error("undecodable jpeg")
            // createBitmap may return the source itself, so the source is recycled only when a
            // distinct bitmap came back.
            val upright = if (degrees == 0f) bitmap else {
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                    Matrix().apply { postRotate(degrees) }, true).also {
                    if (it !== bitmap) bitmap.recycle()
                }
            }
            var resolvedRecognition: JSONObject? = null
            val enriched = if (analyse) {
                // Without burst fields a single shot is assumed, with index 1 of 1.
                val index = trigger!!.optInt("burstIndex", 1)
                val count = trigger.optInt("burstCount", 1)
                var recognition = known ?: SmartDetect.recognise(
                    c, upright, trigger, settings, index, count, metadata.captureTimestamp
                )
                // Only a fresh recognition is checked, because a known one was already settled in
                // deliver.
                if (known == null && SmartHold.awaiting(recognition)) {
                    // Reconnaissance incertaine : la photo est retenue tant que le verdict
                    // n'est pas tranché.
                    val eventId = trigger.optString("eventId")
                    val a = SmartDetect.settleHeld(eventId, recognition, ageMs)
                    val passage = a.second as? JSONObject
                    if (passage == null) {
                        upright.recycle()
                        // The original bytes are returned with held = true, so deliver persists
                        // the recognition and retries later.
                        return Prepared(jpeg, recognition, settings.unmatched, held = true)
                    }
                    recognition = passage
                }
                resolvedRecognition = recognition
                // The recognition is written into the trigger JSON, which is how the embedded
                // metadata carries it.
                trigger.put("recognition", recognition)
                metadata.copy(trigger = trigger.toString())
            } else {
                metadata
            }
            val photo = if (!blur) upright else {
                // Sans reconnaissance analysée, le flou est impossible : la photo est signalée.
                if (!FaceBlur.analysed(resolvedRecognition)) {
                    upright.recycle()
                    return Prepared(jpeg, resolvedRecognition, settings.unmatched, blurFailed = true)
                }
                val heads = if (settings.blurFaces) FaceBlur.heads(resolvedRecognition) else emptyList()
                val plates = if (settings.blurPlates) PlateBlur.plates(resolvedRecognition) else emptyList()
                // With nothing to blur, the upright bitmap is encoded unchanged.
                if (heads.isEmpty() && plates.isEmpty()) upright else {
                    // Visages puis plaques, appliqués sur la même image.
                    val floued = PlateBlur.apply(FaceBlur.apply(upright, heads), plates)
                    floued.also { out ->
                        if (out !== upright) upright.recycle()
                        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.MOTION,
                            "smart", "smart_heads_blurred",
                            mapOf("heads" to heads.size.toString(), "plates" to plates.size.toString()))
                    }
                }
            }
            // Example: "120" is clamped to 100 and "75" stays 75, while a missing or non-numeric
            // value gives 90.
            val jpegQuality = ConfManager.getInstance(c).get("jpeg_quality")?.toIntOrNull()?.coerceIn(60, 100) ?: 90
            // The input size is used only as the initial buffer capacity.
            val output = ByteArrayOutputStream(jpeg.size)
            check(photo.compress(Bitmap.CompressFormat.JPEG, jpegQuality, output)) { "jpeg encode failed" }
            photo.recycle()
            // Le JPEG réencodé est droit (orientation normale). Le dossier de suivi est
            // embarqué ensuite, seulement s'il existe.
            val photoBytes = ExifWriter.embedMetadata(output.toByteArray(), enriched.copy(orientation = ExifInterface.ORIENTATION_NORMAL), c)
            val bytes = run {
                val track = resolvedRecognition?.optJSONObject("track")
                // A dossier is embedded only when the recognition's track has a record and a
                // dossier is available; otherwise the EXIF-tagged bytes are used.
                if (track == null || !track.has("record")) return@run photoBytes
                val eventId = trigger?.optString("eventId") ?: ""
                val dossier = SmartDetect.takeDossier(eventId) ?: return@run photoBytes
                // A failed embedding is logged and the photo falls back to the bytes without the
                // dossier.
                runCatching {
                    TrackDossier.embed(photoBytes, dossier)
                }.onSuccess {
                    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.MOTION,
                        "smart", "smart_track_record_embedded",
                        mapOf("eventId" to eventId,
                            "bytes" to dossier.size.toString(),
                            "photoBytes" to it.size.toString()))
                }.onFailure {
                    MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.MOTION,
                        "smart", "smart_track_record_failed",
                        mapOf("eventId" to eventId, "error" to it.message.toString()))
                }.getOrDefault(photoBytes)
            }
            // Logged only when a rotation actually took place.
            if (degrees != 0f) {
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.MOTION, "instant", "instant_photo_uprighted",
                    mapOf("degrees" to degrees.toInt().toString(), "ms" to (System.currentTimeMillis() - started).toString(), "bytes" to bytes.size.toString()))
            }
            Prepared(bytes, resolvedRecognition, settings.unmatched)
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "instant", "instant_photo_upright_failed",
                mapOf("error" to (e.message ?: e.javaClass.simpleName)))
            // Any decode, rotation, analysis or encode failure returns the original bytes.
            // blurFailed = blur makes a required blur that failed keep the photo local.
            Prepared(jpeg, null, settings.unmatched, blurFailed = blur)
        }
    }

    /**
     * Absent optional fields are stored as JSONObject.NULL, so decode can detect them with isNull.
     */
    private fun encode(m: ExifMetadata): JSONObject =
        JSONObject()
            .put("captureTimestamp", m.captureTimestamp)
            .put("deviceId", m.deviceId)
            .put("cameraType", m.cameraType)
            .put("cameraId", m.cameraId ?: JSONObject.NULL)
            .put("appVersion", m.appVersion)
            .put("commandSource", m.commandSource ?: JSONObject.NULL)
            .put("commandDetails", m.commandDetails ?: JSONObject.NULL)
            .put("orientation", m.orientation)
            .put("trigger", m.trigger ?: JSONObject.NULL)
            .put("exposure", m.exposure?.toJson() ?: JSONObject.NULL)

    /**
     * A missing required key makes the whole decode return null. Optional strings that are blank
     * or equal to "null" also become null.
     */
    private fun decode(json: JSONObject): ExifMetadata? = runCatching {
        ExifMetadata(
            captureTimestamp = json.getLong("captureTimestamp"),
            deviceId = json.getString("deviceId"),
            cameraType = json.getString("cameraType"),
            cameraId = json.takeUnless { it.isNull("cameraId") }?.getString("cameraId")?.takeIf { it.isNotBlank() && it != "null" },
            appVersion = json.optString("appVersion"),
            commandSource = json.takeUnless { it.isNull("commandSource") }?.getString("commandSource")?.takeIf { it.isNotBlank() && it != "null" },
            commandDetails = json.takeUnless { it.isNull("commandDetails") }?.getString("commandDetails")?.takeIf { it.isNotBlank() && it != "null" },
            orientation = json.optInt("orientation", ExifInterface.ORIENTATION_NORMAL),
            trigger = json.takeUnless { it.isNull("trigger") }?.getString("trigger")?.takeIf { it.isNotBlank() && it != "null" },
            exposure = ExifMetadata.Exposure.fromJson(json.optJSONObject("exposure"))
        )
    }.getOrNull()
}
