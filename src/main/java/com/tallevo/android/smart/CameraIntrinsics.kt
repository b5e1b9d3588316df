package com.tallevo.android.smart

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.tallevo.android.util.CameraLens
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pinhole intrinsics of a Camera2 lens.
 *
 * Read from `LENS_INTRINSIC_CALIBRATION` when present, otherwise from the
 * physical focal length and sensor size.
 *
 * `focal` is the focal length as a fraction of the sensor width; `cx`/`cy`
 * are the principal point as fractions of width and height — centered is
 * 0.5/0.5. When neither source is available [of] returns null.
 */
object CameraIntrinsics {
    private const val ASPECT = 4.0 / 3.0
    private val cache = HashMap<String, Intrinsics?>()

    /**
     * Rounds to four decimals, e.g. 0.123456 becomes 0.1235.
     */
    internal fun round(v: Double) = Math.round(v * 1e4) / 1e4

    /**
     * Intrinsics of [token] at [rotation] (clockwise degrees), cached per
     * token. Quarter turns swap the principal point's axes and scale the
     * focal by [ASPECT]; a half turn mirrors the principal point.
     */
    fun of(c: Context, token: String, rotation: Int): Intrinsics? = (synchronized(cache) {
        // Only the unrotated base is cached. getOrPut treats a stored null as absent, so a lens
        // that throws or yields null is read again on every call.
        cache.getOrPut(token) { runCatching { read(c, token) }.getOrNull() }
    })?.let { base ->
        when (((rotation % 360) + 360) % 360) {
            // Focal is a fraction of width, and after a quarter turn the width was the height, so
            // 0.75 becomes 1.0 in a 4:3 frame.
            90 -> base.copy(focal = base.focal * ASPECT, cx = 1 - base.cy, cy = base.cx)
            180 -> base.copy(cx = 1 - base.cx, cy = 1 - base.cy)
            270 -> base.copy(focal = base.focal * ASPECT, cx = base.cy, cy = 1 - base.cx)
            else -> base
        }
    }

    private fun read(c: Context, token: String): Intrinsics? {
        val id = CameraLens.idFor(c, token) ?: return null
        val chars = (c.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
            .getCameraCharacteristics(id)
        // Calibration values are normalised by the active array size.
        val arr = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return null
        val pw = arr.width().toDouble()
        val ph = arr.height().toDouble()
        // Needs a positive fx; a non-positive cx or cy falls back to the centre.
        chars.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION)?.takeIf { it.size >= 4 && it[0] > 0 }?.let { k -> // [fx fy cx cy s]
            return Intrinsics(
                focal = k[0] / pw,
                cx = if (k[2] > 0) k[2] / pw else .5,
                cy = if (k[3] > 0) k[3] / ph else .5,
                source = "calibration",
            )
        }
        val mm = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
            ?: return null
        val size = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: return null
        // Focal in mm over sensor width in mm, e.g. 4.2 / 5.6 = 0.75.
        return Intrinsics(focal = mm.toDouble() / size.width, cx = .5, cy = .5, source = "lens")
    }

    /**
     * The [gravity] direction expressed in the photo frame for a BACK
     * camera at lens [token] under [rotation] (clockwise degrees), using
     * the lens's sensor orientation (90 when unreported). Null for other
     * lenses or when it can't be derived.
     */
    fun up(c: Context, token: String, rotation: Int, gravity: DoubleArray): DoubleArray? {
        val id = CameraLens.idFor(c, token) ?: return null
        val chars = (c.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
            .getCameraCharacteristics(id)
        // Front and external lenses give null.
        if (chars.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK) return null
        return upInPhoto(gravity, chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90, rotation)
    }

    fun upInPhoto(gravity: DoubleArray, sensorOrientation: Int, rotation: Int): DoubleArray? {
        val n = kotlin.math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2])
        // Earth gravity is about 9.8 m/s²; the same magnitude normalises the vector below.
        if (n < 5.0) return null // too weak to be gravity
        // Photo axes in device coordinates: turned by the sensor orientation,
        // then by the shot rotation.
        val xCw = upInPhotoCw(doubleArrayOf(1.0, 0.0), sensorOrientation)
        val yCw = upInPhotoCw(doubleArrayOf(0.0, -1.0), sensorOrientation)
        // Rotation is normalised as in of; angles that are not quarter turns keep the unrotated
        // axes.
        val (x, y) = when (((rotation % 360) + 360) % 360) {
            90 -> Pair(doubleArrayOf(-yCw[0], -yCw[1]), xCw)
            180 -> Pair(doubleArrayOf(-xCw[0], -xCw[1]), doubleArrayOf(-yCw[0], -yCw[1]))
            270 -> Pair(yCw, doubleArrayOf(-xCw[0], -xCw[1]))
            else -> Pair(xCw, yCw)
        }
        val sx = gravity[0] / n
        val sy = gravity[1] / n
        val sz = gravity[2] / n
        // Unit vector projected onto the photo axes; the depth component is
        // the negated device z.
        return doubleArrayOf(sx * x[0] + sy * x[1], sx * y[0] + sy * y[1], -sz)
    }

    private fun upInPhotoCw(v: DoubleArray, degrees: Int): DoubleArray {
        // The negated angle turns clockwise: 90 degrees maps (1, 0) to (0, -1).
        val a = Math.toRadians((-degrees).toDouble())
        val cos = Math.cos(a)
        val sin = Math.sin(a)
        return doubleArrayOf(v[0] * cos - v[1] * sin, v[0] * sin + v[1] * cos)
    }

    data class Intrinsics(val focal: Double, val cx: Double, val cy: Double, val source: String) {
        fun toJson() = JSONObject()
            .put("focal", round(focal))
            .put("principal", JSONArray().put(round(cx)).put(round(cy)))
            .put("source", source)
    }
}
