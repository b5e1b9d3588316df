package com.tallevo.android.service

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult as Camera2Result
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.await
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.tallevo.android.util.ExposureTrade
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.SensorClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The still camera: one CameraX ImageCapture bound to the app's lifecycle owner, with the
 * Camera2 request options of [CaptureSettings].
 *
 * The camera is held by one user at a time: a capture or a video ([withExclusiveCamera],
 * [openSession]) waits its turn; a motion sample ([withMotionCameraLock]) never waits and
 * gets null when the camera is busy.
 */
class CameraService private constructor(context: Context) {

    private val appContext = context.applicationContext

    companion object {
        private const val TAG = "CameraService"
        /** Bound on one single capture (open, meter, shoot, close). */
        private const val CAPTURE_TIMEOUT_MS = 30_000L
        /** Bound on one still once the session is open. */
        private const val SHOT_TIMEOUT_MS = 15_000L
        /** How long the auto exposure may take to settle before a burst locks it. */
        private const val SETTLE_TIMEOUT_MS = 3_000L

        @Volatile private var instance: CameraService? = null

        fun getInstance(context: Context): CameraService =
            instance ?: synchronized(this) {
                instance ?: CameraService(context).also { instance = it }
            }
    }

    enum class CameraSelection { DEFAULT, FRONT, BACK }
    enum class FocusMode { AUTO, INFINITY, MACRO }
    enum class NoiseReductionMode { OFF, FAST, HIGH_QUALITY }
    enum class EdgeMode { OFF, FAST, HIGH_QUALITY }

    enum class WhiteBalanceMode {
        AUTO, INCANDESCENT, FLUORESCENT, DAYLIGHT, CLOUDY, SHADE;

        fun toCamera2Constant(): Int = when (this) {
            AUTO -> CaptureRequest.CONTROL_AWB_MODE_AUTO
            INCANDESCENT -> CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT
            FLUORESCENT -> CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT
            DAYLIGHT -> CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT
            CLOUDY -> CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT
            SHADE -> CaptureRequest.CONTROL_AWB_MODE_SHADE
        }
    }

    /** What a capture asks of the camera (see CaptureCommand.convertToCaptureSettings). */
    data class CaptureSettings(
        val cameraSelection: CameraSelection = CameraSelection.DEFAULT,
        /** Camera2 id of the lens; null = the default camera of [cameraSelection]. */
        val cameraId: String? = null,
        /** Resolution cap in megapixels; null = the largest. */
        val megapixels: Float? = null,
        val flash: Boolean = false,
        val focusMode: FocusMode = FocusMode.AUTO,
        val sceneMode: String = "Auto",
        /** ISO and exposure time: both null = auto exposure. */
        val iso: Int? = null,
        val isoMin: Int? = null,
        val isoMax: Int? = null,
        val exposureTimeNanos: Long? = null,
        val exposureMinNs: Long? = null,
        val exposureMaxNs: Long? = null,
        /** Exposure compensation in EV. */
        val exposureCompensation: Float? = null,
        /** The night exposure applies when the scene asks for it. */
        val hdr: Boolean = false,
        val nightMode: String? = null,
        val motionTriggered: Boolean = false,
        val lowLatency: Boolean = false,
        val whiteBalance: WhiteBalanceMode = WhiteBalanceMode.AUTO,
        val noiseReduction: NoiseReductionMode = NoiseReductionMode.FAST,
        val edgeMode: EdgeMode = EdgeMode.FAST,
        /** ISO/shutter trade bounds; null leaves the metered exposure alone. */
        val exposureLimits: ExposureTrade.Limits? = null,
    )

    /** What the sensor did for one still. */
    data class CaptureMetadata(
        val iso: Int?,
        val exposureTimeNanos: Long?,
        val aperture: Float?,
        val focalLengthMm: Float?,
        val focusDistance: Float?,
        val bracketed: Boolean,
        val aeMode: Int?,
    )

    /** One still: the JPEG or the error, with its timing on the elapsed-realtime clock. */
    data class CaptureResult(
        val success: Boolean,
        val data: ByteArray? = null,
        val error: String? = null,
        val capturedAtMs: Long = System.currentTimeMillis(),
        val requestedRealtimeNs: Long = 0L,
        val receivedRealtimeNs: Long = 0L,
        /** Start of exposure on the elapsed-realtime clock; null when the sensor gave no usable stamp. */
        val exposureRealtimeNs: Long? = null,
        val metadata: CaptureMetadata? = null,
    )

    /** The settled auto exposure. */
    data class Converged(val iso: Int, val exposureTimeNanos: Long)

    private val cameraMutex = Mutex()
    @Volatile private var lifecycleOwner: LifecycleOwner? = null
    @Volatile private var motionSampling = false

    val isLifecycleOwnerInitialized: Boolean get() = lifecycleOwner != null

    /** True while a motion sample holds the camera. */
    val isMotionSampling: Boolean get() = motionSampling

    fun setLifecycleOwner(owner: LifecycleOwner) {
        lifecycleOwner = owner
    }

    /** Run [block] holding the camera, waiting for it if needed; the hold ends after [maxMs]. */
    suspend fun <T> withExclusiveCamera(maxMs: Long, block: suspend () -> T): T {
        cameraMutex.lock()
        try {
            return withTimeout(maxMs) { block() }
        } finally {
            cameraMutex.unlock()
        }
    }

    /** Run a motion sample holding the camera, or return null at once when the camera is busy. */
    suspend fun <T> withMotionCameraLock(block: suspend () -> T): T? {
        if (!cameraMutex.tryLock()) return null
        motionSampling = true
        try {
            return block()
        } finally {
            motionSampling = false
            cameraMutex.unlock()
        }
    }

    /** Take one still with [settings]; failures come back as an unsuccessful result. */
    suspend fun captureImageSuspend(settings: CaptureSettings): CaptureResult = try {
        withExclusiveCamera(CAPTURE_TIMEOUT_MS) {
            val session = openSession(settings, false)
            try {
                session.capture(settings.iso, settings.exposureTimeNanos)
            } finally {
                session.close()
            }
        }
    } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
        CaptureResult(false, error = "capture timeout")
    } catch (e: java.util.concurrent.CancellationException) {
        throw e
    } catch (e: Exception) {
        MasterLogger.log(
            MasterLogger.Level.ERROR, MasterLogger.Component.CAMERA_SERVICE, "captureImage", "capture_failed",
            mapOf("error" to (e.message ?: e.javaClass.simpleName)),
        )
        CaptureResult(false, error = e.message ?: e.javaClass.simpleName)
    }

    /**
     * Open the camera with [settings] for several stills. With [exclusive] the session holds the
     * camera until [Session.close].
     */
    @OptIn(ExperimentalCamera2Interop::class)
    suspend fun openSession(settings: CaptureSettings, exclusive: Boolean): Session {
        if (exclusive) cameraMutex.lock()
        try {
            val owner = lifecycleOwner ?: throw IllegalStateException("no lifecycle owner for the camera")
            val session = Session(settings, exclusive)
            val builder = ImageCapture.Builder()
                .setCaptureMode(
                    if (settings.lowLatency) ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
                    else ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY
                )
                .setResolutionSelector(resolutionFor(settings.megapixels))
                .setFlashMode(if (settings.flash) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF)
            val extender = Camera2Interop.Extender(builder)
            requestOptions(settings).forEach { (key, value) -> setOption(extender, key, value) }
            extender.setSessionCaptureCallback(session.callback)
            val capture = builder.build()
            val camera = withContext(Dispatchers.Main.immediate) {
                val provider = ProcessCameraProvider.getInstance(appContext).await()
                provider.bindToLifecycle(owner, selectorFor(settings), capture)
            }
            session.attach(camera, capture)
            return session
        } catch (e: Throwable) {
            if (exclusive) cameraMutex.unlock()
            throw e
        }
    }

    @OptIn(ExperimentalCamera2Interop::class)
    @Suppress("UNCHECKED_CAST")
    private fun setOption(extender: Camera2Interop.Extender<*>, key: CaptureRequest.Key<*>, value: Any) {
        extender.setCaptureRequestOption(key as CaptureRequest.Key<Any>, value)
    }

    /** The Camera2 request options of the settings (manual exposure is applied per shot). */
    private fun requestOptions(settings: CaptureSettings): List<Pair<CaptureRequest.Key<*>, Any>> {
        val out = ArrayList<Pair<CaptureRequest.Key<*>, Any>>()
        out += CaptureRequest.CONTROL_AF_MODE to when (settings.focusMode) {
            FocusMode.AUTO -> CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            FocusMode.MACRO -> CaptureRequest.CONTROL_AF_MODE_MACRO
            FocusMode.INFINITY -> CaptureRequest.CONTROL_AF_MODE_OFF
        }
        // In Camera2, a focus distance of 0 diopters means infinity.
        if (settings.focusMode == FocusMode.INFINITY) out += CaptureRequest.LENS_FOCUS_DISTANCE to 0f
        out += CaptureRequest.CONTROL_AWB_MODE to settings.whiteBalance.toCamera2Constant()
        out += CaptureRequest.NOISE_REDUCTION_MODE to when (settings.noiseReduction) {
            NoiseReductionMode.OFF -> CaptureRequest.NOISE_REDUCTION_MODE_OFF
            NoiseReductionMode.FAST -> CaptureRequest.NOISE_REDUCTION_MODE_FAST
            NoiseReductionMode.HIGH_QUALITY -> CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY
        }
        out += CaptureRequest.EDGE_MODE to when (settings.edgeMode) {
            EdgeMode.OFF -> CaptureRequest.EDGE_MODE_OFF
            EdgeMode.FAST -> CaptureRequest.EDGE_MODE_FAST
            EdgeMode.HIGH_QUALITY -> CaptureRequest.EDGE_MODE_HIGH_QUALITY
        }
        val chars = characteristicsOrNull(settings)
        val ev = settings.exposureCompensation
        val step = chars?.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
        val range = chars?.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        if (ev != null && step != null && range != null) {
            val steps = Math.round(ev / step.toDouble()).toInt().coerceIn(range.lower, range.upper)
            out += CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION to steps
        }
        return out
    }

    private fun resolutionFor(megapixels: Float?): ResolutionSelector {
        val builder = ResolutionSelector.Builder()
            .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
        if (megapixels != null) {
            val cap = (megapixels * 1_000_000L).toLong()
            builder.setResolutionFilter { sizes: List<Size>, _: Int ->
                // Largest sizes under the cap first; the smallest size when none is under it.
                val under = sizes.filter { it.width.toLong() * it.height <= cap }
                    .sortedByDescending { it.width.toLong() * it.height }
                under.ifEmpty { sizes.sortedBy { it.width.toLong() * it.height }.take(1) }
            }
        }
        return builder.build()
    }

    @OptIn(ExperimentalCamera2Interop::class)
    private fun selectorFor(settings: CaptureSettings): CameraSelector {
        val id = settings.cameraId
        if (id != null) {
            return CameraSelector.Builder()
                .addCameraFilter { infos -> infos.filter { Camera2CameraInfo.from(it).cameraId == id } }
                .build()
        }
        return if (settings.cameraSelection == CameraSelection.FRONT) CameraSelector.DEFAULT_FRONT_CAMERA
        else CameraSelector.DEFAULT_BACK_CAMERA
    }

    private fun cameraManager(): CameraManager =
        appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /** Characteristics of the camera the settings name (first back or front camera when unnamed). */
    private fun characteristicsOrNull(settings: CaptureSettings): CameraCharacteristics? = runCatching {
        val manager = cameraManager()
        val id = settings.cameraId ?: manager.cameraIdList.firstOrNull { id ->
            val facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            facing == if (settings.cameraSelection == CameraSelection.FRONT) CameraCharacteristics.LENS_FACING_FRONT
            else CameraCharacteristics.LENS_FACING_BACK
        } ?: return null
        manager.getCameraCharacteristics(id)
    }.getOrNull()

    /**
     * The settled exposure traded against [limits] within the sensor's ISO and exposure ranges,
     * or null when no trade is needed or the ranges are unknown.
     */
    fun tradeExposure(
        settings: CaptureSettings,
        converged: Converged,
        limits: ExposureTrade.Limits,
    ): ExposureTrade.Pinned? {
        val chars = characteristicsOrNull(settings) ?: return null
        val isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE) ?: return null
        val nsRange = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE) ?: return null
        if (converged.iso <= 0 || converged.exposureTimeNanos <= 0) return null
        return ExposureTrade.plan(
            converged.iso, converged.exposureTimeNanos, limits,
            isoRange.lower..isoRange.upper, nsRange.lower..nsRange.upper,
        )
    }

    /**
     * One open camera: stills on demand, each dated on the elapsed-realtime clock and matched to
     * its Camera2 result for the exposure metadata.
     */
    inner class Session internal constructor(
        private val settings: CaptureSettings,
        private val holdsLock: Boolean,
    ) {
        private var camera: Camera? = null
        private var imageCapture: ImageCapture? = null
        private var bridge: SensorClock.Bridge? = null
        private val executor = Executors.newSingleThreadExecutor()
        /** Camera2 results by sensor timestamp, kept for the stills to find theirs. */
        private val results = ConcurrentHashMap<Long, TotalCaptureResult>()
        @Volatile private var latest: TotalCaptureResult? = null
        @Volatile private var settled: CompletableDeferred<TotalCaptureResult>? = null
        @Volatile var isOpen = false
            private set

        internal val callback = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(
                session: CameraCaptureSession,
                request: CaptureRequest,
                result: TotalCaptureResult,
            ) {
                latest = result
                result.get(Camera2Result.SENSOR_TIMESTAMP)?.let { ts ->
                    results[ts] = result
                    // Only the recent results are useful to match a still.
                    if (results.size > 64) results.keys.sorted().take(results.size - 64).forEach { results.remove(it) }
                }
                val ae = result.get(Camera2Result.CONTROL_AE_STATE)
                if (ae == Camera2Result.CONTROL_AE_STATE_CONVERGED ||
                    ae == Camera2Result.CONTROL_AE_STATE_FLASH_REQUIRED ||
                    ae == Camera2Result.CONTROL_AE_STATE_LOCKED
                ) settled?.complete(result)
            }
        }

        internal fun attach(camera: Camera, capture: ImageCapture) {
            this.camera = camera
            this.imageCapture = capture
            this.isOpen = true
            val source = characteristicsOrNull(settings)?.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)
            bridge = SensorClock.bridge(source)
        }

        /** The auto exposure once it has settled, or null when it does not within 3 s. */
        suspend fun awaitExposureSettled(): Converged? {
            val waiter = CompletableDeferred<TotalCaptureResult>()
            settled = waiter
            val result = withTimeoutOrNull(SETTLE_TIMEOUT_MS) { waiter.await() } ?: return null
            val iso = result.get(Camera2Result.SENSOR_SENSITIVITY) ?: return null
            val ns = result.get(Camera2Result.SENSOR_EXPOSURE_TIME) ?: return null
            return Converged(iso, ns)
        }

        /** One still; [iso] and [exposureNs] pin a manual exposure, both null leave it to AE. */
        @OptIn(ExperimentalCamera2Interop::class)
        suspend fun capture(iso: Int?, exposureNs: Long?): CaptureResult {
            val capture = imageCapture
            val cam = camera
            if (!isOpen || capture == null || cam == null) return CaptureResult(false, error = "session closed")
            val requestedNs = SystemClock.elapsedRealtimeNanos()
            return try {
                if (iso != null || exposureNs != null) {
                    val options = CaptureRequestOptions.Builder()
                        .setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
                    iso?.let { options.setCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY, it) }
                    exposureNs?.let { options.setCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME, it) }
                    withContext(Dispatchers.Main.immediate) {
                        Camera2CameraControl.from(cam.cameraControl).setCaptureRequestOptions(options.build())
                    }.await()
                }
                val image = withTimeout(SHOT_TIMEOUT_MS) { takePicture(capture) }
                val receivedNs = SystemClock.elapsedRealtimeNanos()
                val sensorNs = image.imageInfo.timestamp
                val bytes = image.use { jpegBytes(it) }
                val result = results[sensorNs]
                CaptureResult(
                    success = true,
                    data = bytes,
                    capturedAtMs = System.currentTimeMillis(),
                    requestedRealtimeNs = requestedNs,
                    receivedRealtimeNs = receivedNs,
                    exposureRealtimeNs = bridge?.toRealtimeNs(sensorNs),
                    metadata = result?.let { metadataOf(it) },
                )
            } catch (e: ImageCaptureException) {
                CaptureResult(false, error = "capture error ${e.imageCaptureError}: ${e.message}",
                    requestedRealtimeNs = requestedNs, receivedRealtimeNs = SystemClock.elapsedRealtimeNanos())
            }
        }

        private suspend fun takePicture(capture: ImageCapture): ImageProxy =
            suspendCancellableCoroutine { cont ->
                capture.takePicture(executor, object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        if (cont.isActive) cont.resume(image) else image.close()
                    }

                    override fun onError(exception: ImageCaptureException) {
                        if (cont.isActive) cont.resumeWith(Result.failure(exception))
                    }
                })
            }

        private fun metadataOf(r: TotalCaptureResult) = CaptureMetadata(
            iso = r.get(Camera2Result.SENSOR_SENSITIVITY),
            exposureTimeNanos = r.get(Camera2Result.SENSOR_EXPOSURE_TIME),
            aperture = r.get(Camera2Result.LENS_APERTURE),
            focalLengthMm = r.get(Camera2Result.LENS_FOCAL_LENGTH),
            focusDistance = r.get(Camera2Result.LENS_FOCUS_DISTANCE),
            bracketed = false,
            aeMode = r.get(Camera2Result.CONTROL_AE_MODE),
        )

        /** Release the camera (and the hold, for an exclusive session). */
        fun close() {
            if (!isOpen && camera == null) return
            isOpen = false
            val capture = imageCapture
            imageCapture = null
            camera = null
            ContextCompat.getMainExecutor(appContext).execute {
                runCatching {
                    val provider = ProcessCameraProvider.getInstance(appContext).get()
                    if (capture != null) provider.unbind(capture)
                }
            }
            executor.shutdown()
            if (holdsLock) cameraMutex.unlock()
        }
    }

    /** The JPEG bytes of a still (ImageCapture delivers JPEG in plane 0). */
    private fun jpegBytes(image: ImageProxy): ByteArray {
        val buffer = image.planes[0].buffer
        buffer.rewind()
        return ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    /** Release every use case bound to the camera. */
    fun unbindCamera() {
        ContextCompat.getMainExecutor(appContext).execute {
            runCatching { ProcessCameraProvider.getInstance(appContext).get().unbindAll() }
                .onFailure {
                    MasterLogger.log(
                        MasterLogger.Level.WARN, MasterLogger.Component.CAMERA_SERVICE, "unbindCamera",
                        "unbind_failed", mapOf("error" to (it.message ?: it.javaClass.simpleName)),
                    )
                }
        }
    }

    /** Release the camera (crash handler, application start and end). */
    fun shutdown() {
        unbindCamera()
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.CAMERA_SERVICE, "shutdown", "camera_shutdown",
            mapOf("motion_sampling" to motionSampling, "held" to cameraMutex.isLocked),
        )
    }

    /** Log what each camera of the device offers (facing, sensor ranges, lenses, sizes). */
    @SuppressLint("MissingPermission")
    fun logAllCameraCharacteristics() {
        try {
            val manager = cameraManager()
            for (id in manager.cameraIdList) {
                val c = manager.getCameraCharacteristics(id)
                val jpegSizes = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?.getOutputSizes(android.graphics.ImageFormat.JPEG).orEmpty()
                val largest = jpegSizes.maxByOrNull { it.width.toLong() * it.height }
                MasterLogger.log(
                    MasterLogger.Level.INFO, MasterLogger.Component.CAMERA_SERVICE, "logAllCameraCharacteristics",
                    "camera_characteristics",
                    mapOf(
                        "id" to id,
                        "facing" to when (c.get(CameraCharacteristics.LENS_FACING)) {
                            CameraCharacteristics.LENS_FACING_FRONT -> "front"
                            CameraCharacteristics.LENS_FACING_BACK -> "back"
                            CameraCharacteristics.LENS_FACING_EXTERNAL -> "external"
                            else -> "unknown"
                        },
                        "focal_mm" to (c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.joinToString() ?: "n/a"),
                        "apertures" to (c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.joinToString() ?: "n/a"),
                        "iso_range" to (c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.toString() ?: "n/a"),
                        "exposure_range_ns" to (c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.toString() ?: "n/a"),
                        "hardware_level" to (c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)?.toString() ?: "n/a"),
                        "timestamp_source" to (c.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)?.toString() ?: "n/a"),
                        "largest_jpeg" to (largest?.let { "${it.width}x${it.height}" } ?: "n/a"),
                    ),
                )
            }
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR, MasterLogger.Component.CAMERA_SERVICE, "logAllCameraCharacteristics",
                "camera_characteristics_failed", mapOf("error" to (e.message ?: e.javaClass.simpleName)),
            )
        }
    }
}
