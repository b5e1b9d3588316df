/*
 * Holds the reference snapshot that new motion samples are compared against, along with the
 * exposure to reuse. Callers use prepare before a capture, where a null result calls for a
 * calibration burst, and then accept with the outcome. onTriggered and any change of camera, mask
 * or rotation invalidate it. Every method is synchronized on the instance, so these fields change
 * together across threads.
 */
package com.tallevo.android.motion

internal class MotionReference {
    data class Snapshot(
        val frame: MotionFrame,
        val exposure: MotionExposure,
        val atMs: Long,
        val camera: String,
        val mask: Int,
        val rotation: Int,
        val manual: Boolean = false,
    ) {
        /**
         * A frame is returned only when a snapshot stored from a regular burst is matched with a
         * regular sample, because calibration snapshots store manual as false.
         */
        fun frameForComparison(sampleManual: Boolean): MotionFrame? =
            frame.takeIf { manual && sampleManual }
    }

    private var cycles = 0
    private var stored: Snapshot? = null
    private var valid = false
    private var recalibrate = true

    @Synchronized
    fun snapshot(): Snapshot? = stored?.takeIf { valid }

    @Synchronized
    fun ageMs(nowMs: Long): Long = stored?.let { (nowMs - it.atMs).coerceAtLeast(0) } ?: 0

    @Synchronized
    fun invalidate() {
        valid = false
        recalibrate = true
    }

    @Synchronized
    fun prepare(camera: String, mask: Int, rotation: Int): MotionExposure? {
        val previous = stored
        if (previous != null &&
            (previous.camera != camera || previous.mask != mask || previous.rotation != rotation)
        ) {
            invalidate()
        }
        // Reuse the stored exposure until a recalibration or 20 cycles have passed.
        return stored?.exposure?.takeIf { valid && !recalibrate && cycles < MotionParams.RECALIBRATION_CYCLES }
    }

    @Synchronized
    fun accept(
        burst: List<MotionFrame>,
        exposure: MotionExposure,
        nowMs: Long,
        camera: String,
        mask: Int,
        rotation: Int,
        decision: MotionDecision.Decision,
        calibration: Boolean,
    ) {
        if (calibration) {
            cycles = 0
            recalibrate = false
        } else {
            cycles++
        }
        // A positive burst never replaces the reference, so a moving scene does not become the new
        // baseline. The stored frame is the median of the burst.
        if (calibration || !decision.positive) {
            stored = Snapshot(
                MotionFrame.median(burst), exposure, nowMs, camera, mask, rotation,
                !calibration,
            )
            valid = true
        }
        if (decision.recalibrate) recalibrate = true
    }

    @Synchronized
    fun onTriggered() {
        invalidate()
    }
}
