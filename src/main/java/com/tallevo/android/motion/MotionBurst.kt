/*
 * Collects up to `MotionParams.BURST_FRAMES` frames whose metadata stays compatible with the
 * exposure of the first accepted frame, as judged by `MotionAcquisition.rejection`. Each offer
 * must have a later timestamp than the previous one and be at least 300 ms after it. When the
 * exposure differs, the burst either rejects the frame or restarts with it as the new first frame.
 */
package com.tallevo.android.motion

/** Collects a burst of up to three frames taken with a matching exposure. */
class MotionBurst(
    private val allowExposureRebase: Boolean
) {
    private val images = mutableListOf<MotionFrame>()
    private val observations = mutableListOf<MotionAcquisition.Metadata>()

    val frames: List<MotionFrame> get() = images.toList()
    val metadata: List<MotionAcquisition.Metadata> get() = observations.toList()
    val exposure: MotionExposure? get() = observations.firstOrNull()?.exposure()

    fun offer(frame: MotionFrame, meta: MotionAcquisition.Metadata, bindNs: Long): Result {
        // Callers must stop offering once the burst is full, and every offered frame must carry an
        // exposure.
        require(images.size < MotionParams.BURST_FRAMES && meta.exposure() != null)
        val previous = observations.lastOrNull()
        if (previous != null && meta.timestampNs <= previous.timestampNs) return Result.TOO_SOON
        var restarted = false
        val anchor = exposure
        if (anchor != null && MotionAcquisition.rejection(meta, bindNs, anchor) != null) {
            if (!allowExposureRebase) return Result.EXPOSURE_MISMATCH
            // After a restart, `latest` is null, so the new first frame skips the spacing check.
            images.clear()
            observations.clear()
            restarted = true
        }
        val latest = observations.lastOrNull()
        if (latest != null && meta.timestampNs - latest.timestampNs < MIN_SPACING_NS) {
            return Result.TOO_SOON
        }
        images += frame
        observations += meta
        return if (restarted) Result.RESTARTED else Result.ACCEPTED
    }

    enum class Result { ACCEPTED, RESTARTED, TOO_SOON, EXPOSURE_MISMATCH }

    companion object {
        private const val MIN_SPACING_NS = 300_000_000L
    }
}
