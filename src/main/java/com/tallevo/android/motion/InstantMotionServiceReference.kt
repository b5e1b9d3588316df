package com.tallevo.android.motion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.camera2.CaptureResult
import android.os.SystemClock
import com.tallevo.android.util.ConfigHelper
import java.io.File
import java.io.FileOutputStream
import java.time.ZonedDateTime
import kotlin.jvm.internal.Ref
import kotlin.math.min
import org.json.JSONObject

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
