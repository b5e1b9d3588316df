/*
 * Turns one CameraX in-memory capture into a result for a suspended coroutine: it resumes with the
 * first plane's bytes and three timestamps, or with an exception. Both callbacks check isActive
 * first, so a cancelled or already resumed continuation is left alone.
 */
package com.tallevo.android.motion

import android.os.SystemClock
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import com.tallevo.android.motion.MotionSampler.BenchCapture
import com.tallevo.android.motion.MotionSampler.SampleException
import com.tallevo.android.util.SensorClock
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref

class BenchCaptureCallback(
    private val continuation: CancellableContinuation<BenchCapture>,
    private val clock: Ref.ObjectRef<SensorClock.Bridge?>,
    private val requestedNs: Long,
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        // use closes the image on every path, including when the continuation is no longer active.
        image.use {
            if (continuation.isActive) {
                val receivedNs = SystemClock.elapsedRealtimeNanos()
                val bytes = ByteArray(image.planes[0].buffer.remaining()).also(image.planes[0].buffer::get)
                // When a bridge is set, the sensor timestamp is mapped through toRealtimeNs; with
                // a null element the raw timestamp is compared as is.
                val frameNs = clock.element?.toRealtimeNs(image.imageInfo.timestamp)
                    ?: image.imageInfo.timestamp
                // Only frames stamped between request and arrival, inclusive, are accepted:
                // requested 1000, frame 1500, received 2000 resumes, while frame 900 fails.
                if (requestedNs <= frameNs && frameNs <= receivedNs) {
                    continuation.resume(BenchCapture(bytes, requestedNs, frameNs, receivedNs))
                } else continuation.resumeWithException(SampleException("invalidCaptureTimestamp"))
            }
        }
    }

    override fun onError(exception: ImageCaptureException) {
        if (continuation.isActive) continuation.resumeWithException(exception)
    }
}
