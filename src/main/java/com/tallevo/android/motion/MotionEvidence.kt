package com.tallevo.android.motion

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The proof of a positive decision: the changed cells of the 40×30 analysis grid (sensor
 * orientation, indices y*40+x) with the rotation that makes them upright, the burst frames
 * (40×30 luma rasters, base64) and the changed cells of each consecutive burst pair. smart.SmartProof
 * reads width, height, rotation and positivePixels; ExifEvent sheds frames and pairs first.
 */
object MotionEvidence {

    const val VERSION = 1

    fun build(d: MotionDecision.Decision, burst: List<MotionFrame>, rotation: Int): JSONObject =
        JSONObject()
            .put("version", VERSION)
            .put("width", MotionFrame.WIDTH)
            .put("height", MotionFrame.HEIGHT)
            .put("rotation", rotation)
            .put("detector", d.detector)
            .put("code", d.motionCode)
            .put("positivePixels", JSONArray(d.positivePixels))
            .put("frames", JSONArray(burst.map { Base64.encodeToString(it.bytes(), Base64.NO_WRAP) }))
            .put("pairs", JSONArray(d.pairPixels.map { JSONArray(it) }))
}
