/*
 * Acquires a burst of motion frames from one camera through CameraX, either with a fixed manual
 * exposure or with auto exposure that is locked partway through, and returns the frames with
 * timing and diagnostic data. sample takes the service's motion-camera lock and a 5-second limit,
 * then calls acquire. acquire binds an ImageAnalysis, and optionally an ImageCapture, through
 * acquireCamera. The analyzer and the session capture callback share one event channel, and
 * acquire reads it to pair frames with metadata by timestamp, reject unusable frames and feed the
 * rest to MotionBurst. Camera calls run on the main thread, while the analyzer runs on a private
 * single-thread executor. Cleanup first unbinds the use cases, then closes the channel and the
 * executor.
 */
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
import android.hardware.camera2.CameraCharacteristics
import android.util.Range
import android.util.Size
import android.view.Surface
import com.tallevo.android.local.FramingController
import com.tallevo.android.util.CameraLens
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

/**
 * Holds per-instance diagnostic state across calls, so concurrent sample calls on one instance
 * would share the counters below; the motion camera lock serialises acquisitions through the
 * service.
 */
class MotionSampler(private val context: Context, private val owner: LifecycleOwner) {
    /**
     * Result of one successful acquisition. discardedFrames counts every frame rejected, dropped
     * for missing metadata, refused for an exposure mismatch, or thrown away by a burst restart;
     * TOO_SOON frames are not counted. cameraOpenMs and firstValidMs are measured from bindNs.
     * aeLocked is false only when the lens has no AE lock and the emulator exemption applied; it
     * stays true in manual mode.
     */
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
     * reason is a short code such as "timeout", "cameraBusy", "noFrame" or "cameraError"; callers
     * can branch on it.
     */
    class SampleException(val reason: String, cause: Throwable? = null) : Exception(reason, cause)

    /**
     * Everything the camera side reports reaches acquire as one of these events, through a single
     * channel, so one receive loop sees frames, metadata and failures in arrival order.
     */
    internal sealed class Event {
        /**
         * Capture metadata, later matched to an Image whose timestamp equals metadata.timestampNs.
         */
        data class Result(val metadata: MotionAcquisition.Metadata) : Event()
        /**
         * frame is null and error is set when the Y plane could not be read; geometry is the
         * size-and-transform token, and full is the copied Y plane when a reference photo was
         * requested.
         */
        data class Image(
            val frame: MotionFrame?,
            val timestamp: Long,
            val receivedMs: Long,
            val error: String?,
            val geometry: String = "",
            val full: ReferenceImage? = null,
        ) : Event()
        /**
         * Any unexpected analyzer exception; acquire ends the acquisition with "cameraError" and
         * keeps it as the cause.
         */
        data class Failure(val cause: Throwable) : Event()
    }

    /**
     * Keyed by rejection reason, in first-seen order; the shown code only adds to it and never
     * clears it, so counts accumulate over every acquisition made with this instance.
     */
    val rejectionCounts = LinkedHashMap<String, Int>()
    /**
     * Reassigned as a fresh list after each change during the loop, so the first observed frames
     * stay readable when acquire throws.
     */
    var diagnosticFrames: List<ObservedFrame> = emptyList()
        private set
    /**
     * Set just before use cases are bound, even if binding or the loop later fails.
     */
    var diagnosticBindNs: Long = 0
        private set
    /** Frames delivered by the camera; tells "noFrame" from "noUsableFrame". */
    var deliveredFrames: Int = 0
        private set

    /**
     * Throws SampleException with "cameraRecoveryBusy", "cameraBusy" or "timeout" before or around
     * acquire, as well as the codes acquire throws.
     */
    @Throws(SampleException::class)
    suspend fun sample(
        params: MotionParams,
        exposure: MotionExposure?,
        recordFirstFrames: Boolean = true,
        warmCapture: Boolean = false,
        sensorFps: Int? = null,
        referencePhoto: Boolean = false,
    ): Sample {
        // check's message lambda throws SampleException itself, so a pending recovery surfaces as
        // that exception rather than IllegalStateException.
        check(!CameraRecoveryManager.getInstance(context).isMotionRecoveryPending) {
            throw SampleException("cameraRecoveryBusy")
        }
        val cameraService = CameraService.getInstance(context)
        // The motion camera is held exclusively for the whole acquisition.
        return cameraService.withMotionCameraLock {
            // On timeout the acquire coroutine is cancelled, and its finally blocks still unbind
            // the use cases under NonCancellable before null turns into "timeout".
            val sample = withTimeoutOrNull(5_000) {
                sampleAcquire(params, exposure, recordFirstFrames, warmCapture, sensorFps, referencePhoto)
            } ?: throw SampleException("timeout")
            // Camera open time measured from the bind instant.
            sample.copy(
                cameraOpenMs = (SystemClock.elapsedRealtimeNanos() - sample.bindNs) / 1_000_000,
            )
        } ?: throw SampleException("cameraBusy")
    }

    /**
     * Runs one acquisition from bind to cleanup. With exposure null it uses auto exposure and
     * locks it on the first usable frame; otherwise it uses the clamped manual exposure. Throws
     * SampleException for timeouts ("noFrame" when no image arrived at all, "noUsableFrame"
     * otherwise) and for camera errors.
     */
    @OptIn(ExperimentalCamera2Interop::class)
    private suspend fun acquire(
        params: MotionParams, exposure: MotionExposure?, recordFirstFrames: Boolean,
        warmCapture: Boolean, sensorFps: Int?, referencePhoto: Boolean,
    ): Sample {
        // Reset per acquisition, so "noFrame" versus "noUsableFrame" reflects this call only.
        deliveredFrames = 0
        // Analyzer thread; it is shut down in the outer finally only after the use cases are
        // unbound.
        val executor = Executors.newSingleThreadExecutor()
        // Buffered for 64 events; the analyzer uses trySend, so once 64 are pending any further
        // event is lost rather than blocking the camera.
        val events = Channel<Event>(64)
        // These holders let acquireCamera publish each piece as soon as it exists, so the finally
        // block can unbind whatever was created even if binding failed halfway.
        val providerRef = Ref.ObjectRef<ProcessCameraProvider?>()
        val analysisRef = Ref.ObjectRef<ImageAnalysis?>()
        val stillRef = Ref.ObjectRef<ImageCapture?>()
        val cameraIdRef = Ref.ObjectRef<String?>()
        val clockRef = Ref.ObjectRef<SensorClock.Bridge?>()
        val actualExposureRef = Ref.ObjectRef<MotionExposure?>()
        val aeLockAvailableRef = Ref.BooleanRef().apply { element = true }
        val bindNsRef = Ref.LongRef()
        var bindNs = 0L
        var requested: MotionExposure? = exposure
        var cameraId = ""
        var bridge: SensorClock.Bridge? = null
        var aeLocked = true
        try {
            try {
                val camera: Camera = withContext(Dispatchers.Main.immediate) {
                    acquireCamera(
                        providerRef, params, cameraIdRef, clockRef, exposure, actualExposureRef,
                        aeLockAvailableRef, sensorFps, analysisRef, bindNsRef, warmCapture, stillRef,
                        events, executor, referencePhoto,
                    )
                }
                // The clamped manual exposure is what frames are checked against.
                bindNs = bindNsRef.element
                // In auto mode acquireCamera never sets this holder, so requested becomes null
                // even if it started as the caller's exposure.
                requested = actualExposureRef.element
                cameraId = cameraIdRef.element ?: ""
                bridge = clockRef.element
                aeLocked = aeLockAvailableRef.element

                // frames and metadata are keyed by timestamp and pair up when the same key appears
                // in both; LinkedHashMap keeps insertion order, so first() is always the oldest
                // entry.
                val frames = LinkedHashMap<Long, Event.Image>()
                val metadata = LinkedHashMap<Long, MotionAcquisition.Metadata>()
                val observed = LinkedHashMap<Long, ObservedFrame>()
                // The flag tells MotionBurst whether the exposure is automatic, which is when a
                // burst can restart.
                val burst = MotionBurst(exposure == null)
                var aeLockStarted = false
                var aeLockRequested = false
                var frameIndex = 0
                var geometry = ""
                var referenceImage: ReferenceImage? = null
                var lastTimestamp = Long.MIN_VALUE
                var firstValidMs = 0L
                var discardedFrames = 0
                while (burst.frames.size < MotionParams.BURST_FRAMES) {
                    // The first frame must arrive within FIRST_VALID_TIMEOUT_MS of bind, so its
                    // wait shrinks as time passes: if bind was 300 ms ago the wait is
                    // FIRST_VALID_TIMEOUT_MS minus 300. Later frames each get CYCLE_TIMEOUT_MS.
                    val timeout = if (burst.frames.isEmpty()) {
                        MotionAcquisition.FIRST_VALID_TIMEOUT_MS - (SystemClock.elapsedRealtimeNanos() - bindNs) / 1_000_000
                    } else {
                        MotionAcquisition.CYCLE_TIMEOUT_MS
                    }
                    // A budget already spent ends the acquisition without waiting.
                    if (timeout <= 0) throw SampleException(if (deliveredFrames == 0) "noFrame" else "noUsableFrame")
                    when (val event = withTimeoutOrNull(timeout) { receiveEvent(events) }) {
                        null -> throw SampleException(if (deliveredFrames == 0) "noFrame" else "noUsableFrame")
                        is Event.Failure -> throw SampleException("cameraError", event.cause)
                        is Event.Image -> {
                            deliveredFrames++
                            frames[event.timestamp] = event
                            // Only the first five delivered frames are recorded. Their rejection
                            // starts as the frame's own error, or "awaiting_metadata", and is
                            // updated once matching happens.
                            if (observed.size < 5) {
                                // The grid is kept only when recordFirstFrames is set; metadata is
                                // filled in here if its Result arrived before the image.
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
                    // Metadata without a frame is capped at 32 entries, evicting the oldest first.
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
                    // Matched frames are processed oldest first; frames still waiting for metadata
                    // stay in the map.
                    for (timestamp in frames.keys.filter { metadata.containsKey(it) }.sorted()) {
                        val image = frames.remove(timestamp)!!
                        val metadataSnapshot = metadata.remove(timestamp)!!
                        // The frame's own error takes precedence; otherwise
                        // MotionAcquisition.rejection judges the metadata against bind time, the
                        // requested exposure and whether a lock was requested, and returns null
                        // for a usable frame.
                        var frameRejection = image.error
                            ?: MotionAcquisition.rejection(metadataSnapshot, bindNs, requested, aeLockRequested)
                        // The first matched frame is always rejected, keeping any earlier reason,
                        // because ?: only fills an empty reason.
                        if (frameIndex++ == 0) frameRejection = frameRejection ?: "first_frame"
                        // Catches a frame matched later than a newer one, e.g. after 1_000 has
                        // been processed, a frame at 900 or 1_000 is rejected.
                        if (timestamp <= lastTimestamp) frameRejection = frameRejection ?: "non_monotonic_timestamp"
                        lastTimestamp = maxOf(lastTimestamp, timestamp)
                        // Auto exposure is locked once, on the first usable frame.
                        if (frameRejection == null && exposure == null && !aeLockStarted) {
                            // The frame that triggers the lock is itself rejected, so burst frames
                            // come only after the lock request; later frames are judged with
                            // aeLockRequested set. The returned future is not awaited.
                            if (aeLocked) {
                                withContext(Dispatchers.Main.immediate) { setAeLock(camera) }
                                aeLockRequested = true
                                frameRejection = "ae_lock_requested"
                            }
                            // Set even without lock support, so the check runs once and, on the
                            // emulator path, this frame goes on to the burst.
                            aeLockStarted = true
                        }
                        observed[timestamp]?.let {
                            observed[timestamp] = it.copy(metadata = metadataSnapshot, rejection = frameRejection)
                        }
                        diagnosticFrames = observed.values.toList()
                        // Rejected frames count toward discardedFrames and toward rejectionCounts
                        // under their reason.
                        if (frameRejection != null) {
                            discardedFrames++
                            rejectionCounts[frameRejection] = (rejectionCounts[frameRejection] ?: 0) + 1
                            continue
                        }
                        val previousSize = burst.frames.size
                        when (burst.offer(image.frame!!, metadataSnapshot, bindNs)) {
                            // Not counted as discarded; the frame is simply skipped.
                            MotionBurst.Result.TOO_SOON -> continue
                            MotionBurst.Result.EXPOSURE_MISMATCH -> {
                                discardedFrames++
                                rejectionCounts["burst_exposure_mismatch"] =
                                    (rejectionCounts["burst_exposure_mismatch"] ?: 0) + 1
                                continue
                            }
                            MotionBurst.Result.RESTARTED -> {
                                // All frames the burst held before this offer are counted as
                                // discarded; the current frame then falls through like an accepted
                                // one.
                                discardedFrames += previousSize
                                rejectionCounts["ae_burst_restarted"] =
                                    (rejectionCounts["ae_burst_restarted"] ?: 0) + 1
                            }
                            MotionBurst.Result.ACCEPTED -> Unit
                        }
                        // Geometry and reference image always come from the most recently accepted
                        // frame.
                        geometry = image.geometry
                        referenceImage = image.full
                        if (burst.frames.size == 1) {
                            // Measured when the burst holds exactly one frame, which also happens
                            // again after a restart; a value past FIRST_VALID_TIMEOUT_MS still
                            // fails the acquisition.
                            firstValidMs = (SystemClock.elapsedRealtimeNanos() - bindNs) / 1_000_000
                            if (firstValidMs > MotionAcquisition.FIRST_VALID_TIMEOUT_MS) throw SampleException("noUsableFrame")
                        }
                        // Leaves the matching loop; the outer while then ends because the burst is
                        // full.
                        if (burst.frames.size == MotionParams.BURST_FRAMES) break
                    }
                }
                // Taken only with a warm capture, after the burst is complete; a capture failure
                // propagates as ImageCaptureException, not SampleException.
                val benchCapture = stillRef.element?.let { still ->
                    withContext(Dispatchers.Main.immediate) { acquireCapture(still, clockRef) }
                }
                // burst.exposure is non-null here, since the burst holds frames.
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
                // Unbinding must run on the main thread and must not be skipped by cancellation,
                // such as the 5-second timeout in sample.
                withContext(NonCancellable + Dispatchers.Main.immediate) {
                    unbindUseCases(analysisRef, stillRef, providerRef)
                }
            }
        } finally {
            // Closed after unbinding; a late trySend from the analyzer then fails instead of
            // throwing.
            events.close()
            executor.shutdownNow()
        }
    }

    /**
     * Resumes with the future's value on the main executor, unwrapping ExecutionException so the
     * caller sees the original cause; other exceptions from get() pass through unchanged.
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

    /** Resumes on the main executor through [AwaitResultRunnable]. */
    @JvmName("awaitFuture")
    private suspend fun <T> awaitResult(future: ListenableFuture<T>): T = suspendCancellableCoroutine { continuation ->
        future.addListener(AwaitResultRunnable(continuation, future), ContextCompat.getMainExecutor(context))
    }

    /**
     * Runs on the main thread from acquire. It picks the camera, checks the capabilities that the
     * requested mode needs, builds the analysis use case with its Camera2 options, records the
     * bind time and binds. Every failure is a SampleException with its own reason, thrown before
     * binding.
     */
    @Suppress("LongParameterList")
    private suspend fun acquireCamera(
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
        // Stored at once so cleanup can reach the provider even if a later check throws.
        val provider = awaitResult(ProcessCameraProvider.getInstance(context)).also {
            providerRef.element = it
        }
        // Another framing session holding the camera yields "cameraBusy" instead of contending for
        // it.
        check(!FramingController.isAnySessionActive()) { throw SampleException("cameraBusy") }
        // A lens token with no known id falls back to the default back camera; otherwise only the
        // camera with that Camera2 id passes the filter.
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
        // Frame and metadata timestamps are converted through this bridge, so they can be compared
        // with bindNs from elapsedRealtimeNanos; a timestamp source without a bridge cannot be
        // used.
        val clockBridge = SensorClock.bridge(camera2.getCameraCharacteristic(
            CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE))
            ?: throw SampleException("unsupportedTimestampClock")
        clockRef.element = clockBridge
        if (exposure != null) {
            val modes = camera2.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)
            check(modes?.contains(CameraCharacteristics.CONTROL_AE_MODE_OFF) == true) { throw SampleException("manualExposureUnavailable") }
            val exposureRange = camera2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
                ?: throw SampleException("manualExposureUnavailable")
            val isoRange = camera2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
                ?: throw SampleException("manualIsoUnavailable")
            // Out-of-range requests are clamped rather than rejected: with an exposure range of
            // 100_000 to 500_000_000 ns, a 1_000_000_000 ns request becomes 500_000_000. Frames
            // are later checked against the clamped values.
            actualExposureRef.element = exposure.copy(
                exposureNs = exposureRange.clamp(exposure.exposureNs),
                iso = isoRange.clamp(exposure.iso),
            )
        } else {
            val lockSupported = camera2.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE) == true
            if (!lockSupported) {
                // Missing AE lock is tolerated only on the emulator, where the acquisition
                // continues without locking.
                check(SensorClock.isEmulator) {
                    throw SampleException("aeLockUnavailable")
                }
                aeLockAvailableRef.element = false
            }
        }
        // KEEP_ONLY_LATEST drops older frames while the analyzer is busy, so delivered timestamps
        // can have gaps.
        val analysisBuilder = ImageAnalysis.Builder()
            .setTargetResolution(Size(640, 480))
            .setTargetRotation(Surface.ROTATION_270)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        val interop = Camera2Interop.Extender(analysisBuilder)
        // Only an exact fixed range is accepted: 30 becomes Range(30, 30) and must be listed by
        // the camera as it is.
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
        // Given the same channel as the analyzer, so capture results reach acquire as events
        // alongside frames.
        interop.setSessionCaptureCallback(AcquisitionCaptureCallback(clockBridge, events))
        analysisBuilder.build().apply {
            setAnalyzer(executor) { image ->
                image.use {
                    val receivedMs = SystemClock.elapsedRealtime()
                    // Converted with the same bridge as the metadata, so both sides of a pair
                    // share one timestamp key.
                    val frameNs = clockBridge.toRealtimeNs(image.imageInfo.timestamp)
                    // trySend never suspends the analyzer thread.
                    events.trySend(
                        try {
                            val plane = image.planes.firstOrNull()
                                ?: throw IllegalArgumentException("Missing Y plane")
                            // Only the first plane (Y) is used; stride arguments let decimate step
                            // over row padding and interleaved pixels.
                            val grid = MotionAcquisition.decimate(
                                plane.buffer, image.width, image.height,
                                plane.rowStride, plane.pixelStride,
                            )
                            val matrix = FloatArray(9).also {
                                image.imageInfo.sensorToBufferTransformMatrix.getValues(it)
                            }
                            // The token is width x height followed by the nine matrix values, e.g.
                            // "640x480:" then nine comma-separated floats; the sample keeps the
                            // token of the last accepted frame.
                            val token = "${image.width}x${image.height}:${matrix.joinToString(",")}"
                            val gray = if (referencePhoto) {
                                // duplicate() gives an independent position, so the absolute reads
                                // below do not move the plane buffer's own position.
                                val source = plane.buffer.duplicate()
                                val origin = source.position()
                                val luma = ByteArray(image.width * image.height)
                                // Copies the Y plane without padding: for width 640, index 1300
                                // maps to x 20, y 2 and reads origin + 2 * rowStride + 20 *
                                // pixelStride.
                                repeat(luma.size) { index ->
                                    val x = index % image.width
                                    val y = index / image.width
                                    luma[index] = source.get(
                                        origin + (y * plane.rowStride) + (x * plane.pixelStride))
                                }
                                ReferenceImage(luma, image.width, image.height)
                            } else null
                            Event.Image(grid, frameNs, receivedMs,
                                error = null, geometry = token, full = gray)
                        } catch (_: IllegalArgumentException) {
                            // Malformed frame geometry is reported per frame.
                            Event.Image(null, frameNs, receivedMs, "invalid_y_plane")
                        } catch (e: Exception) {
                            // Any other exception becomes a Failure, which ends the acquisition
                            // with "cameraError".
                            Event.Failure(e)
                        },
                    )
                }
            }
            analysisRef.element = this
        }
        // Taken just before binding; every timeout and duration in acquire is measured from this
        // instant.
        bindNsRef.element = SystemClock.elapsedRealtimeNanos()
        diagnosticBindNs = bindNsRef.element
        val useCases = if (warmCapture) {
            // Only a warm capture binds the still use case; its presence later decides whether
            // acquire takes the bench JPEG.
            stillRef.element = ImageCapture.Builder()
                .setTargetResolution(Size(4000, 3000))
                .setTargetRotation(Surface.ROTATION_270)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            arrayOf<UseCase>(analysisRef.element!!, stillRef.element!!)
        } else {
            arrayOf<UseCase>(analysisRef.element!!)
        }
        // bindToLifecycle must be called on the main thread, which the caller's
        // Dispatchers.Main.immediate context provides.
        return provider.bindToLifecycle(owner, selector, *useCases)
    }
    /** Takes one picture and suspends until the [ImageCapture] callback resumes with the result. */
    private suspend fun acquireCapture(
        useCase: ImageCapture,
        clock: Ref.ObjectRef<SensorClock.Bridge?>,
    ): MotionSampler.BenchCapture =
        suspendCancellableCoroutine { cont ->
            val takeStartedNs = SystemClock.elapsedRealtimeNanos()
            // The start time is read before takePicture, so it always precedes the callback, which
            // runs on the main executor of context.
            useCase.takePicture(
                ContextCompat.getMainExecutor(context),
                BenchCaptureCallback(cont, clock, takeStartedNs),
            )
        }
    /** Runs one [MotionSampler.acquire] with the given settings. */
    private suspend fun sampleAcquire(
        params: MotionParams,
        exposure: MotionExposure?,
        recordFirstFrames: Boolean,
        warmCapture: Boolean,
        sensorFps: Int?,
        referencePhoto: Boolean,
    ): MotionSampler.Sample = acquire(params, exposure, recordFirstFrames, warmCapture, sensorFps, referencePhoto)
    /**
     * Suspends until an event arrives; the caller's withTimeoutOrNull cancels this wait when the
     * time budget runs out.
     */
    private suspend fun receiveEvent(events: Channel<MotionSampler.Event>): MotionSampler.Event = events.receive()
    /**
     * Enables the auto‑exposure lock on a bound [Camera] via Camera2 interop.
     *
     * @param camera a CameraX [Camera] instance already bound to a lifecycle.
     * @return the future returned by [Camera2CameraControl.setCaptureRequestOptions].
     */
    private fun setAeLock(camera: Camera): ListenableFuture<Void?> =
        Camera2CameraControl.from(camera.cameraControl)
            .setCaptureRequestOptions(
                CaptureRequestOptions.Builder()
                    .setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, true)
                    .build(),
            )
    /**
     * Shuts down the camera use cases used by [MotionSampler].
     *
     * **Order of operations:**
     * 1. Clear the image analyser on [analysis], which halts its frame callback.
     * 2. Unbind any non‑null use cases ([analysis] and [still]) from the camera.
     *
     * The [ProcessCameraProvider] itself is not closed or nulled here.
     *
     * @param analysis the [ImageAnalysis] reference holder.
     * @param still    the [ImageCapture] reference holder.
     * @param provider the camera provider reference holder.
     */
    private fun unbindUseCases(
        analysis: Ref.ObjectRef<ImageAnalysis?>,
        still: Ref.ObjectRef<ImageCapture?>,
        provider: Ref.ObjectRef<ProcessCameraProvider?>,
    ) {
        // Clearing the analyzer first stops new frames from being posted while the use cases are
        // unbound.
        analysis.element?.clearAnalyzer()
        val ucs: Array<UseCase> = listOfNotNull<UseCase>(analysis.element, still.element).toTypedArray()
        // Nothing is unbound when no use case was created or no provider was obtained.
        if (ucs.isNotEmpty()) provider.element?.unbind(*ucs)
    }
    /**
     * Listener for awaitResult that resumes the continuation on the main executor, only while it
     * is still active, so a cancelled wait is not resumed.
     */
    private class AwaitResultRunnable<T>(
        private val continuation: CancellableContinuation<T>,
        private val future: ListenableFuture<T>,
    ) : Runnable {
        override fun run() {
            try {
                if (continuation.isActive) {
                    // get() does not block here, because the listener runs only after the future
                    // completes.
                    continuation.resumeWith(Result.success(future.get()))
                }
            } catch (exception: Exception) {
                if (continuation.isActive) {
                    // The exception from get() is passed on unchanged, so a failed future arrives
                    // wrapped in ExecutionException.
                    continuation.resumeWith(Result.failure(exception))
                }
            }
        }
    }
}
