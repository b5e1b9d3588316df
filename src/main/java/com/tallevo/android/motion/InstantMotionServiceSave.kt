package com.tallevo.android.motion

import android.content.Context
import android.os.SystemClock
import com.tallevo.android.command.CommandSource
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ExifMetadata
import com.tallevo.android.util.ExifWriter
import com.tallevo.android.util.IdUtils
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.VersionManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/** Saves one event JPEG with EXIF metadata and records its timing. */
internal suspend fun CoroutineScope.instantSave(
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
