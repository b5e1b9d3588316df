package com.tallevo.android.motion

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import com.tallevo.android.util.SensorClock
import kotlinx.coroutines.channels.Channel

/**
 * Camera2 capture callback that forwards per-frame capture metadata to
 * [MotionSampler].
 *
 * Pushes [MotionSampler.Event.Result] (with [MotionAcquisition.Metadata]) or
 * [MotionSampler.Event.Failure] into the shared [Channel].
 *
 * @param bridge    Bridge for converting the sensor timestamp to realtime
 *                  nanoseconds.
 * @param events    Shared event channel.
 */
internal class AcquisitionCaptureCallback(
    private val bridge: SensorClock.Bridge,
    private val events: Channel<MotionSampler.Event>,
) : CameraCaptureSession.CaptureCallback() {

    /**
     * Converts [CaptureResult.SENSOR_TIMESTAMP] to realtime nanoseconds via the
     * [bridge], constructs [MotionAcquisition.Metadata] from the exposure / AE
     * fields (some may be null), and offers it inside a
     * [MotionSampler.Event.Result] to the shared channel. Results without a
     * sensor timestamp are ignored.
     */
    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult,
    ) {
        // A result without a sensor timestamp produces no event, so the sampler never sees that
        // frame.
        val sensorTs = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: return
        // Convert the sensor timestamp to the realtime clock.
        val realtimeNs = bridge.toRealtimeNs(sensorTs)

        // Missing exposure fields stay null rather than getting defaults; the Float aperture is
        // widened to Double.
        val md = MotionAcquisition.Metadata(
            realtimeNs,
            exposureNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
            iso = result.get(CaptureResult.SENSOR_SENSITIVITY),
            aperture = result.get(CaptureResult.LENS_APERTURE)?.toDouble(),
            aeState = result.get(CaptureResult.CONTROL_AE_STATE),
            frameDurationNs = result.get(CaptureResult.SENSOR_FRAME_DURATION),
        )
        // trySend never suspends the camera callback thread; if the channel is full or closed, the
        // result is dropped and the return value is ignored.
        events.trySend(MotionSampler.Event.Result(md))
    }

    /**
     * Called if the capture request fails.
     *
     * Wraps the failure in a [MotionSampler.SampleException] and emits a
     * [MotionSampler.Event.Failure].
     */
    override fun onCaptureFailed(
        session: CameraCaptureSession,
        request: CaptureRequest,
        failure: CaptureFailure,
    ) {
        // Only the fixed message is carried, not the CaptureFailure reason or frame number, and a
        // full channel drops this event too.
        events.trySend(
            MotionSampler.Event.Failure(
                MotionSampler.SampleException("captureFailed"),
            ),
        )
    }
}
