package com.tallevo.android.motion

import android.hardware.camera2.CaptureRequest
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import com.google.common.util.concurrent.ListenableFuture

/**
 * Enables the auto‑exposure lock on a bound [Camera] via Camera2 interop.
 *
 * @param camera a CameraX [Camera] instance already bound to a lifecycle.
 * @return the future returned by [Camera2CameraControl.setCaptureRequestOptions].
 */
fun setAeLock(camera: Camera): ListenableFuture<Void> =
    Camera2CameraControl.from(camera.cameraControl)
        .setCaptureRequestOptions(
            CaptureRequestOptions.Builder()
                .setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, true)
                .build(),
        )
