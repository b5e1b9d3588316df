/*
 * Streams low-rate JPEG snapshots from the back camera for framing, and keeps the motion pipeline
 * off the camera while it does. start() marks the camera busy with MotionController and waits for
 * motion sampling to end. It then starts the manual lifecycle, the accelerometer listener and an
 * ImageAnalysis bind, all on the main thread. Frames arrive on one analysis thread, where they are
 * throttled, converted from YUV to JPEG and stored with a sequence number that latestFrame()
 * returns. stop(), pause() and resume() undo or redo the bind on the main thread and block the
 * caller until that work ends or times out.
 */
package com.tallevo.android.local

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.tallevo.android.motion.MotionController
import com.tallevo.android.motion.MotionRuntime
import com.tallevo.android.service.CameraService
import com.tallevo.android.util.CameraRecoveryManager
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.ManualLifecycleOwner
import com.tallevo.android.util.MasterLogger
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Serves JPEG frames for camera framing.
 */
class FramingController(private val context: Context) {

    /**
     * Moves lifecycle, sensor and CameraX calls onto the main thread, whatever thread calls start,
     * stop, pause or resume.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A single thread, so onFrame calls never overlap and the throttle check and encode run in
     * order.
     */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Driven by hand in start and stop; the camera bind follows its state.
     */
    private val lifecycleOwner = ManualLifecycleOwner()

    /**
     * Set when the provider future completes inside start; while it is null, bindAnalysis returns
     * early.
     */
    @Volatile private var cameraProvider: ProcessCameraProvider? = null

    /**
     * The bound use case, or null when nothing is bound; unbindAnalysis reads it and clears it.
     */
    @Volatile private var analysis: ImageAnalysis? = null

    /**
     * Guards start and stop so that each runs its body only on a false-to-true or true-to-false
     * change.
     */
    private val active = AtomicBoolean(false)

    val isActive: Boolean get() = active.get()

    /**
     * Newest encoded frame; null before the first encode of a session and after stop.
     */
    private val latestJpeg = AtomicReference<ByteArray?>(null)

    /**
     * Counts encodes since the last start, so a caller can tell a new frame from one it has
     * already seen.
     */
    private val frameSeq = AtomicLong(0)

    /**
     * Time of the last encode in elapsedRealtime milliseconds; starting at 0 lets the first frame
     * through.
     */
    private val lastEncodeMs = AtomicLong(0)

    /**
     * Updated from the configured image rotation each time a frame is encoded, taken modulo 360.
     */
    @Volatile var displayRotationDeg: Int = 0
        private set

    // Sensor fields are written on the sensor thread and read from other threads.
    @Volatile var rollDeg: Int = 0
        private set
    @Volatile var pitchDeg: Int = 0
        private set
    /**
     * Turns raw accelerometer gravity readings into whole-degree tilt angles.
     */
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val x = event.values[0]; val y = event.values[1]; val z = event.values[2]
            // Upright with y=9.8 and z=0 gives atan2(0, 9.8) = 0°; lying face up with y=0 and
            // z=9.8 gives atan2(-9.8, 0) = -90°.
            pitchDeg = Math.toDegrees(atan2(-z.toDouble(), y.toDouble())).roundToInt()
            // Gravity entirely along x (x=9.8, y=z=0) gives atan2(9.8, 0) = 90°; with x=0 the roll
            // is 0°.
            rollDeg = Math.toDegrees(atan2(x.toDouble(), sqrt((y * y + z * z).toDouble()))).roundToInt()
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Returns true at once if a session is already active. Otherwise it blocks for up to about 2 s
     * of motion quiescing plus START_TIMEOUT_S for the bind, so it must be called off the main
     * thread, because it waits on work posted there.
     */
    fun start(): Boolean {
        if (!active.compareAndSet(false, true)) return true
        // Set before the camera is touched, so other code sees the session from the start.
        anySessionActive = true
        MotionController.resourceBusy(context, this)
        // Polls every 20 ms for up to 2 s for motion sampling to stop. After the deadline it
        // carries on, and bindAnalysis throws if sampling is still running.
        val quiesceDeadline = SystemClock.elapsedRealtime() + 2_000L
        while (CameraService.getInstance(context).isMotionSampling &&
            SystemClock.elapsedRealtime() < quiesceDeadline
        ) {
            SystemClock.sleep(20L)
        }

        // Framing frames must not become the motion reference baseline.
        MotionRuntime.reference.invalidate()
        // Clears the previous session's frame and count, so latestFrame returns null until the
        // first new encode.
        latestJpeg.set(null)
        frameSeq.set(0)

        val latch = CountDownLatch(1)
        // Written on the main thread and read only after the latch; it stays false on a timeout or
        // any failure.
        var ok = false
        mainHandler.post {
            try {
                lifecycleOwner.start()
                lifecycleOwner.resume()
                startSensor()

                // The listener runs on the main executor, so the bind also happens on the main
                // thread.
                val future = ProcessCameraProvider.getInstance(context)
                future.addListener(
                    {
                        try {
                            cameraProvider = future.get()
                            bindAnalysis()
                            ok = true
                        } catch (e: Exception) {
                            log("framing_bind_failed", e.message ?: "unknown")
                        } finally {
                            // Counted down in finally, so the waiting caller wakes whether the
                            // bind succeeded or threw.
                            latch.countDown()
                        }
                    },
                    ContextCompat.getMainExecutor(context),
                )
            } catch (e: Exception) {
                log("framing_start_failed", e.message ?: "unknown")
                // On this path no listener was registered, so this is the only countdown.
                latch.countDown()
            }
        }
        latch.await(START_TIMEOUT_S, TimeUnit.SECONDS)
        // Any failure or timeout rolls back through stop, which releases the sensor, the motion
        // resource and the lifecycle.
        if (!ok) stop()
        return ok
    }

    /**
     * Stops framing synchronously.
     */
    fun stop() {
        // Only the call that flips active from true to false tears anything down; later calls
        // return at once.
        if (!active.compareAndSet(true, false)) return
        // Sensor and camera are released before the lifecycle leaves the resumed state; the wait
        // gives up after START_TIMEOUT_S.
        runOnMainBlocking {
            stopSensor()
            unbindAnalysis()
            lifecycleOwner.pause()
            lifecycleOwner.stop()
        }
        // Cleared only after the camera is released, and then the resource is handed back to
        // motion.
        anySessionActive = false
        MotionController.resourceReleased(context, this)
        latestJpeg.set(null)
    }

    /** Temporarily unbind analysis. Use synchronously. */
    fun pause() {
        // Leaves active set, so a later stop still tears everything down; it does nothing before
        // start.
        if (!active.get()) return
        runOnMainBlocking { unbindAnalysis() }
    }

    /** Rebind analysis after pause(). */
    fun resume() {
        if (!active.get()) return
        runOnMainBlocking {
            try {
                // Throws while motion sampling or recovery is pending; the error is only logged,
                // so the session stays active but receives no frames.
                bindAnalysis()
            } catch (e: Exception) {
                log("framing_rebind_failed", e.message ?: "unknown")
            }
        }
    }

    /**
     * Null until a frame has been encoded in the current session.
     */
    fun latestFrame(): Pair<ByteArray, Long>? {
        val jpeg = latestJpeg.get() ?: return null
        return jpeg to frameSeq.get()
    }

    // ── Internals ──

    private fun bindAnalysis() {
        // Refuses to bind while the motion pipeline holds the camera or is recovering it; the
        // exception reaches the catch in start or resume.
        val recovery = CameraRecoveryManager.getInstance(context)
        if (recovery.isMotionRecoveryPending ||
            CameraService.getInstance(context).isMotionSampling
        ) {
            throw IllegalStateException("Motion camera cycle is active")
        }
        // Without a provider there is nothing to bind to, so it returns without storing a use
        // case.
        val provider = cameraProvider ?: return
        // KEEP_ONLY_LATEST drops frames that arrive while one is being processed, so a slow encode
        // never builds a backlog.
        val analysis = ImageAnalysis.Builder()
            .setTargetRotation(Surface.ROTATION_270)
            .setTargetResolution(Size(FRAME_WIDTH, FRAME_HEIGHT))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(analysisExecutor) { image -> onFrame(image) }
        // Bind WITHOUT preview — ImageAnalysis alone gives frames
        provider.bindToLifecycle(
            lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, analysis,
        )
        // Stored only after bindToLifecycle returns, so unbindAnalysis only sees a use case that
        // was actually bound.
        this.analysis = analysis
    }

    private fun unbindAnalysis() {
        val provider = cameraProvider
        val a = analysis
        if (a != null && provider != null) {
            // Unbind errors are ignored so that teardown continues.
            try { provider.unbind(a) } catch (_: Exception) {}
        }
        analysis = null
    }

    /**
     * Throttles frames to one encode per FRAME_INTERVAL_MS. With an encode at t=1000 and frames
     * every 100 ms, the frames at 1100 and 1200 are dropped, and 1300 passes because 300 is not
     * below 300.
     */
    private fun onFrame(image: androidx.camera.core.ImageProxy) {
        // use closes the proxy on every path, including the early return, which lets CameraX
        // deliver the next frame.
        image.use {
            val now = SystemClock.elapsedRealtime()
            if (now - lastEncodeMs.get() < FRAME_INTERVAL_MS) return@use
            lastEncodeMs.set(now)
            try {
                // Rotation comes from the configured image rotation
                displayRotationDeg = ConfigHelper.getImageRotation(context) % 360
                val jpeg = yuvToJpeg(it)
                latestJpeg.set(jpeg)
                frameSeq.incrementAndGet()
            } catch (e: Exception) {
                log("framing_encode_failed", e.message ?: "unknown")
            }
        }
    }

    /**
     * Repacks the three YUV planes into one NV21 array, full-size Y followed by interleaved V/U at
     * half resolution, for YuvImage. At 640x480 that is 307200 Y bytes plus 153600 chroma bytes,
     * 460800 in total.
     */
    private fun yuvToJpeg(image: ImageProxy): ByteArray {
        val width = image.width
        val height = image.height
        val nv21 = ByteArray(width * height * 3 / 2)

        val yPlane = image.planes[0]
        val yBuffer = yPlane.buffer
        val yRowStride = yPlane.rowStride
        var offset = 0
        // Copy Y plane respecting stride
        if (yRowStride == width && yPlane.pixelStride == 1) {
            // Rows are tightly packed here, so a single bulk copy fills the whole Y section.
            yBuffer.get(nv21, 0, width * height)
            offset = width * height
        } else {
            val row = ByteArray(yRowStride)
            for (r in 0 until height) {
                yBuffer.position(r * yRowStride)
                // The last row in the buffer can be shorter than rowStride, so the read is capped
                // at what remains; only the first width bytes of each row are kept.
                yBuffer.get(row, 0, minOf(yRowStride, yBuffer.remaining()))
                System.arraycopy(row, 0, nv21, offset, width)
                offset += width
            }
        }

        // NV21: V before U, interleaved (V, U, V, U, ...)
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        val uvHeight = height / 2
        val uvWidth = width / 2

        // Reads the chroma buffers by absolute index, which leaves their positions alone and
        // handles pixelStride 1 and 2 alike.
        for (row in 0 until uvHeight) {
            for (col in 0 until uvWidth) {
                // Read with respect to stride and pixelStride — CameraX planes
                // are not always packed linearly.
                val vPos = row * vPlane.rowStride + col * vPlane.pixelStride
                val uPos = row * uPlane.rowStride + col * uPlane.pixelStride
                nv21[offset++] = vBuffer.get(vPos)  // V
                nv21[offset++] = uBuffer.get(uPos)  // U
            }
        }

        val out = ByteArrayOutputStream()
        // Compresses the whole frame at JPEG_QUALITY into memory.
        YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(
            Rect(0, 0, width, height), JPEG_QUALITY, out,
        )
        return out.toByteArray()
    }

    /**
     * Does nothing on a device without an accelerometer, which leaves rollDeg and pitchDeg
     * unchanged.
     */
    private fun startSensor() {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rv = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (rv != null) sm.registerListener(sensorListener, rv, SensorManager.SENSOR_DELAY_UI)
    }

    private fun stopSensor() {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sm.unregisterListener(sensorListener)
    }

    /**
     * Runs block inline when already on the main thread, which avoids waiting on a post that could
     * not run until this call returns.
     */
    private fun runOnMainBlocking(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        val latch = CountDownLatch(1)
        mainHandler.post {
            try { block() } finally { latch.countDown() }
        }
        // Returns after START_TIMEOUT_S even if block has not finished, and callers carry on
        // regardless.
        latch.await(START_TIMEOUT_S, TimeUnit.SECONDS)
    }

    /**
     * Every framing problem is logged at WARN under the camera service component, with the message
     * as its detail.
     */
    private fun log(operation: String, detail: String) {
        MasterLogger.log(
            MasterLogger.Level.WARN,
            MasterLogger.Component.CAMERA_SERVICE, "framing", operation,
            mapOf("detail" to detail),
        )
    }

    companion object {
        private const val FRAME_WIDTH = 640
        private const val FRAME_HEIGHT = 480
        private const val JPEG_QUALITY = 60
        private const val FRAME_INTERVAL_MS = 300L // ~3fps
        private const val START_TIMEOUT_S = 8L

        /**
         * Process-wide flag set by start and cleared by stop, readable without holding an
         * instance.
         */
        @Volatile
        private var anySessionActive = false
        fun isAnySessionActive(): Boolean = anySessionActive
    }
}
