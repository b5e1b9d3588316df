/*
 * Turns the outcome of a motion detection cycle into structured log entries through MasterLogger,
 * with the amount of detail set by the active logging profile. Failures are logged at WARN level
 * with a reason and an optional throwable. Successful cycles log fields copied from a result JSON
 * object. The three frames are used only when the profile is DEBUG.
 */
package com.tallevo.android.motion

import com.tallevo.android.util.MasterLogger
import org.json.JSONObject

object MotionLog {
    fun failure(reason: String, error: Throwable? = null) {
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "sample", "motion_cycle_failed", mapOf("reason" to reason), error)
    }

    /**
     * Every key read below must exist in json, because JSONObject.get throws JSONException for a
     * missing key.
     */
    fun cycle(json: JSONObject, reference: MotionFrame, current: MotionFrame, difference: MotionFrame) {
        val profile = MasterLogger.getProfileInfo()["current_profile"]
        // Production keeps only four fields. A null or unrecognised profile falls through to the
        // full field set without ASCII rows.
        if (profile == "PRODUCTION") {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.MOTION,
                "test",
                "motion_test_result",
                listOf("verdict", "motionCode", "score", "referenceOnly").associateWith { json.get(it) }
            )
            return
        }

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.MOTION,
            "sample",
            "motion_cycle",
            listOf(
                "verdict",
                "detector",
                "motionCode",
                "score",
                "meanReference",
                "meanCurrent",
                "gain",
                "manual",
                "referenceOnly",
                "referenceStage",
                "exposure",
                "discardedFrames",
                "cameraOpenMs",
                "firstValidMs",
                "cycleMs"
            ).associateWith { json.get(it) }
        )
        if (profile != "DEBUG") return
        // Each text line of a frame's ascii() rendering becomes its own log entry, tagged with the
        // frame name and a zero-based row index.
        listOf("reference" to reference, "current" to current, "difference" to difference).forEach { (name, frame) ->
            frame.ascii().lines().forEachIndexed { row, pixels ->
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.MOTION, "ascii", "motion_ascii", mapOf("frame" to name, "row" to row, "pixels" to pixels))
            }
        }
    }
}
