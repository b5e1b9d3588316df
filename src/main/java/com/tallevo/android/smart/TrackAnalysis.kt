/*
 * Turns a finished motion watch into a smart-detection verdict on a single background worker.
 * submit logs the watch, then in a coroutine runs the detector over each picked crop and maps the
 * counted detections into photo coordinates. It passes those samples and the watched path to
 * SmartPath.judge and SmartPath.block. When depth is on and a trigger is given, the scene's
 * learned depth model measures the track block; when a TrackRecord is given, a dossier with every
 * detection and its JPEG is built as well. A conclusive verdict goes to SmartDetect.watchDecided,
 * anything else (including a thrown failure) goes to watchFailed, and InstantPhotoStore.resume
 * runs once the analysis body finishes.
 */
package com.tallevo.android.smart

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import com.tallevo.android.motion.InstantPhotoStore
import com.tallevo.android.motion.TrackRecord
import com.tallevo.android.motion.TrackWatch
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.util.MasterLogger
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Smart detection for watched motion events. The picks of a finished watch are run through
 * the detector, the watched track is judged by [SmartPath], and the verdict is handed to
 * [SmartDetect].
 *
 * A watch ends in different ways and they are not equal, so every result line carries
 * `ended`; `looks` and `observedMs` back it.
 */
internal object TrackAnalysis {

    /**
     * The wall-clock deadline for a track watch: the guard, one [PER_PICTURE_MS] budget per
     * pick, plus [SLACK_MS] of margin.
     */
    fun deadline(triggerAtMs: Long, tuning: TrackWatch.Tuning): Long =
        triggerAtMs + tuning.guardMs + tuning.picks * PER_PICTURE_MS + SLACK_MS

    /**
     * Queues the finished [watch] for analysis. Returns immediately; the verdict follows.
     * [night] selects the day or night confidence floor.
     */
    fun submit(
        context: Context,
        eventId: String,
        watch: TrackWatch<TrackCrop>,
        settings: SmartSettings,
        night: Boolean,
        trigger: JSONObject?,
        // When present, a per-event dossier with the picks, their detections and pictures
        // is built.
        record: TrackRecord? = null
    ) {
        // Only the application context is captured, because the launched coroutine keeps using it
        // after submit returns.
        val context = context.applicationContext
        // A watch without an end reason is reported as interrupted; this string feeds the logs,
        // the track block and SmartPath.conclusive.
        val ended = watch.ended?.key ?: "interrupted"
        // Logged on the caller's thread before queuing, so the watch summary is written even when
        // the analysis waits behind earlier ones or later fails.
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.MOTION, "smart", "smart_track_watch",
            mapOf(
                "eventId" to eventId, "ended" to ended,
                "observedMs" to watch.observedMs.toString(),
                "looks" to watch.looks.toString(),
                "footprints" to watch.path.size.toString(),
                "candidates" to watch.candidates.size.toString()))
        // The scope runs one analysis at a time, so this body waits for any earlier one; the
        // try/finally makes InstantPhotoStore.resume run however the body ends.
        scope.launch {
        try {
            val picks = watch.picks()
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.MOTION, "smart", "smart_track_pick",
                mapOf(
                    "eventId" to eventId,
                    "t" to picks.joinToString(",") { it.tMs.toString() },
                    "of" to watch.candidates.size.toString(),
                    "why" to "equal shares of the distance travelled",
                    "input" to picks.joinToString(",") { it.payload.size.toString() }))
            // An empty pick list throws into the catch below, which reports watchFailed without a
            // dossier.
            if (picks.isEmpty()) error("No picture kept")

            val tracking = settings.tracking
            // An explicit tracking confidence overrides the day/night default. For example, floor
            // 0.5 gives a detection floor of 0.45, or 0.15 when a record is kept; floor 0.3
            // without a record gives 0.3.
            val floor = tracking.confidence ?: SmartDecision.minConfidence(night)
            // Detection runs below the counting floor (lower still when a trail is
            // recorded), so the dossier also shows detections that were not counted.
            val floatingFloor = min(0.45f, min(floor, if (record != null) 0.15f else 1.0f))
            // Overwritten on each pick, so the accelerator reported is the one of the last engine
            // used.
            var accelerator = ""
            val detected = ArrayList<SmartPath.Sample>()
            val inferenceMs = JSONArray()
            val pickLines = ArrayList<TrackDossier.Pick>()
            for (pick in picks) {
                val payload = pick.payload
                // The engine is requested with each crop's own size and the configured
                // accelerator.
                val engine = SmartDetector.get(context, payload.size, settings.accelerator)
                accelerator = engine.accelerator
                // The measured latency covers bitmap decoding, the optional JPEG encode, scaling
                // and detection, not detection alone.
                val inferenceStart = SystemClock.elapsedRealtime()
                val bitmap = payload.toBitmap()
                // The dossier keeps the picture as JPEG; a failed encode only drops it.
                val dossierJpeg = if (record == null) null else try {
                    val buf = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, buf)
                    buf.toByteArray()
                } catch (t: Throwable) { null }
                // Scaling happens only when the bitmap width differs from the engine's square
                // input size.
                val frame = if (bitmap.width == engine.inputSize) bitmap else
                    Bitmap.createScaledBitmap(bitmap, engine.inputSize, engine.inputSize, true)
                // The frame is recycled on both paths. When no scaling happened, frame is the
                // decoded bitmap itself, which is safe to free only because its JPEG was already
                // taken above.
                val detections = try { engine.detect(frame, floatingFloor) }
                catch (t: Throwable) { frame.recycle(); throw t }
                frame.recycle()
                val inferenceLatencyMs = SystemClock.elapsedRealtime() - inferenceStart
                inferenceMs.put(inferenceLatencyMs)

                // For example, left 100 and side 200 in a 1000-wide photo give x fractions 0.1 to
                // 0.3.
                if (record != null) {
                    // The crop's slice of the full photo, as fractions of the photo.
                    val photo = doubleArrayOf(
                        payload.left / payload.photoWidth, payload.top / payload.photoHeight,
                        (payload.left + payload.side) / payload.photoWidth,
                        (payload.top + payload.side) / payload.photoHeight)
                    pickLines += TrackDossier.Pick(pick.tMs, pick.footprint, photo, payload.size,
                        inferenceLatencyMs,
                        JSONArray(detections.map { detection ->
                            val box = payload.toPhoto(detection.box())
                            // Every detection above the lower floor is listed, counted or not.
                            // Each entry carries its class key (or cocoN for an unknown class),
                            // its confidence and box rounded to 3 decimals, whether its class is
                            // selected and whether it passed counted().
                            JSONObject()
                                .put(
                                    "class",
                                    SmartSettings.KEY_BY_COCO[detection.cocoClass]
                                        ?: "coco${detection.cocoClass}")
                                .put("confidence", Math.round(detection.confidence * 1000) / 1000.0)
                                .put("box", JSONArray()
                                    .put(r3(box.left.toDouble()))
                                    .put(r3(box.top.toDouble()))
                                    .put(r3(box.right.toDouble()))
                                    .put(r3(box.bottom.toDouble())))
                                .put("selected", settings.cocoClasses.contains(detection.cocoClass))
                                .put("counted", counted(floor, detection))
                        }),
                        dossierJpeg)
                }
                // Counted detections, in photo coordinates.
                val found = detections.filter { counted(floor, it) }.map { detection ->
                    SmartObject(
                        detection.cocoClass,
                        detection.confidence,
                        payload.toPhoto(detection.box()),
                        settings.cocoClasses.contains(detection.cocoClass))
                }
                // The whole crop, in photo coordinates.
                detected += SmartPath.Sample(
                    pick.tMs, found, payload.toPhoto(Box(0.0, 0.0, 1.0, 1.0)))
            }

            // The watched path in fraction coordinates with its scene cell size.
            val footprints = watch.path.map {
                // Each path entry becomes [t, x, y, cells] with the centre as scene fractions;
                // judge receives only x and y, while block receives all four.
                val centre = it.footprint.fraction(it.footprint.cx, it.footprint.cy)
                doubleArrayOf(it.tMs.toDouble(), centre.first, centre.second, it.footprint.cells.toDouble())
            }
            val trajectory = watch.trajectory()
            // The aspect comes from the first crop only. The last argument gives judge, per look,
            // [t, centre x, centre y, top-left x, top-left y, bottom-right x, bottom-right y].
            val result = SmartPath.judge(detected, trajectory, picks.first().payload.aspect.toDouble(),
                tracking.watch.limits, tracking.reach.toDouble(), footprints.map { doubleArrayOf(it[1], it[2]) },
                watch.path.map { look ->
                    val centre = look.footprint.fraction(look.footprint.cx, look.footprint.cy)
                    // Despite the names, left holds the footprint's top-left corner and right its
                    // bottom-right corner.
                    val left = look.footprint.fraction(look.footprint.left, look.footprint.top)
                    val right = look.footprint.fraction(look.footprint.right, look.footprint.bottom)
                    doubleArrayOf(look.tMs.toDouble(),
                        centre.first, centre.second, left.first, left.second, right.first, right.second)
                })
            // Built before the depth step so SceneMetrics.measureTrack can add to it; the same
            // object then goes to both watchDecided and the dossier.
            val trackBlock = SmartPath.block(
                result, watch.observedMs, ended, watch.looks, detected.size, footprints)
                .put("inferenceMs", inferenceMs)
                .put("accelerator", accelerator)
                .put("tuning", tracking.toJson())

            // The learned depth model of this scene, measured over the watched track.
            val firstPayload = picks.first().payload
            // The scene key is derived from the trigger and the photo size, so depth measurement
            // needs a trigger.
            if (settings.depth && trigger != null) {
                val sceneKey = SceneDepthStore.key(trigger, firstPayload.photoWidth, firstPayload.photoHeight)
                val model = SceneDepthStore.model(
                    context, sceneKey,
                    SceneDepthStore.load(context, sceneKey, SceneDepthStore.learnedUnder(context)))
                // Without a learned model, the block carries on without depth metrics.
                if (model != null) SceneMetrics.measureTrack(trackBlock, model)
            }

            // The raw verdict is logged before it is judged conclusive or not.
            SmartDetect.logVerdict(eventId, result, ended, watch.observedMs)

            val conclusive = SmartPath.conclusive(ended, result.verdict)
            // A failure while building the dossier is only logged and leaves it null; the verdict
            // is still delivered.
            val dossier = if (record == null) null else try {
                val tuning = tracking.toJson()
                val verdict = JSONObject()
                    .put("night", night)
                    .put("conclusive", conclusive)
                if (trigger != null) {
                    verdict.put("camera", trigger.optString("camera"))
                        .put("rotation", trigger.optInt("rotation"))
                    val exposure = trigger.optJSONObject("exposure")
                    // A missing exposure writes JSON null, so the ev100 key is always present
                    // whenever a trigger exists.
                    verdict.put("ev100", if (exposure != null) exposure.optDouble("ev100") else JSONObject.NULL)
                        .put("burstCount", trigger.optInt("burstCount", 1))
                }
                val engine = org.json.JSONObject()
                    .put("ended", ended)
                    .put("observedMs", watch.observedMs)
                    .put("looks", watch.looks)
                    .put("minConfidence", floor.toDouble())
                    .put("floor", floatingFloor.toDouble())
                    .put("accelerator", accelerator)
                    .put("candidates", org.json.JSONArray(watch.candidates.map {
                        JSONObject().put("t", it.tMs).put("cells", it.footprint.cells)
                    }))
                TrackDossier.build(eventId, verdict, tuning, record, engine, pickLines, trackBlock)
            } catch (t: Throwable) {
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "smart", "smart_track_record_failed",
                    mapOf("eventId" to eventId, "error" to "${t.javaClass.simpleName}: ${t.message}"))
                null
            }
            // dossier is non-null only when record was given, so record here is non-null.
            if (dossier != null) MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.MOTION, "smart", "smart_track_recorded",
                mapOf(
                    "eventId" to eventId,
                    "bytes" to dossier.size.toString(),
                    "looks" to record?.looks?.size.toString(),
                    "pictures" to pickLines.count { it.jpeg != null }.toString()))
            // The daily aggregate records the verdict only when it is conclusive, and otherwise
            // records inconclusive.
            val algorithmicVerdict = if (conclusive) result.verdict else "inconclusive"
            Bx5DailyAggregator.recordTrackVerdict(algorithmicVerdict)
            if (conclusive)
                SmartDetect.watchDecided(eventId, result.verdict, trackBlock, dossier)
            else {
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "smart", "smart_track_inconclusive",
                    mapOf(
                        "eventId" to eventId, "verdict" to result.verdict, "ended" to ended,
                        "looks" to watch.looks.toString(), "then" to "ownVerdict"))
                // The dossier, if any, still travels with the failure so the trail is not lost.
                SmartDetect.watchFailed(eventId, dossier)
            }
        } catch (failure: Throwable) {
            // Virtual machine errors other than OutOfMemoryError are rethrown rather than
            // reported; OutOfMemoryError is treated as an ordinary failure.
            if (failure is VirtualMachineError && failure !is OutOfMemoryError) throw failure
            MasterLogger.log(
                MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "smart", "smart_track_failed",
                mapOf(
                    "eventId" to eventId,
                    "error" to "${failure.javaClass.simpleName}: ${failure.message}"),
                failure)
            // This path passes no dossier, even when a record was requested.
            SmartDetect.watchFailed(eventId)
        } finally {
            // Runs after every analysis, including failed ones and rethrown errors.
            InstantPhotoStore.resume(context)
            }
        }
    }

    /**
     * A detection counts only if it reaches the counting floor and its class has a settings key.
     * With floor 0.5, a 0.4 detection found at floor 0.15 appears in the dossier but is not
     * counted.
     */
    private fun counted(floor: Float, detection: Detection): Boolean =
        detection.confidence >= floor && SmartSettings.KEY_BY_COCO.containsKey(detection.cocoClass)

    /** Rounds a value to 3 decimals for the dossier's detections. */
    internal fun r3(v: Double): Double {
        // For example, 0.12345 becomes 123.45, rounds to 123 and returns 0.123.
        return Math.round(v * 1000) / 1000.0
    }

    // Analyses run strictly one at a time.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    // Analysis budget per pick.
    const val PER_PICTURE_MS = 2500L

    /**
     * The margin added in deadline(). For example, a 1000 ms guard and 3 picks give a deadline of
     * trigger + 1000 + 7500 + 2000, which is trigger + 10500 ms.
     */
    private const val SLACK_MS = 2_000L
}
