package com.tallevo.android.motion

import android.os.SystemClock
import androidx.camera.core.ImageCapture
import androidx.core.content.ContextCompat
import com.tallevo.android.util.SensorClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

/** Takes one picture and suspends until the [ImageCapture] callback resumes with the result. */
private suspend fun acquireCapture(
    useCase: ImageCapture,
    sampler: MotionSampler,
    clock: Ref.ObjectRef<SensorClock.Bridge?>,
): MotionSampler.BenchCapture =
    suspendCancellableCoroutine { cont ->
        val takeStartedNs = SystemClock.elapsedRealtimeNanos()
        // The start time is read before takePicture, so it always precedes the callback, which
        // runs on the main executor of sampler.context.
        useCase.takePicture(
            ContextCompat.getMainExecutor(sampler.context),
            CaptureCallback(cont, clock, takeStartedNs),
        )
    }
