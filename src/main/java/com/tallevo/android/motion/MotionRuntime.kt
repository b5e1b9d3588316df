/*
 * Runs one motion test cycle and reports it by filling the request's resultJson and resultData
 * instead of returning a value. Instant-mode requests can stop early, either by delegating a
 * reference photo to InstantMotionService or by reporting the live status. Otherwise the cycle
 * prepares the shared reference, snapshots it, samples a burst with MotionSampler and compares the
 * burst against the snapshot with MotionDecision. It then archives frames and JSON under the app's
 * files directory and accepts the burst as the new reference. A sampling failure still produces a
 * FAILED record and archive before the original exception is rethrown.
 */
package com.tallevo.android.motion

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.LifecycleOwner
import com.tallevo.android.smart.SceneDepthStore
import com.tallevo.android.smart.SmartDetect
import com.tallevo.android.util.CameraLens
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.ExifMetadata
import com.tallevo.android.util.ExifWriter
import com.tallevo.android.util.IdUtils
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.VersionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

/** Runs motion test cycles; automatic requests go through the same method. */
object MotionRuntime {
    /**
     * State shared by every call because it lives in a singleton object. Each cycle calls prepare
     * and snapshot before sampling and accept after a successful decision. It is invalidated on
     * most failures and around warm, bench and reference-photo runs.
     */
    internal val reference = MotionReference()

    /**
     * Sampling exceptions propagate to the caller after the failure record is written. A zone
     * mismatch after sampling throws SampleException("zonesGeometryChanged") without writing a
     * failure archive, because it is raised outside the try block.
     */
    suspend fun test(
        context: Context,
        owner: LifecycleOwner,
        request: MotionTestCommand
    ) {
        // Instant reference photos bypass the sampler and the shared reference entirely.
        if (request.referencePhoto && request.params.mode == "instant") {
            val result = InstantMotionService.reference(
                context,
                request.id,
                request.params
            )
            request.resultJson = result
            request.resultData = mapOf("referencePhoto" to true)
            return
        }
        if (
            request.params.mode == "instant" && !request.warmCapture &&
            request.benchSensorFps == null
        ) {
            // Instant mode without warm capture or bench only reports the live status.
            request.resultJson = MotionController.status(context)
                .put("testKind", "live-status")
                .put("capturesTriggered", 0)
            request.resultData = mapOf("mode" to "instant", "testKind" to "live-status")
            return
        }
        // Monotonic start time. Both cycleMs and referenceAgeMs are measured from it, so
        // wall-clock changes do not affect them.
        val started = SystemClock.elapsedRealtime()
        val params = request.params
        // Warm-capture, bench and reference-photo runs invalidate the cached reference first. This
        // means prepare and snapshot below do not reuse state left by an earlier cycle.
        if (request.warmCapture || request.benchSensorFps != null || request.referencePhoto) {
            reference.invalidate()
        }
        // Read once and reused for prepare, zone validation, the decision, EXIF orientation and
        // accept, so every step of the cycle agrees on one rotation.
        val rotation = ConfigHelper.getImageRotation(context)
        val exposure = reference.prepare(
            params.cameraToken,
            params.zoneMask,
            rotation
        )
        // Taken before sampling. It is the comparison baseline and the source of
        // referenceExposure, referenceAgeMs and referenceStage; null means no reference is held.
        val previous = reference.snapshot()
        val sampler = MotionSampler(context, owner)
        val sample: MotionSampler.Sample
        try {
            sample = sampler.sample(
                params,
                if (request.forceAuto) null else exposure,
                request.archiveFirstFrames,
                request.warmCapture,
                request.benchSensorFps,
                request.referencePhoto
            )
        } catch (exception: Exception) {
            // A SampleException keeps its own reason. Otherwise a CancellationException, which is
            // also what coroutine cancellation throws, maps to "cancelled", and anything else maps
            // to "cameraError".
            val reason = (exception as? MotionSampler.SampleException)?.reason
                ?: when (exception) {
                    is CancellationException -> "cancelled"
                    else -> "cameraError"
                }
            request.resultData = mapOf("reason" to reason)
            // Busy-camera failures keep the reference, since no frames were judged; every other
            // reason discards it.
            if (reason !in setOf("cameraBusy", "cameraRecoveryBusy")) {
                reference.invalidate()
            }
            // NonCancellable lets the failure record be written even when the cycle itself was
            // cancelled; the IO dispatcher carries the file writes.
            withContext(NonCancellable + Dispatchers.IO) {
                try {
                    val last = sampler.diagnosticFrames
                        .lastOrNull { it.frame != null }
                    // Uses the last diagnostic frame that had pixels, or else a zero-filled 40×30
                    // frame (1200 bytes), so the archive always has an image to write.
                    val current = last?.frame ?: MotionFrame(ByteArray(40 * 30))
                    val reference = previous?.frame ?: current
                    // Three copies of one frame compared against a null reference serve only to
                    // produce the decision fields for the FAILED record's JSON shape.
                    val burst = List(3) { current }
                    val steady = MotionDecision.decide(
                        null,
                        burst,
                        params,
                        rotation = rotation
                    )
                    val failed = decisionJson(steady)
                        .put("status", "FAILED")
                        .put("reason", reason)
                        .put("version", "0.1")
                        .put("requestId", request.id)
                        .put("params", paramsJson(params))
                        .put("rotation", rotation)
                        .put("regime", "R2")
                        .put("bindNs", sampler.diagnosticBindNs)
                        .put(
                            "cycleMs",
                            SystemClock.elapsedRealtime() - started
                        )
                        .put(
                            "firstFrames",
                            observationsJson(sampler.diagnosticFrames)
                        )
                        .put("deliveredFrames", sampler.deliveredFrames)
                        .put(
                            "rejectionCounts",
                            JSONObject(sampler.rejectionCounts)
                        )
                    request.resultJson = failed
                    // The archive's reference is the snapshot frame when one existed, otherwise
                    // the current frame itself.
                    val written = MotionArchive.at(File(context.filesDir, "motion")).write(
                        System.currentTimeMillis(),
                        failed,
                        reference,
                        current,
                        reference.difference(current),
                        firstFrames = sampler.diagnosticFrames.mapNotNull { it.frame }
                    )
                    request.resultData = mapOf(
                        "reason" to reason,
                        "archive" to written.name
                    )
                } catch (archiveError: Exception) {
                    // Archive errors are logged and swallowed so that the sampling exception below
                    // is still rethrown. In that case resultData keeps only the reason.
                    MotionLog.failure("failureArchiveFailed", archiveError)
                }
            }
            // Rethrows the original exception after resultData, and usually resultJson, have been
            // filled.
            throw exception
        }
        // Reference-photo runs save the sample and return before any decision, archive or accept.
        // They invalidate the reference because the sample was taken for the photo.
        if (request.referencePhoto) {
            val photo = withContext(Dispatchers.IO) {
                MotionReferencePhoto.save(
                    context,
                    request.id,
                    sample,
                    params.cameraToken,
                    rotation
                )
            }
            reference.invalidate()
            request.resultJson = photo
            request.resultData = mapOf("referencePhoto" to true)
            return
        }
        val zones = MotionRegions.parse(params.zones)
        // Stored zones are stale if their camera differs, if their rotation differs, or if they
        // record a non-blank geometry that differs from the sample's. A blank geometry skips that
        // last check.
        if (
            zones != null &&
            (
                !CameraLens.same(context, zones.camera, params.cameraToken) ||
                    zones.rotation != rotation ||
                    (
                        zones.geometry.isNotBlank() &&
                            zones.geometry != sample.geometry
                        )
                )
        ) {
            reference.invalidate()
            throw MotionSampler.SampleException("zonesGeometryChanged")
        }
        val smart = SmartDetect.settings(context)
        // Depth weights are used only when smart depth is enabled. A missing depth entry for this
        // camera and rotation yields null weights.
        val depthWeights = if (smart.depth) {
            SceneDepthStore.forCamera(
                context,
                params.cameraToken,
                rotation
            )?.second?.zoneWeights()
        } else {
            null
        }
        // The baseline comes from frameForComparison with the current manual flag, and the zone
        // raster depends on nightSet. Both are null when no reference or zones exist.
        val decision = MotionDecision.decide(
            previous?.frameForComparison(sample.manual),
            sample.burst,
            params,
            rotation = rotation,
            roi = zones?.raster(params.nightSet),
            depthWeights = depthWeights
        )
        // The median of the burst stands for the current frame. On the first cycle there is no
        // previous frame, so the reference falls back to current and the archived difference
        // compares the frame with itself.
        val current = MotionFrame.median(sample.burst)
        val reference = previous?.frame ?: current
        // For MOTION the archived difference is between burst frames 1 and 2, which needs a burst
        // of at least three frames. Other verdicts compare the reference with the median, scaled
        // by the decision's gain.
        val difference = if (decision.verdict == MotionDecision.Verdict.MOTION) {
            sample.burst[1].difference(sample.burst[2])
        } else {
            reference.difference(current, decision.gain)
        }
        // Zero when there is no reference, and clamped at zero. For example, started 10_000 and
        // atMs 7_500 give 2_500 ms.
        val age = previous?.let {
            (started - it.atMs).coerceAtLeast(0L)
        } ?: 0L
        val json = (
            decisionJson(decision)
                .put("version", "0.1")
                .put("regime", "R2")
                .put("status", "SUCCESS")
                .put("requestId", request.id)
                .put("params", paramsJson(params))
                .put("rotation", rotation)
                .put("camera", params.cameraToken)
                .put("cameraId", sample.cameraId)
                .put("timestampClock", sample.timestampClock)
                .put("aeLocked", sample.aeLocked)
                .put("referenceAgeMs", age)
                .put(
                    "referenceStage",
                    when {
                        !sample.manual -> "autoCalibration"
                        previous?.manual == true -> "comparison"
                        else -> "manualBaseline"
                    }
                )
                .put("manual", sample.manual)
                .put("exposure", exposureJson(sample.exposure))
                .put(
                    "referenceExposure",
                    previous?.exposure?.let(::exposureJson)
                        ?: JSONObject.NULL
                )
                .put(
                    "requestedExposure",
                    sample.requested?.let(::exposureJson)
                        ?: JSONObject.NULL
                )
                .put("discardedFrames", sample.discardedFrames)
                .put("bindNs", sample.bindNs)
                .put(
                    "rejectionCounts",
                    JSONObject(sampler.rejectionCounts)
                )
                .put("cameraOpenMs", sample.cameraOpenMs)
                .put("firstValidMs", sample.firstValidMs)
                .put(
                    "cycleMs",
                    SystemClock.elapsedRealtime() - started
                )
                .put("firstFrames", observationsJson(sample.firstFrames))
                .put(
                    "burstMetadata",
                    JSONArray(sample.burstMetadata.map(::frameJson))
                )
            )
        // Proof, and zone details when zones parsed, are attached only to positive decisions.
        if (decision.positive) {
            json.put(
                "proof",
                MotionEvidence.build(
                    decision,
                    sample.burst,
                    rotation
                )
            )
            if (zones != null) {
                json
                    .put("zonesRevision", zones.revision)
                    .put("zones", zones.eventZones())
            }
        }
        // Nanosecond stamps become milliseconds. For example, sensorNs − requestedNs = 12_500_000
        // gives requestToExposureMs 12.5.
        sample.benchCapture?.let { bench ->
            json.put(
                "benchCapture",
                JSONObject()
                    .put("requestedNs", bench.requestedNs)
                    .put("sensorNs", bench.sensorNs)
                    .put("receivedNs", bench.receivedNs)
                    .put(
                        "requestToExposureMs",
                        (bench.sensorNs - bench.requestedNs) / 1_000_000.0
                    )
                    .put(
                        "requestToJpegMs",
                        (bench.receivedNs - bench.requestedNs) / 1_000_000.0
                    )
                    .put(
                        "requestedSensorFps",
                        request.benchSensorFps ?: JSONObject.NULL
                    )
                    .put("captureMode", "MINIMIZE_LATENCY")
                    .put("preparedWithAnalysis", true)
                    .put("automaticTrigger", false)
                    .put("file", "${request.id}.jpg")
            )
            withContext(Dispatchers.IO) {
                val dir = File(context.filesDir, "motion_bench").apply {
                    mkdirs()
                }
                // Deletes all but the 38 most recently modified jpg/json files before this cycle's
                // pair is written. With distinct request ids, at most 40 remain afterward.
                dir.listFiles()
                    ?.filter { it.extension in setOf("jpg", "json") }
                    ?.sortedByDescending { it.lastModified() }
                    ?.drop(38)
                    ?.forEach(File::delete)
                // The embedded JPEG is written as <id>.jpg. Rotation maps to EXIF orientation
                // values (90→6, 180→3, 270→8), and any other rotation maps to 1, the unrotated
                // value.
                ExifWriter.embedMetadata(
                    bench.jpeg,
                    ExifMetadata(
                        System.currentTimeMillis(),
                        IdUtils.getDeviceId(context),
                        params.cameraToken.uppercase(Locale.ROOT),
                        sample.cameraId,
                        VersionManager.getInstance().getDisplayVersion(context),
                        "DEBUG",
                        "motion test warm_capture",
                        when (rotation) {
                            90 -> 6
                            180 -> 3
                            270 -> 8
                            else -> 1
                        }
                    ),
                    context
                ).also { File(dir, "${request.id}.jpg").writeBytes(it) }
                // Written after benchCapture was added, so the saved JSON includes the bench
                // timings.
                File(dir, "${request.id}.json").writeText(json.toString())
            }
        }
        // The returned file's name is reported in resultData as the archive.
        val path = withContext(Dispatchers.IO) {
            MotionArchive.at(File(context.filesDir, "motion")).write(
                System.currentTimeMillis(),
                json,
                reference,
                current,
                difference,
                sample.burst,
                sample.firstFrames.mapNotNull { it.frame }
            )
        }
        // Accepted with the current time rather than started, so the next cycle's referenceAgeMs
        // counts from acceptance. The last argument is true only for auto (non-manual) samples.
        this.reference.accept(
            sample.burst,
            sample.exposure,
            SystemClock.elapsedRealtime(),
            params.cameraToken,
            params.zoneMask,
            rotation,
            decision,
            !sample.manual
        )
        // Warm-capture and bench cycles still accept their burst, but then discard it so later
        // cycles do not compare against a diagnostic capture.
        if (request.warmCapture || request.benchSensorFps != null || request.referencePhoto) {
            this.reference.invalidate()
        }
        request.resultJson = json
        request.resultData = mapOf(
            "verdict" to decision.verdict.name,
            "motionCode" to decision.motionCode,
            "score" to decision.score,
            "referenceOnly" to decision.referenceOnly,
            "archive" to path.name
        )
        // Manual requests are always logged; automatic ones are logged only when the logger
        // profile is not PRODUCTION.
        if (
            !request.automatic ||
            MasterLogger.getProfileInfo()["current_profile"] != "PRODUCTION"
        ) {
            MotionLog.cycle(json, reference, current, difference)
        }
    }

    /**
     * pgmIndex counts only observations that carry pixels, so it matches the position in the
     * frames list that the archive receives through mapNotNull. For example, [with, without, with]
     * gives 0, null, 1.
     */
    internal fun observationsJson(
        frames: List<MotionSampler.ObservedFrame>
    ): JSONArray {
        var exported = 0
        return JSONArray(
            frames.map { observed ->
                (observed.metadata?.let(::frameJson) ?: JSONObject())
                    .put("timestampNs", observed.timestampNs)
                    .put("receivedMs", observed.receivedMs)
                    .put(
                        "rejection",
                        observed.rejection ?: JSONObject.NULL
                    )
                    .put(
                        "pgmIndex",
                        if (observed.frame != null) exported++
                        else JSONObject.NULL
                    )
            }
        )
    }

    /**
     * Echoes every tuning parameter into both success and failure records so each archive shows
     * the settings that produced it.
     */
    fun paramsJson(p: MotionParams): JSONObject =
        JSONObject()
            .put("sensitivity", p.sensitivity)
            .put("night", p.night)
            .put("capture", p.capture)
            .put("mode", p.mode)
            .put("period", p.period)
            .put("instantFps", p.instantFps)
            .put("pixelThreshold", p.pixelThreshold)
            .put("fineGrid", p.fineGrid)
            .put("zoneEdge", p.zoneEdge)
            .put("zoneRatio", p.zoneRatio)
            .put("minZones", p.minZones)
            .put("zoneMask", p.zoneMask)
            .put("confirm", p.confirm)
            .put("cooldownMs", p.cooldownMs)
            .put("dailyQuota", p.dailyQuota)
            .put("minEv", p.minEv)
            .put("zones", p.zones)

    /**
     * Shared by the success and failure paths; callers add status and the other cycle fields
     * afterward.
     */
    internal fun decisionJson(d: MotionDecision.Decision): JSONObject =
        JSONObject()
            .put("verdict", d.verdict.name)
            .put("detector", d.detector)
            .put("motionCode", d.motionCode)
            .put("score", d.score)
            .put("ratios", JSONArray(d.ratios))
            .put("meanReference", d.meanReference)
            .put("meanCurrent", d.meanCurrent)
            .put("gain", d.gain)
            .put("referenceOnly", d.referenceOnly)
            .put("recalibrate", d.recalibrate)

    /**
     * Serialises both the sample exposure and the reference and requested exposures in one shape.
     */
    private fun exposureJson(e: MotionExposure): JSONObject =
        JSONObject()
            .put("exposureNs", e.exposureNs)
            .put("iso", e.iso)
            .put("aperture", e.aperture)
            .put("ev100", e.ev100)

    /**
     * Missing values are written as JSONObject.NULL so the keys stay present; org.json's put with
     * a Kotlin null would remove the key instead.
     */
    private fun frameJson(m: MotionAcquisition.Metadata): JSONObject =
        JSONObject()
            .put("timestampNs", m.timestampNs)
            .put("exposureNs", m.exposureNs ?: JSONObject.NULL)
            .put("iso", m.iso ?: JSONObject.NULL)
            .put("aperture", m.aperture ?: JSONObject.NULL)
            .put("aeState", m.aeState ?: JSONObject.NULL)
            .put("frameDurationNs", m.frameDurationNs ?: JSONObject.NULL)
}
