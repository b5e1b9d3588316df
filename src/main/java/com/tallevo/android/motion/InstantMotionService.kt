package com.tallevo.android.motion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.camera2.CaptureResult
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.tallevo.android.command.CommandSource
import com.tallevo.android.smart.SceneDepth
import com.tallevo.android.smart.SceneDepthStore
import com.tallevo.android.smart.SmartDetect
import com.tallevo.android.smart.SmartDetector
import com.tallevo.android.smart.SmartSettings
import com.tallevo.android.smart.TrackAnalysis
import com.tallevo.android.smart.TrackCrop
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.ExifMetadata
import com.tallevo.android.util.ExifWriter
import com.tallevo.android.util.IdUtils
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.VersionManager
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * Foreground camera service of the instant (continuous) motion mode. It runs one
 * [InstantCameraStream], decides every analysis frame against the scene of a moment before,
 * reports each decision to [MotionController.instantObservation] and saves the photos of a
 * confirmed trigger through [instantSave] and [InstantPhotoStore]. The controller drives it
 * through the companion: [start], [stop], [stall], [abandon] and the diagnostics.
 */
class InstantMotionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Motion", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setContentTitle("Motion detection")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        launch(applicationContext)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        job?.cancel()
        super.onDestroy()
    }

    /**
     * Encodes the frame image at the requested quality; each call encodes again.
     */
    internal class JpegEncoder(private val frame: InstantCameraStream.Frame) : (Int) -> ByteArray {
        override fun invoke(quality: Int): ByteArray = InstantCameraStream.encode(frame.image, quality)
    }

    /**
     * Re-encodes the kept NV21 frame at the requested quality on every call.
     */
    internal class Nv21Encoder(private val kept: PreRoll.Kept) : (Int) -> ByteArray {
        override fun invoke(quality: Int): ByteArray =
            InstantCameraStream.encodeNv21(kept.nv21, kept.width, kept.height, quality)
    }

    internal class TrackCropper(
        private val frame: InstantCameraStream.Frame,
        private val first: Footprint?,
        private val rotation: Int,
        private val smart: SmartSettings,
        private val smartModels: List<Int>,
        private val learnedDepth: Pair<String, SceneDepth>?,
        private val trackScale: Double,
        private val watchNight: Ref.BooleanRef,
    ) : (TrackCrop?) -> TrackCrop? {
        /**
         * Any failure, including a null first failing at !!, yields null instead of throwing.
         * watchNight is read on each call, so later changes to it apply.
         */
        override fun invoke(crop: TrackCrop?): TrackCrop? = runCatching {
            TrackCrop.copy(frame.image, first!!, rotation, smart.resolution, smartModels, crop,
                learnedDepth?.second, trackScale, watchNight.element)
        }.getOrNull()
    }

    companion object {
        private const val CHANNEL = "motion_instant"
        private const val NOTIFICATION_ID = 5506

        /** Analysis frames between the compared scene and the newest burst. */
        private const val LOOKBACK = 3

        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        @Volatile private var job: Job? = null
        @Volatile private var appContext: Context? = null
        @Volatile private var startRequestedMs = 0L
        @Volatile private var sessionStartedMs = 0L
        @Volatile private var lastFrameMs = 0L
        @Volatile private var frames = 0L
        @Volatile private var maxGapMs = 0L
        @Volatile private var abandoned: String? = null
        @Volatile private var shotsLeft = 0
        @Volatile private var saving = false

        /** The movement of the last trigger, watched for smart.TrackAnalysis; null when none is. */
        @Volatile private var watch: TrackWatch<TrackCrop>? = null

        /** Stream health of the running session; null before the first session. */
        @Volatile var diagnostics: JSONObject? = null
            private set

        /** The stream delivers frames. */
        val ready: Boolean get() = job?.isActive == true && lastFrameMs > 0L

        /**
         * Starts the foreground service, which opens the stream. A running or just requested
         * stream is left alone. Throws when the platform refuses the foreground start.
         */
        fun start(c: Context) {
            val now = SystemClock.elapsedRealtime()
            if (job?.isActive == true || InstantWatchdog.startPending(startRequestedMs, now)) return
            appContext = c.applicationContext
            startRequestedMs = now
            ContextCompat.startForegroundService(c, Intent(c, InstantMotionService::class.java))
        }

        /** Stops the stream and the service; a clean stop. */
        fun stop() {
            startRequestedMs = 0L
            job?.cancel()
            appContext?.let { it.stopService(Intent(it, InstantMotionService::class.java)) }
        }

        /** Photos of a trigger are still being taken or saved. */
        fun isCapturing(): Boolean = saving || shotsLeft > 0

        /** A trigger's movement is still being watched. */
        fun isWatching(): Boolean = watch != null

        /** Why the stream looks stalled, or null; a start that never came up counts too. */
        fun stall(frameMaxMs: Int): String? {
            val now = SystemClock.elapsedRealtime()
            if (job?.isActive != true) {
                return if (startRequestedMs > 0L && !InstantWatchdog.startPending(startRequestedMs, now)) "startLost" else null
            }
            return InstantWatchdog.stalled(now, sessionStartedMs, lastFrameMs, frameMaxMs)
        }

        /** Ends the stream; its end is reported to the controller as [reason]. */
        fun abandon(reason: String) {
            abandoned = reason
            startRequestedMs = 0L
            job?.cancel()
            appContext?.let { it.stopService(Intent(it, InstantMotionService::class.java)) }
        }

        /** "stopped", "starting", "running" or "stalled". */
        fun streamState(): String = when {
            job?.isActive != true -> if (startRequestedMs > 0L) "starting" else "stopped"
            lastFrameMs <= 0L -> "starting"
            SystemClock.elapsedRealtime() - lastFrameMs > InstantWatchdog.MIN_GAP_MS -> "stalled"
            else -> "running"
        }

        /** The live diagnostics with the stream state; null when no stream ran yet. */
        fun liveDiagnostics(): JSONObject? =
            diagnostics?.let { JSONObject(it.toString()).put("state", streamState()).put("capturing", isCapturing()) }

        /** Takes a reference photo for zone drawing from a stream of its own. */
        suspend fun reference(c: Context, id: String, p: MotionParams): JSONObject {
            val output = Ref.ObjectRef<JSONObject>()
            output.element = JSONObject()
            instantMotionReference(c, p, output, id)
            return output.element
        }

        /** Runs the stream under a lease that reports its end to the controller. */
        private fun launch(c: Context) {
            if (job?.isActive == true) return
            abandoned = null
            job = InstantLease.launch(scope, { monitor(c) }) { failure, _ ->
                startRequestedMs = 0L
                sessionStartedMs = 0L
                lastFrameMs = 0L
                shotsLeft = 0
                saving = false
                MotionController.instantStopped(c, abandoned ?: failure)
                abandoned = null
            }
        }

        /**
         * The stream loop. Returns the failure reason or null when the controller no longer lets
         * the stream run.
         */
        private suspend fun monitor(c: Context): String? {
            val p = MotionController.lastParams ?: return null
            val plan = runCatching { InstantCapturePlan.parse(c, p.capture) }.getOrElse { return "instantPlanInvalid" }
            val rotation = ConfigHelper.getImageRotation(c)
            val zones = MotionRegions.parse(p.zones)
            val stream = InstantCameraStream(c, plan, if (p.nightProgram) p.nightHoldMs else 0)
            MotionZoneReset.noteStream(c, p.cameraToken, rotation, stream.geometry)
            if (zones != null && zones.geometry.isNotBlank() && zones.geometry != stream.geometry) return "zonesGeometryChanged"
            val recent = ArrayDeque<MotionFrame>()
            var nextShotAt = 0L
            var trigger: JSONObject? = null
            var burstIndex = 0
            val smart = SmartDetect.settings(c)
            val learnedDepth = if (smart.depth) SceneDepthStore.forCamera(c, p.cameraToken, rotation) else null
            val watchNight = Ref.BooleanRef()
            var watchEvent = ""
            var watchTrigger: JSONObject? = null
            var background: MotionFrame? = null
            val started = SystemClock.elapsedRealtime()
            sessionStartedMs = started
            frames = 0L
            maxGapMs = 0L
            try { stream.run { frame ->
                val now = SystemClock.elapsedRealtime()
                if (lastFrameMs > 0L) maxGapMs = maxOf(maxGapMs, now - lastFrameMs)
                lastFrameMs = now
                frames++
                diagnostics = JSONObject()
                    .put("cameraId", plan.cameraId)
                    .put("geometry", stream.geometry)
                    .put("fpsRange", stream.fpsRange)
                    .put("timestampClock", stream.timestampClock)
                    .put("frames", frames)
                    .put("observedFps", frames * 1000.0 / (now - started).coerceAtLeast(1L))
                    .put("maxFrameGapMs", maxGapMs)
                // A watched movement follows the changed cells against the scene before the trigger.
                watch?.let { w ->
                    val scene = background!!
                    val current = stream.reduce(frame.analysis)
                    val cells = MotionFootprint.gated(
                        MotionFootprint.changed(scene, current, p.pixelThreshold, p.fineGrid, MotionFootprint.gain(scene, current)),
                        rotation, w.last, w.elapsedS(frame.ns))
                    val footprint = MotionFootprint.of(cells, rotation)
                    w.offer(frame.ns, footprint, TrackCropper(frame, footprint, rotation, smart, SmartDetector.available(c),
                        learnedDepth, SceneDepth.classScale(smart.cocoClasses), watchNight))
                    if (w.ended != null) {
                        watch = null
                        TrackAnalysis.submit(c, watchEvent, w, smart, watchNight.element, watchTrigger)
                    }
                }
                // The photos of a confirmed trigger come first: one per interval from this stream.
                val shot = trigger
                if (shot != null && shotsLeft > 0 && now >= nextShotAt) {
                    saving = true
                    try {
                        instantSave(frame.ns, c, JpegEncoder(frame), JSONObject(shot.toString())
                            .put("burstIndex", burstIndex).put("sameSourceFrame", burstIndex == 0),
                            p, plan, CommandSource.MOTION, rotation, frame.image.width, frame.image.height)
                    } finally { saving = false }
                    burstIndex++
                    shotsLeft--
                    nextShotAt = now + plan.intervalMs
                    if (shotsLeft == 0) trigger = null
                    return@run true
                }
                // While a movement is watched, frames only feed the watch.
                if (watch != null) return@run true
                if (!MotionController.instantMayRun(c)) return@run false
                recent.addLast(stream.reduce(frame.analysis))
                while (recent.size > LOOKBACK + 3) recent.removeFirst()
                if (recent.size < LOOKBACK + 3) return@run true
                val exposureNs = frame.result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
                val iso = frame.result.get(CaptureResult.SENSOR_SENSITIVITY)
                val aperture = frame.result.get(CaptureResult.LENS_APERTURE)?.toDouble()
                if (exposureNs == null || iso == null || aperture == null || exposureNs <= 0 || iso <= 0) return@run true
                val exposure = MotionExposure(exposureNs, iso, aperture)
                MotionController.noteSceneEv(exposure.ev100)
                val list = recent.toList()
                val burst = list.takeLast(3)
                val decision = MotionDecision.decide(
                    MotionFrame.median(list.take(3)),
                    burst,
                    p,
                    rotation = rotation,
                    roi = zones?.raster(DayNight.isNight(p, exposure.ev100)),
                )
                val exposureJson = JSONObject().put("exposureNs", exposureNs).put("iso", iso)
                    .put("aperture", aperture).put("ev100", exposure.ev100)
                val details = JSONObject()
                    .put("camera", p.cameraToken)
                    .put("cameraId", plan.cameraId)
                    .put("rotation", rotation)
                    .put("geometry", stream.geometry)
                    .put("sceneEv100", exposure.ev100)
                    .put("exposure", exposureJson)
                    .put("sourceSensorNs", frame.ns)
                if (decision.positive) {
                    details.put("proof", MotionEvidence.build(decision, burst, rotation))
                    zones?.let { details.put("zonesRevision", it.revision).put("zones", it.eventZones()) }
                }
                val confirmed = MotionController.instantObservation(c, p, decision, details) ?: return@run true
                confirmed.put("photoExposure", exposureJson)
                trigger = confirmed
                // With smart movement checks on, the trigger's movement is watched for the track verdict.
                if (smart.enabled && smart.motion != "off" && watch == null) {
                    val at = System.currentTimeMillis()
                    watchEvent = confirmed.getString("eventId")
                    watchTrigger = JSONObject(confirmed.toString())
                    watchNight.element = confirmed.optBoolean("night")
                    background = MotionFrame.median(list.take(3))
                    watch = TrackWatch(smart.tracking.watch)
                    SmartDetect.watchStarted(watchEvent, at, plan.count, TrackAnalysis.deadline(at, smart.tracking.watch))
                }
                burstIndex = 0
                shotsLeft = plan.count
                nextShotAt = 0L
                // The first photo is the frame that confirmed the trigger.
                saving = true
                try {
                    instantSave(frame.ns, c, JpegEncoder(frame), JSONObject(confirmed.toString())
                        .put("burstIndex", 0).put("sameSourceFrame", true),
                        p, plan, CommandSource.MOTION, rotation, frame.image.width, frame.image.height)
                } finally { saving = false }
                burstIndex = 1
                shotsLeft--
                nextShotAt = now + plan.intervalMs
                if (shotsLeft == 0) trigger = null
                true
            } } finally {
                // A stream that ends mid-watch hands over what it saw.
                watch?.let { w ->
                    watch = null
                    w.interrupt()
                    TrackAnalysis.submit(c, watchEvent, w, smart, watchNight.element, watchTrigger)
                }
            }
            return null
        }

        /** Saves a motion reference photo taken from the instant camera stream. */
        internal suspend fun instantMotionReference(
            c: Context,
            p: MotionParams,
            output: Ref.ObjectRef<JSONObject>,
            id: String,
        ): Boolean {
            val plan = InstantCapturePlan.parse(c, p.capture)
            val stream = InstantCameraStream(c, plan)
            val started = SystemClock.elapsedRealtime()
            // Frames from the first 1.5 s, or taken before auto-exposure is converged, locked or
            // flash-required, return true and are skipped. The first frame past that is saved and returns
            // false.
            stream.run { frame ->
                if (SystemClock.elapsedRealtime() - started < 1_500 ||
                    frame.result.get(CaptureResult.CONTROL_AE_STATE) !in
                    setOf(CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AE_STATE_LOCKED,
                        CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED)
                ) return@run true
                val jpeg = InstantCameraStream.encode(frame.image, 85)
                // Power-of-two subsampling toward 640 px wide. For example, width 4000 gives 4000/640 = 6,
                // rounded down to 4, so the decode is 1000 px wide. Widths under 640 use 1.
                val options = BitmapFactory.Options().apply { inSampleSize = Integer.highestOneBit(
                    (frame.image.width / 640).coerceAtLeast(1)
                ) }
                val unscaled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
                // Fit inside 640x480 and never upscale. For example, 1000x750 gives scale 0.64, which
                // makes it 640x480.
                val scale = min(1.0, min(640.0 / unscaled.width, 480.0 / unscaled.height))
                val scaled = Bitmap.createScaledBitmap(unscaled, (unscaled.width * scale).toInt(),
                    (unscaled.height * scale).toInt(), true)
                // createScaledBitmap can return the same instance when the size is unchanged, so recycle
                // only a distinct original.
                if (scaled !== unscaled) unscaled.recycle()
                val rotation = ConfigHelper.getImageRotation(c)
                val bitmap = Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height,
                    Matrix().apply { postRotate(rotation.toFloat()) }, true)
                // The finally block frees both bitmaps even if a write fails. createBitmap may return
                // scaled itself, which is why bitmap is recycled only when distinct.
                try {
                    val dir = MotionReferencePhoto.directory(c)
                    output.element = JSONObject().put("photoId", id).put("camera", p.cameraToken)
                        .put("cameraId", plan.cameraId).put("rotation", rotation)
                        .put("geometry", stream.geometry).put("width", bitmap.width).put("height", bitmap.height)
                        .put("datetime", ZonedDateTime.now().toString()).put("imageSource", "instant-analysis")
                    FileOutputStream(File(dir, "$id.png")).use { out ->
                        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                    }
                    File(dir, "$id.json").writeText(output.element.toString())
                    // Keeps the 8 newest files. PNG and JSON count separately, so this is about four
                    // photos.
                    dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(8)
                        ?.forEach { it.delete() }
                } finally { if (bitmap !== scaled) bitmap.recycle(); scaled.recycle() }
                false
            }
            return true
        }

        /** Saves one event JPEG with EXIF metadata and records its timing. */
        internal suspend fun instantSave(
            ns: Long,
            c: Context,
            jpeg: (Int) -> ByteArray,
            trigger: JSONObject,
            p: MotionParams,
            plan: InstantCapturePlan,
            source: CommandSource,
            rotation: Int,
            width: Int,
            height: Int,
        ) {
            // Encode the JPEG, embed metadata, write the file
            val savedAt = System.currentTimeMillis() - ((SystemClock.elapsedRealtimeNanos() - ns) / 1_000_000)
            // Missing or non-numeric config gives 90. Other values are clamped to 60..100.
            val quality = ConfManager.getInstance(c).get("jpeg_quality")?.toIntOrNull()?.coerceIn(60, 100) ?: 90
            val rawData = jpeg(quality)
            // Set before trigger is serialized into the EXIF metadata below, so the embedded copy includes
            // this timestamp.
            trigger.put("jpegReadyNs", SystemClock.elapsedRealtimeNanos())

            // Rotation maps to EXIF orientation: 90→6, 180→3, 270→8, anything else 1. photoExposure takes
            // precedence over exposure.
            val meta = ExifMetadata(
                savedAt,
                IdUtils.getDeviceId(c),
                p.cameraToken.uppercase(Locale.ROOT),
                plan.cameraId,
                VersionManager.getInstance().getDisplayVersion(c),
                source.name,
                p.capture,
                when (rotation) { 90 -> 6; 180 -> 3; 270 -> 8; else -> 1 },
                trigger.toString(),
                ExifMetadata.Exposure.fromJson(
                    trigger.optJSONObject("photoExposure") ?: trigger.optJSONObject("exposure")),
            )
            val data = ExifWriter.embedMetadata(rawData, meta, c)
            // A cancelled job stops here, after the encode but before any file is written.
            currentCoroutineContext().ensureActive()
            // savedAt is wall-clock time moved back by the frame's age since ns, so the name reflects
            // exposure time. burstIndex separates names within one millisecond.
            val filename = "TALLEVO_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT)
                .format(Date(savedAt)) + "_" + trigger.getInt("burstIndex") + ".jpg"
            InstantPhotoStore.write(c, filename, data, plan.post, savedAt, meta)
            val ready = SystemClock.elapsedRealtimeNanos()
            // Throws JSONException if trigger lacks eventId, burstIndex, detectedNs or sameSourceFrame.
            // Durations are ns/1e6; for example, 250,000,000 ns gives 250.0 ms.
            val timing = JSONObject()
                .put("eventId", trigger.getString("eventId")).put("burstIndex", trigger.getInt("burstIndex"))
                .put("sourceSensorNs", ns).put("artifactReadyNs", ready)
                .put("sourceExposureToArtifactMs", (ready - ns) / 1_000_000.0)
                .put("decisionToArtifactMs", (ready - trigger.getLong("detectedNs")) / 1_000_000.0)
                .put("sameSourceFrame", trigger.getBoolean("sameSourceFrame"))
                .put("filename", filename).put("width", width).put("height", height)
            // Overwritten on each save, so only the latest timing remains.
            File(c.filesDir, "motion_instant_last.json").writeText(timing.toString())
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.MOTION, "instant",
                "motion_instant_photo", mapOf("timing" to timing.toString()))
            InstantPhotoStore.resume(c)
            Bx5DailyAggregator.recordFileGenerated(plan.cameraId)
        }
    }
}
