package com.tallevo.android.motion

/**
 * Encodes the frame image at the requested quality; each call encodes again.
 */
internal class InstantMotionMonitorJpegEncoder(private val frame: InstantCameraStream.Frame) : (Int) -> ByteArray {
    override fun invoke(quality: Int): ByteArray = InstantCameraStream.encode(frame.image, quality)
}
