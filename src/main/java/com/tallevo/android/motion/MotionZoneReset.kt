package com.tallevo.android.motion

import android.content.Context

/**
 * Detects zones drawn for another view than the one the detector now watches: another rotation,
 * or, in instant mode, another stream geometry (the geometry names the camera id and the frame
 * size, so a zone drawn on another camera differs there too). The stream geometry is the one the
 * instant stream last opened with for that camera and rotation ([noteStream]).
 */
object MotionZoneReset {

    private const val KEY = "streamGeometry"

    /** The cause of a mismatch ("rotation", "streamGeometry"), or null when the zones still fit. */
    fun mismatch(
        zones: MotionRegions,
        p: MotionParams,
        rotation: Int,
        geometry: (camera: String, rotation: Int) -> String?,
    ): String? {
        if (zones.rotation != rotation) return "rotation"
        // A blank geometry skips the geometry check; the periodic sampler checks its own.
        if (p.mode != "instant" || zones.geometry.isBlank()) return null
        val stream = geometry(p.cameraToken, rotation) ?: return null
        return if (stream != zones.geometry) "streamGeometry" else null
    }

    /** The geometry the instant stream last opened with for [camera] and [rotation], if known. */
    fun streamGeometry(c: Context, camera: String, rotation: Int): String? =
        c.getSharedPreferences("motion_control", Context.MODE_PRIVATE).getString("$KEY|$camera|$rotation", null)

    /** Records the geometry of an opened instant stream. */
    fun noteStream(c: Context, camera: String, rotation: Int, geometry: String) {
        c.getSharedPreferences("motion_control", Context.MODE_PRIVATE).edit().putString("$KEY|$camera|$rotation", geometry).apply()
    }
}
