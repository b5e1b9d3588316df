/*
 * Checks per-frame camera metadata and turns the analysis luma plane into a MotionFrame.
 * Metadata.exposure() yields an exposure only when exposure time, ISO and aperture are all present
 * and positive, and rejection() relies on it before reading those fields. decimate() checks the
 * 640x480 geometry and strides before copying bytes from the buffer's current position.
 */
package com.tallevo.android.motion

import android.hardware.camera2.CameraMetadata
import java.nio.ByteBuffer
import kotlin.math.abs

/** Validates per-frame capture metadata and decimates the analysis luma plane. */
object MotionAcquisition {
    const val FIRST_VALID_TIMEOUT_MS = 2_500L
    const val CYCLE_TIMEOUT_MS = 5_000L

    data class Metadata(
        val timestampNs: Long,
        val exposureNs: Long?,
        val iso: Int?,
        val aperture: Double?,
        val aeState: Int?,
        val frameDurationNs: Long? = null,
    ) {
        /** The exposure triple, or null when any part is missing, non-positive or not finite. */
        fun exposure(): MotionExposure? =
            if ((exposureNs ?: 0L) > 0L && (iso ?: 0) > 0 &&
                (aperture ?: 0.0).let { it > 0.0 && !it.isInfinite() && !it.isNaN() }
            ) {
                MotionExposure(exposureNs!!, iso!!, aperture!!)
            } else {
                null
            }
    }

    /** Reason the frame is unusable, or null when it is accepted. */
    fun rejection(
        meta: Metadata,
        bindNs: Long,
        manual: MotionExposure?,
        requireLocked: Boolean = false,
    ): String? {
        // Checks run in order and the first failure is the reason returned, so a stale frame
        // reports stale_timestamp even if its exposure is also missing.
        if (meta.timestampNs < bindNs) return "stale_timestamp"
        if (meta.exposure() == null) return "missing_exposure"
        if (manual != null) {
            // More than 5 % relative deviation from the requested manual value.
            fun mismatched(actual: Long, reference: Long) =
                abs(actual - reference).toDouble() / reference > 0.05
            // Example: manual 10,000,000 ns and actual 10,600,000 ns give 0.06, which exceeds
            // 0.05, so the frame is rejected.
            if (mismatched(meta.exposureNs!!, manual.exposureNs)) return "exposure_mismatch"
            if (mismatched(meta.iso!!.toLong(), manual.iso.toLong())) return "iso_mismatch"
        } else {
            val state = meta.aeState
            // Without requireLocked, LOCKED or CONVERGED passes; with it, only LOCKED passes. A
            // null aeState always fails.
            if (state != CameraMetadata.CONTROL_AE_STATE_LOCKED &&
                !(!requireLocked && state == CameraMetadata.CONTROL_AE_STATE_CONVERGED)
            ) {
                return if (requireLocked) "ae_not_locked" else "ae_not_converged"
            }
        }
        return null
    }

    fun decimate(
        y: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
    ): MotionFrame {
        require(width == 640 && height == 480) { "Unexpected analysis dimensions" }
        require(pixelStride > 0 && rowStride >= pixelStride * (width - 1).toLong() + 1) { "Invalid Y row stride" }
        val frameOffset = y.position()
        // The last pixel's index must lie below the limit: with rowStride 640 and pixelStride 1
        // that is offset + 307,199.
        require(frameOffset + rowStride * (height - 1).toLong() + pixelStride * (width - 1).toLong() < y.limit()) { "Truncated Y plane" }
        val frameBytes = ByteArray(y.limit() - frameOffset)
        // Reading through a duplicate leaves the caller's buffer position unchanged.
        y.duplicate().get(frameBytes)
        return MotionFrame.ofLuma(frameBytes, 0, width, height, rowStride, pixelStride)
    }
}
