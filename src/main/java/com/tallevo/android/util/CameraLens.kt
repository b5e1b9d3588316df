package com.tallevo.android.util

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/**
 * Maps the lens words of the commands (default, back, front, main, wide, telephoto, external)
 * to Camera2 camera ids.
 *
 * default, back and main are one lens: the first back camera. wide is the back camera with the
 * shortest focal length and telephoto the one with the longest, when they are other cameras
 * than main; front and external are the first camera facing that way.
 */
object CameraLens {

    private val BACK_ALIASES = setOf("default", "back", "main")

    /** The Camera2 id of [token] on this device, or null when the device has no such lens. */
    fun idFor(context: Context, token: String?): String? {
        val word = (token ?: "default").lowercase()
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return null
        val cameras = runCatching {
            manager.cameraIdList.map { id -> id to manager.getCameraCharacteristics(id) }
        }.getOrNull() ?: return null
        fun facing(f: Int) = cameras.filter { it.second.get(CameraCharacteristics.LENS_FACING) == f }
        val backs = facing(CameraCharacteristics.LENS_FACING_BACK)
        val main = backs.firstOrNull()?.first
        fun focal(c: CameraCharacteristics): Float =
            c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull() ?: Float.NaN
        return when (word) {
            in BACK_ALIASES -> main
            "front" -> facing(CameraCharacteristics.LENS_FACING_FRONT).firstOrNull()?.first
            "external" -> facing(CameraCharacteristics.LENS_FACING_EXTERNAL).firstOrNull()?.first
            "wide" -> backs.filter { !focal(it.second).isNaN() }.minByOrNull { focal(it.second) }
                ?.first?.takeIf { it != main }
            "telephoto" -> backs.filter { !focal(it.second).isNaN() }.maxByOrNull { focal(it.second) }
                ?.first?.takeIf { it != main }
            else -> null
        }
    }

    /**
     * The usual Camera2 id of [token] without asking the device (0 = first back camera,
     * 1 = front, 2 = the second back camera, the wide one); null for lenses with no usual id.
     */
    fun preferredId(token: String?): String? = when ((token ?: "default").lowercase()) {
        in BACK_ALIASES -> "0"
        "front" -> "1"
        "wide" -> "2"
        else -> null
    }

    /** True when the two lens words name the same camera on this device (default = back = main). */
    fun same(context: Context, a: String?, b: String?): Boolean {
        val x = canonical(a)
        val y = canonical(b)
        if (x == y) return true
        val idA = idFor(context, x)
        return idA != null && idA == idFor(context, y)
    }

    private fun canonical(token: String?): String {
        val word = (token ?: "default").lowercase()
        return if (word in BACK_ALIASES) "back" else word
    }
}
