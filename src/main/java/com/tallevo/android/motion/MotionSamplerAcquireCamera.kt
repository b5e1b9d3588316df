package com.tallevo.android.motion

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import com.tallevo.android.local.FramingController
import com.tallevo.android.motion.MotionSampler.Event
import com.tallevo.android.motion.MotionSampler.ReferenceImage
import com.tallevo.android.motion.MotionSampler.SampleException
import com.tallevo.android.util.CameraLens
import com.tallevo.android.util.SensorClock
import kotlinx.coroutines.channels.Channel
import kotlin.jvm.internal.Ref
import java.util.concurrent.ExecutorService

@Suppress("LongParameterList")
internal suspend fun MotionSampler.acquireCamera(
    providerRef: Ref.ObjectRef<ProcessCameraProvider?>,
    params: MotionParams,
    cameraIdRef: Ref.ObjectRef<String?>,
    clockRef: Ref.ObjectRef<SensorClock.Bridge?>,
    exposure: MotionExposure?,
    actualExposureRef: Ref.ObjectRef<MotionExposure?>,
    aeLockAvailableRef: Ref.BooleanRef,
    sensorFps: Int?,
    analysisRef: Ref.ObjectRef<ImageAnalysis?>,
    bindNsRef: Ref.LongRef,
    warmCapture: Boolean,
    stillRef: Ref.ObjectRef<ImageCapture?>,
    events: Channel<Event>,
    executor: ExecutorService,
    referencePhoto: Boolean,
): Camera {
    // The provider is stored before any check below can throw, so the caller holds it even when
    // acquisition fails.
    val provider = awaitResult(ProcessCameraProvider.getInstance(context)).also {
        providerRef.element = it
    }
    // The lambda throws SampleException itself, so a busy framing session surfaces as that
    // exception rather than an IllegalStateException.
    check(!FramingController.isAnySessionActive()) { throw SampleException("cameraBusy") }
    // An unresolved token falls back to the default back camera; otherwise only the camera with
    // the matching Camera2 id passes the filter.
    val selector = CameraLens.idFor(context, params.cameraToken)
        ?.let { id ->
            CameraSelector.Builder()
                .addCameraFilter { infos -> infos.filter { Camera2CameraInfo.from(it).cameraId == id } }
                .build()
        } ?: CameraSelector.DEFAULT_BACK_CAMERA
    val info = selector.filter(provider.availableCameraInfos).firstOrNull()
        ?: throw SampleException("cameraUnavailable")
    val camera2 = Camera2CameraInfo.from(info)
    cameraIdRef.element = camera2.cameraId
    // Frame timestamps must be convertible to the realtime clock; a source the bridge cannot map
    // rejects the camera.
    val clockBridge = SensorClock.bridge(camera2.getCameraCharacteristic(
        CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE))
        ?: throw SampleException("unsupportedTimestampClock")
    clockRef.element = clockBridge
    if (exposure != null) {
        val modes = camera2.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)
        // A null mode list counts as unsupported, as does a list without AE_MODE_OFF.
        check(modes?.contains(CameraCharacteristics.CONTROL_AE_MODE_OFF) == true) { throw SampleException("manualExposureUnavailable") }
        val exposureRange = camera2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
            ?: throw SampleException("manualExposureUnavailable")
        val isoRange = camera2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
            ?: throw SampleException("manualIsoUnavailable")
        // Requests are clamped to the device range, e.g. exposure 200_000_000 ns against a range
        // of 1_000..100_000_000 becomes 100_000_000.
        actualExposureRef.element = exposure.copy(
            exposureNs = exposureRange.clamp(exposure.exposureNs),
            iso = isoRange.clamp(exposure.iso),
        )
    } else {
        // A missing characteristic counts as no AE lock.
        val lockSupported = camera2.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE) == true
        if (!lockSupported) {
            // Only an emulator may proceed without AE lock; the flag is cleared and never set true
            // here.
            check(SensorClock.isEmulator()) {
                throw SampleException("aeLockUnavailable")
            }
            aeLockAvailableRef.element = false
        }
    }
    // KEEP_ONLY_LATEST drops frames while the analyzer is busy instead of queueing them.
    val analysisBuilder = ImageAnalysis.Builder()
        .setTargetResolution(Size(640, 480))
        .setTargetRotation(Surface.ROTATION_270)
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
    val interop = Camera2Interop.Extender(analysisBuilder)
    // A fixed rate needs an exact listed range: 30 becomes Range(30, 30), which a device listing
    // only 15..30 rejects.
    sensorFps?.let { fps ->
        val range = Range(fps, fps)
        val supported = camera2.getCameraCharacteristic(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        check(supported?.contains(range) == true) { throw SampleException("unsupportedSensorFps") }
        interop.setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
    }
    val actual = actualExposureRef.element
    if (actual != null) {
        interop.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_OFF)
        interop.setCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME, actual.exposureNs)
        if (interop.setCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY, actual.iso) == null) {
            interop.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON)
        }
    } else {
        interop.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON)
    }
    interop.setSessionCaptureCallback(SessionCaptureCallback(clockBridge, events))
    analysisBuilder.build().apply {
        setAnalyzer(executor) { image ->
            image.use {
                // Read before any decoding, so it marks arrival rather than processing time.
                val receivedMs = SystemClock.elapsedRealtime()
                val frameNs = clockBridge.toRealtimeNs(image.imageInfo.timestamp)
                // trySend never suspends the analyzer thread.
                events.trySend(
                    try {
                        val plane = image.planes.firstOrNull()
                            ?: throw IllegalArgumentException("Missing Y plane")
                        val grid = MotionAcquisition.decimate(
                            plane.buffer, image.width, image.height,
                            plane.rowStride, plane.pixelStride,
                        )
                        val matrix = FloatArray(9).also {
                            image.imageInfo.sensorToBufferTransformMatrix.getValues(it)
                        }
                        // Encodes size and sensor-to-buffer matrix as "WxH:m0,...,m8", so any
                        // geometry change yields a different token.
                        val token = "${image.width}x${image.height}:${matrix.joinToString(",")}"
                        val gray = if (referencePhoto) {
                            // The duplicate gets its own position and limit; reads are absolute
                            // from the buffer's current position.
                            val source = plane.buffer.duplicate()
                            val origin = source.position()
                            val luma = ByteArray(image.width * image.height)
                            // Index 1281 at width 640 gives x=1, y=2, read at origin + 2*rowStride
                            // + pixelStride, skipping row padding.
                            repeat(luma.size) { index ->
                                val x = index % image.width
                                val y = index / image.width
                                luma[index] = source.get(
                                    origin + (y * plane.rowStride) + (x * plane.pixelStride))
                            }
                            ReferenceImage(luma, image.width, image.height)
                        } else null
                        Event.Image(grid, frameNs, receivedMs,
                            invalidReason = null, bufferToSource = token, referenceImage = gray)
                    } catch (_: IllegalArgumentException) {
                        // Malformed frame geometry is reported per frame.
                        Event.Image(null, frameNs, receivedMs, "invalid_y_plane")
                    } catch (e: Exception) {
                        // Any other error becomes an event instead of escaping on the executor
                        // thread.
                        Event.Failure(e)
                    },
                )
            }
        }
        analysisRef.element = this
    }
    // Recorded immediately before binding.
    bindNsRef.element = SystemClock.elapsedRealtimeNanos()
    diagnosticBindNs = bindNsRef.element
    val useCases = if (warmCapture) {
        stillRef.element = ImageCapture.Builder()
            .setTargetResolution(Size(4000, 3000))
            .setTargetRotation(Surface.ROTATION_270)
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        // Both are non-null: the analysis was stored above and the capture just built.
        arrayOf<UseCase>(analysisRef.element!!, stillRef.element!!)
    } else {
        arrayOf<UseCase>(analysisRef.element!!)
    }
    return provider.bindToLifecycle(owner, selector, *useCases)
}
