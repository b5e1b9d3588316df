/*
 * Saves a sampler's grayscale reference image as a rotated PNG with a JSON metadata file, and
 * reads that metadata back by id. Both files use the id as their name inside one app-private
 * directory, and older files are pruned before each save.
 */
package com.tallevo.android.motion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.File
import java.io.FileOutputStream
import java.time.ZonedDateTime
import org.json.JSONObject

internal object MotionReferencePhoto {
    fun directory(c: Context): File =
        File(c.filesDir, "motion_reference_photos").apply { mkdirs() }

    fun metadata(c: Context, id: String): JSONObject? =
        id.takeIf { it.matches(Regex("[a-f0-9-]{36}")) }?.let {
            runCatching { JSONObject(File(directory(c), "$it.json").readText()) }.getOrNull()
        }

    fun save(
        c: Context,
        id: String,
        sample: MotionSampler.Sample,
        camera: String,
        rotation: Int,
    ): JSONObject {
        val reference = checkNotNull(sample.referenceImage) { "Missing reference image" }
        // Each luminance byte becomes an opaque gray pixel: byte -1 masks to 255 and yields
        // 0xFFFFFFFF.
        val argb = IntArray(reference.y.size) { i ->
            val value = reference.y[i].toInt() and 0xff
            (0xff shl 24) or (value shl 16) or (value shl 8) or value
        }
        val gray = Bitmap.createBitmap(
            argb, reference.width, reference.height, Bitmap.Config.ARGB_8888,
        )
        val image = Bitmap.createBitmap(
            gray, 0, 0, gray.width, gray.height,
            Matrix().apply { postRotate(rotation.toFloat()) }, false,
        )
        val directory = directory(c)
        // Keep only the six most recently modified files.
        directory.listFiles()
            ?.sortedByDescending { it.lastModified() }
            ?.drop(6)
            ?.forEach { it.delete() }
        val meta = JSONObject()
            .put("photoId", id)
            .put("camera", camera)
            .put("cameraId", sample.cameraId)
            .put("rotation", rotation)
            .put("geometry", sample.geometry)
            .put("width", image.width)
            .put("height", image.height)
            .put("datetime", ZonedDateTime.now().toString())
            .put("imageSource", "analysis")
        try {
            FileOutputStream(File(directory, "$id.png")).use {
                // A failed compression throws here, so no metadata file is written for it.
                check(image.compress(Bitmap.CompressFormat.PNG, 100, it))
            }
            File(directory, "$id.json").writeText(meta.toString())
        } finally {
            // createBitmap may return the source itself when the rotation is zero, so the bitmap
            // is recycled only once.
            if (image !== gray) image.recycle()
            gray.recycle()
        }
        return meta
    }
}
