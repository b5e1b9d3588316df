package com.tallevo.android.motion

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.tallevo.android.service.CameraService
import com.tallevo.android.util.CameraRecoveryManager
import com.tallevo.android.util.SensorClock
import com.google.common.util.concurrent.ListenableFuture
import java.util.LinkedHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs one motion acquisition on the back camera: binds analysis (and optionally a still capture),
 * collects a three-frame burst, then unbinds. Rejection counts accumulate across calls on the same
 * instance.
 */
class MotionSampler(private val context: Context, private val owner: LifecycleOwner) {
    data class Sample(
        val burst: List<MotionFrame>,
        val exposure: MotionExposure,
        val manual: Boolean,
        val discardedFrames: Int,
        val cameraOpenMs: Long,
        val firstValidMs: Long,
        /** The first observed frames of the acquisition, rejected ones included. */
        val firstFrames: List<ObservedFrame>,
        /** Metadata of the frames in the burst. */
        val burstMetadata: List<MotionAcquisition.Metadata>,
        /** SystemClock.elapsedRealtimeNanos at camera bind. */
        val bindNs: Long,
        /** The exposure request this sample was opened with. */
        val requested: MotionExposure?,
        /** Camera id this sample ran on. */
        val cameraId: String,
        /** Post-burst JPEG snapshot; null when it was not requested. */
        val benchCapture: BenchCapture? = null,
        val geometry: String = "",
        val referenceImage: ReferenceImage? = null,
        /** Name of the sensor clock bridge, "realtime" without one. */
        val timestampClock: String = "realtime",
        val aeLocked: Boolean = true,
    )

    /** A frame observed during acquisition, with its rejection reason if any. */
    data class ObservedFrame(
        val frame: MotionFrame?,
        val metadata: MotionAcquisition.Metadata?,
        val timestampNs: Long,
        val receivedMs: Long,
        val rejection: String?,
    )

    /** Y plane of a reference image. */
    data class ReferenceImage(val y: ByteArray, val width: Int, val height: Int)

    /** Post-burst JPEG snapshot (bench checks). */
    data class BenchCapture(val jpeg: ByteArray, val requestedNs: Long, val sensorNs: Long, val receivedNs: Long)

    /**
     * Carries a short reason code such as "timeout", "cameraBusy", "noFrame", "noUsableFrame" or
     * "cameraError".
     */
    class SampleException(val reason: String, cause: Throwable? = null) : Exception(reason, cause)

    /**
     * Camera callbacks and the analyzer post these into one channel so all matching happens on the
     * acquiring coroutine.
     */
    private sealed class Event {
        data class Result(val metadata: MotionAcquisition.Metadata) : Event()
        data class Image(
            val frame: MotionFrame?,
            val timestamp: Long,
            val receivedMs: Long,
            val error: String?,
            val geometry: String = "",
            val full: ReferenceImage? = null,
        ) : Event()
        data class Failure(val cause: Throwable) : Event()
    }

    /**
     * Only incremented in this class, so counts add up over every sample call on this instance.
     */
    val rejectionCounts = LinkedHashMap<String, Int>()
    var diagnosticFrames: List<ObservedFrame> = emptyList()
        private set
    var diagnosticBindNs: Long = 0
        private set
    /** Frames delivered by the camera; tells "noFrame" from "noUsableFrame". */
    var deliveredFrames: Int = 0
        private set

    @Throws(SampleException::class)
    suspend fun sample(
        params: MotionParams,
        exposure: MotionExposure?,
        recordFirstFrames: Boolean = true,
        warmCapture: Boolean = false,
        sensorFps: Int? = null,
        referencePhoto: Boolean = false,
    ): Sample {
        // Passing warmCapture or sensorFps fails with IllegalArgumentException, not
        // SampleException.
        require(!warmCapture && sensorFps == null)
        // The lazy message block throws, so a pending recovery surfaces as
        // SampleException("cameraRecoveryBusy") rather than IllegalStateException.
        check(!CameraRecoveryManager.getInstance(context).isMotionRecoveryPending()) {
            throw SampleException("cameraRecoveryBusy")
        }
        val cameraService = CameraService.getInstance(context)
        // The motion camera is held exclusively for the whole acquisition.
        return cameraService.withMotionCameraLock {
            // This 5 s bound covers binding, the burst and the optional still; reason codes thrown
            // inside acquire propagate unchanged.
            val sample = withTimeoutOrNull(5_000) {
                acquire(params, exposure, recordFirstFrames, warmCapture, sensorFps, referencePhoto)
            } ?: throw SampleException("timeout")
            // Camera open time measured from the bind instant.
            sample.copy(
                cameraOpenMs = (SystemClock.elapsedRealtimeNanos() - sample.bindNs) / 1_000_000,
            )
        } ?: throw SampleException("cameraBusy")
    }

    @OptIn(ExperimentalCamera2Interop::class)
    private suspend fun acquire(
        params: MotionParams, exposure: MotionExposure?, recordFirstFrames: Boolean,
        warmCapture: Boolean, sensorFps: Int?, referencePhoto: Boolean,
    ): Sample {
        val executor = Executors.newSingleThreadExecutor()
        // Sends use trySend, so with 64 buffered events further events are dropped instead of
        // blocking camera threads.
        val events = Channel<Event>(64)
        var provider: ProcessCameraProvider? = null
        var analysis: ImageAnalysis? = null
        var imageCapture: ImageCapture? = null
        var bindNs = 0L
        var requested: MotionExposure? = exposure
        var cameraId = ""
        var bridge: SensorClock.Bridge? = null
        var aeLocked = true
        try {
            try {
                val camera: Camera = withContext(Dispatchers.Main.immediate) {
                    val cameraProvider = ProcessCameraProvider.getInstance(context).awaitResult()
                    provider = cameraProvider
                    val analysisBuilder = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    // Capture results carry the metadata matched to frames by timestamp.
                    Camera2Interop.Extender(analysisBuilder).setSessionCaptureCallback(
                        object : CameraCaptureSession.CaptureCallback() {
                            override fun onCaptureCompleted(
                                session: CameraCaptureSession,
                                request: CaptureRequest,
                                result: TotalCaptureResult,
                            ) {
                                // Metadata is keyed by its sensor timestamp and later paired with
                                // the image of the same timestamp.
                                events.trySend(Event.Result(MotionAcquisition.metadata(result)))
                            }
                        },
                    )
                    val imageAnalysis = analysisBuilder.build()
                    imageAnalysis.setAnalyzer(executor) { image ->
                        try {
                            events.trySend(Event.Image(
                                MotionFrame.from(image, params), image.imageInfo.timestamp,
                                SystemClock.elapsedRealtime(), null,
                            ))
                        } catch (e: Exception) {
                            events.trySend(Event.Failure(e))
                        } finally {
                            // Closing is required for the next frame to be delivered; without it
                            // analysis stalls.
                            image.close()
                        }
                    }
                    analysis = imageAnalysis
                    val useCases = mutableListOf<UseCase>(imageAnalysis)
                    if (referencePhoto) {
                        val capture = ImageCapture.Builder().build()
                        imageCapture = capture
                        useCases += capture
                    }
                    // Taken before binding; the first-frame deadline and every elapsed time below
                    // count from here.
                    bindNs = SystemClock.elapsedRealtimeNanos()
                    diagnosticBindNs = bindNs
                    val boundCamera = cameraProvider.bindToLifecycle(
                        owner, CameraSelector.DEFAULT_BACK_CAMERA, *useCases.toTypedArray(),
                    )
                    cameraId = Camera2CameraInfo.from(boundCamera.cameraInfo).cameraId
                    boundCamera
                }

                val frames = LinkedHashMap<Long, Event.Image>()
                val metadata = LinkedHashMap<Long, MotionAcquisition.Metadata>()
                val observed = LinkedHashMap<Long, ObservedFrame>()
                val burst = MotionBurst(exposure == null)
                var aeLockStarted = false
                var aeLockRequested = false
                var frameIndex = 0
                var geometry = ""
                var referenceImage: ReferenceImage? = null
                var lastTimestamp = Long.MIN_VALUE
                var firstValidMs = 0L
                var discardedFrames = 0
                while (burst.frames.size < 3) {
                    val timeout = if (burst.frames.isEmpty()) {
                        // The 2.5 s first-frame deadline is shared by all waits, not per wait:
                        // 1,800 ms after bind the wait is 700 ms. Once a frame is in the burst,
                        // each wait gets 5 s.
                        2_500 - (SystemClock.elapsedRealtimeNanos() - bindNs) / 1_000_000
                    } else {
                        5_000L
                    }
                    if (timeout <= 0) throw SampleException(if (deliveredFrames == 0) "noFrame" else "noUsableFrame")
                    when (val event = withTimeoutOrNull(timeout) { events.receive() }) {
                        null -> throw SampleException(if (deliveredFrames == 0) "noFrame" else "noUsableFrame")
                        is Event.Failure -> throw SampleException("cameraError", event.cause)
                        is Event.Image -> {
                            deliveredFrames++
                            frames[event.timestamp] = event
                            // Only the first five delivered frames are kept for diagnostics; they
                            // read "awaiting_metadata" until matched.
                            if (observed.size < 5) {
                                observed[event.timestamp] = ObservedFrame(
                                    frame = if (recordFirstFrames) event.frame else null,
                                    metadata = metadata[event.timestamp],
                                    timestampNs = event.timestamp,
                                    receivedMs = event.receivedMs,
                                    rejection = event.error ?: "awaiting_metadata",
                                )
                                diagnosticFrames = observed.values.toList()
                            }
                        }
                        is Event.Result -> metadata[event.metadata.timestampNs] = event.metadata
                    }
                    // Unmatched metadata is capped at 32 entries, evicting the oldest by insertion
                    // order.
                    while (metadata.size > 32) metadata.remove(metadata.keys.first())
                    // Frames whose metadata never arrived are dropped as rejects.
                    while (frames.size > 8) {
                        val dropped = frames.remove(frames.keys.first())!!
                        discardedFrames++
                        rejectionCounts["missing_metadata"] = (rejectionCounts["missing_metadata"] ?: 0) + 1
                        observed[dropped.timestamp]?.let {
                            observed[dropped.timestamp] = it.copy(rejection = "missing_metadata")
                        }
                        diagnosticFrames = observed.values.toList()
                    }
                    // Only frames with matching metadata are processed, in timestamp order; the
                    // rest wait for later results.
                    for (timestamp in frames.keys.filter { metadata.containsKey(it) }.sorted()) {
                        val image = frames.remove(timestamp)!!
                        val metadataSnapshot = metadata.remove(timestamp)!!
                        var frameRejection = image.error
                            ?: MotionAcquisition.rejection(metadataSnapshot, bindNs, requested, aeLockRequested)
                        // The first matched frame is never used; an earlier rejection reason takes
                        // precedence over "first_frame".
                        if (frameIndex++ == 0) frameRejection = frameRejection ?: "first_frame"
                        if (timestamp <= lastTimestamp) frameRejection = frameRejection ?: "non_monotonic_timestamp"
                        lastTimestamp = maxOf(lastTimestamp, timestamp)
                        // Auto exposure is locked once, on the first usable frame.
                        if (frameRejection == null && exposure == null && !aeLockStarted) {
                            if (aeLocked) {
                                withContext(Dispatchers.Main.immediate) {
                                    Camera2CameraControl.from(camera.cameraControl).addCaptureRequestOptions(
                                        CaptureRequestOptions.Builder()
                                            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, true)
                                            .build(),
                                    )
                                }
                                aeLockRequested = true
                                frameRejection = "ae_lock_requested"
                            }
                            aeLockStarted = true
                        }
                        observed[timestamp]?.let {
                            observed[timestamp] = it.copy(metadata = metadataSnapshot, rejection = frameRejection)
                        }
                        diagnosticFrames = observed.values.toList()
                        if (frameRejection != null) {
                            discardedFrames++
                            rejectionCounts[frameRejection] = (rejectionCounts[frameRejection] ?: 0) + 1
                            // Frames rejected here are counted as discarded.
                            continue
                        }
                        val previousSize = burst.frames.size
                        when (burst.offer(image.frame!!, metadataSnapshot, bindNs)) {
                            // TOO_SOON frames are skipped without counting as discarded.
                            MotionBurst.Result.TOO_SOON -> continue
                            MotionBurst.Result.EXPOSURE_MISMATCH -> {
                                discardedFrames++
                                rejectionCounts["burst_exposure_mismatch"] =
                                    (rejectionCounts["burst_exposure_mismatch"] ?: 0) + 1
                                continue
                            }
                            MotionBurst.Result.RESTARTED -> {
                                // A restart throws away the frames collected so far, so all of
                                // them count as discarded.
                                discardedFrames += previousSize
                                rejectionCounts["ae_burst_restarted"] =
                                    (rejectionCounts["ae_burst_restarted"] ?: 0) + 1
                            }
                            MotionBurst.Result.ACCEPTED -> Unit
                        }
                        geometry = image.geometry
                        referenceImage = image.full
                        // Also true right after a restart, so firstValidMs is re-measured and the
                        // 2.5 s limit applies again.
                        if (burst.frames.size == 1) {
                            firstValidMs = (SystemClock.elapsedRealtimeNanos() - bindNs) / 1_000_000
                            // For example, a first usable frame at 2,600 ms after bind fails even
                            // though a frame arrived.
                            if (firstValidMs > 2_500) throw SampleException("noUsableFrame")
                        }
                        if (burst.frames.size == 3) break
                    }
                }
                // Taken only when referencePhoto is set, after the burst is complete; a capture
                // failure propagates as ImageCaptureException, not SampleException.
                val benchCapture = imageCapture?.let { capture ->
                    withContext(Dispatchers.Main.immediate) {
                        val requestedNs = SystemClock.elapsedRealtimeNanos()
                        suspendCancellableCoroutine<BenchCapture> { continuation ->
                            capture.takePicture(
                                ContextCompat.getMainExecutor(context),
                                object : ImageCapture.OnImageCapturedCallback() {
                                    override fun onCaptureSuccess(image: ImageProxy) {
                                        val receivedNs = SystemClock.elapsedRealtimeNanos()
                                        // The JPEG bytes sit in the single plane; they are copied
                                        // before close because the buffer is not usable
                                        // afterwards.
                                        val buffer = image.planes[0].buffer
                                        val jpeg = ByteArray(buffer.remaining())
                                        buffer.get(jpeg)
                                        val sensorNs = image.imageInfo.timestamp
                                        image.close()
                                        continuation.resume(BenchCapture(jpeg, requestedNs, sensorNs, receivedNs))
                                    }

                                    override fun onError(exception: ImageCaptureException) {
                                        continuation.resumeWithException(exception)
                                    }
                                },
                            )
                        }
                    }
                }
                return Sample(
                    burst = burst.frames,
                    exposure = burst.exposure!!,
                    manual = exposure != null,
                    discardedFrames = discardedFrames,
                    cameraOpenMs = (SystemClock.elapsedRealtimeNanos() - bindNs) / 1_000_000,
                    firstValidMs = firstValidMs,
                    firstFrames = observed.values.toList(),
                    burstMetadata = burst.metadata,
                    bindNs = bindNs,
                    requested = requested,
                    cameraId = cameraId,
                    benchCapture = benchCapture,
                    geometry = geometry,
                    referenceImage = referenceImage,
                    timestampClock = bridge?.name ?: "realtime",
                    aeLocked = aeLocked,
                )
            } finally {
                // NonCancellable lets unbinding finish even when the outer timeout cancelled the
                // acquisition; CameraX binding calls belong on the main thread.
                withContext(NonCancellable + Dispatchers.Main.immediate) {
                    analysis?.clearAnalyzer()
                    provider?.unbind(*listOfNotNull<UseCase>(analysis, imageCapture).toTypedArray())
                }
            }
        } finally {
            // Runs after unbinding, so any late trySend fails on the closed channel instead of
            // queuing.
            events.close()
            executor.shutdownNow()
        }
    }

    /**
     * Resumes on the main executor; an ExecutionException is unwrapped so callers see the
     * underlying cause.
     */
    private suspend fun <T> ListenableFuture<T>.awaitResult(): T = suspendCancellableCoroutine { continuation ->
        addListener({
            try {
                continuation.resume(get())
            } catch (e: Exception) {
                continuation.resumeWithException((e as? ExecutionException)?.cause ?: e)
            }
        }, ContextCompat.getMainExecutor(context))
    }
}
