package com.tallevo.android.motion

/**
 * Re-encodes the kept NV21 frame at the requested quality on every call.
 */
internal class InstantMotionMonitorNv21Encoder(private val kept: PreRoll.Kept) : (Int) -> ByteArray {
    override fun invoke(quality: Int): ByteArray =
        InstantCameraStream.encodeNv21(kept.nv21, kept.width, kept.height, quality)
}
