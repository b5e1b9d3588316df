package com.tallevo.android.motion

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import com.tallevo.android.util.SensorClock
import java.io.ByteArrayOutputStream
import java.util.stream.IntStream
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * Dedicated Camera2 full-FOV two-stream stream for capture-time instant mode. The high-resolution target
 * is encoded independently; the 640×480 target exists only for motion, metering and quality metadata.
 */
internal class InstantCameraStream(
  private val context: Context,
  val plan: InstantCapturePlan,
  private val maxExposureMs: Int = 0,
) {
  private val manager: CameraManager = context.getSystemService(CameraManager::class.java)
  private val characteristics: CameraCharacteristics = manager.getCameraCharacteristics(plan.cameraId)
  private val map: StreamConfigurationMap =
    requireNotNull(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP))
  private val clock = SensorClock.bridge(
    characteristics.get(CameraCharacteristics
      .SENSOR_INFO_TIMESTAMP_SOURCE))

  // 4:3 YUV size of at most 16 MP closest to the planned megapixels.
  val size: Size = map.getOutputSizes(ImageFormat.YUV_420_888)
    .filter {
      // Keeps 4:3 sizes up to 16 MP. For a 12.0 MP plan, 4000×3000 beats 4032×3024 (12.19 MP),
      // while 1920×1080 fails the ratio test.
      it.width.toLong() * it.height <= 16_000_000L &&
        abs(it.width.toDouble() / it.height - 4.0 / 3.0) < 0.02
    }
    .minByOrNull { abs(it.width.toDouble() * it.height - plan.megapixels * 1e6) }
    ?: error("instantYuvResolutionUnavailable")
  private val fps: Range<Int> = (chooseFps(
    characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
      ?.map { it.lower to it.upper } ?: emptyList(),
    maxExposureMs,
  ) ?: error("instantAutoExposureCadenceUnavailable")).let { Range(it.first, it.second) }
  /**
   * For example "instant-v1:0:4000x3000:full".
   */
  val geometry = "instant-v1:${plan.cameraId}:${
    size.width
  }x${
    size.height
  }:full"

  internal val thread = HandlerThread("InstantCamera")
  internal lateinit var handler: Handler
  internal var device: CameraDevice? = null
  internal var session: CameraCaptureSession? = null
  private var request: CaptureRequest? = null
  private var callback: CameraCaptureSession.CaptureCallback? = null
  internal var reader: ImageReader? = null

  // Small 640×480 stream used for motion analysis.
  internal var analysisReader: ImageReader? = null
  internal val smallImages = LinkedHashMap<Long, Image>()
  internal val images = LinkedHashMap<Long, Image>()
  internal val results = LinkedHashMap<Long, TotalCaptureResult>()
  /**
   * Capacity 1 with DROP_OLDEST keeps only the newest matched frame. The handler closes any frame
   * it drops or that is still buffered at cancel, so its two images go back to their readers.
   */
  internal val frames =
    Channel<Frame>(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement =
      {
        it.close()
      })
  private var luma = ByteArray(0)

  // Monotonic lifecycle guard: teardown must reject late Camera2 completions instead of recycling
  // direct-image buffers while another main/analysis callback is still delivering them.
  @Volatile
  internal var closing = false

  val timestampClock: String
    get() = clock?.name ?: "unavailable"

  val fpsUpper
    get() = fps.upper

  val fpsRange: String
    get() = "${fps.lower}-${fps.upper}"

  /**
   * Runs until the coroutine is cancelled or [consume] returns false. Each frame is closed after [consume] returns.
   */
  suspend fun run(consume: suspend (Frame) -> Boolean) {
    // Checked before the thread starts, so a failure needs no teardown.
    require(clock != null) {
      "instantTimestampClockUnavailable"
    }
    thread.start()
    handler = Handler(thread.looper)
    try {
      // A lost callback or blocked HAL must surface as a stable error instead of infinitely waiting.
      withTimeout(12_000) {
        suspendCancellableCoroutine<Unit> {
          continuation ->
          manager.openCamera(plan.cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(opened: CameraDevice) {
              // The open may finish after a timeout or cancellation. The late device is closed
              // here because nothing else would own it.
              if (closing || !continuation.isActive) {
                opened.close()
                return
              }
              device = opened
              continuation.resume(Unit)
            }

            override fun onDisconnected(opened: CameraDevice) {
              opened.close()
              // Closing the channel with a cause makes the pending receive in the frame loop throw
              // that cause.
              frames.close(IllegalStateException("instantCameraDisconnected"))
              if (continuation.isActive) continuation.resumeWithException(IllegalStateException("instantCameraDisconnected"))
            }

            override fun onError(opened: CameraDevice, error: Int) {
              opened.close()
              frames.close(IllegalStateException("instantCameraError:$error"))
              if (continuation.isActive) continuation.resumeWithException(IllegalStateException("instantCameraError:$error"))
            }
          }, handler)
        }
        val largeReader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 6)
        largeReader.setOnImageAvailableListener({
          try {
            val image = it.acquireLatestImage()
            // A callback already posted before teardown owns the direct buffer until this guard exits.
            if (image == null) return@setOnImageAvailableListener
            if (closing) {
              image.close()
              return@setOnImageAvailableListener
            }
            images.put(image.timestamp, image)?.close()
            match(image.timestamp)
            // At most 2 unmatched main images stay held. With one frame buffered and one inside
            // consume, that stays below the reader's 6 acquirable images, so acquireLatestImage
            // keeps working.
            while (images.size > 2) images.remove(images.keys.first())?.close()
          } catch (e: Exception) {
            // A listener failure ends the stream through the channel instead of leaving the loop
            // waiting for the 5 s timeout.
            if (!closing) frames.close(e)
          }
        }, handler)
        // Assigned before the analysis-size check below, so a failed check still lets the finally
        // block close this reader.
        reader = largeReader
        require(map.getOutputSizes(ImageFormat.YUV_420_888).contains(Size(640, 480))) { "instantAnalysisResolutionUnavailable" }
        val smallReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 7)
        smallReader.setOnImageAvailableListener({
          try {
            val image = it.acquireLatestImage()
            if (image == null) return@setOnImageAvailableListener
            if (closing) {
              image.close()
              return@setOnImageAvailableListener
            }
            smallImages.put(image.timestamp, image)?.close()
            match(image.timestamp)
            // capacity=3; policy=discard oldest.
            while (smallImages.size > 3) smallImages.remove(smallImages.keys.first())?.close()
          } catch (e: Exception) {
            if (!closing) frames.close(e)
          }
        }, handler)
        analysisReader = smallReader
        suspendCancellableCoroutine<Unit> {
          continuation ->
          device!!.createCaptureSession(listOf(reader!!.surface, analysisReader!!.surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
              // A session configured after a timeout or cancellation is closed rather than stored.
              if (closing || !continuation.isActive) {
                configured.close()
                return
              }
              session = configured
              continuation.resume(Unit)
            }

            override fun onConfigureFailed(failed: CameraCaptureSession) {
              failed.close()
              if (continuation.isActive) continuation.resumeWithException(IllegalStateException("instantSessionUnsupported"))
            }
          }, handler)
        }
        val builder = device!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        builder.addTarget(reader!!.surface)
        builder.addTarget(analysisReader!!.surface)
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        // The chosen frame rate range bounds how long AE may expose.
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps)
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
        // Keep the full active array; no digital zoom may change geometry.
        builder.set(CaptureRequest.SCALER_CROP_REGION, characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE))
        // Focus must not sweep to a close/infinity endpoint while following a real event.
        if (characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.contains(CaptureRequest.CONTROL_AF_MODE_OFF)
            == true
        ) {
          builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
          // With AF off, a focus distance of 0 diopters fixes focus at infinity.
          builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f)
        }
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
        characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)?.let {
          if (CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF in it) builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF)
        }
        characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES)?.let {
          if (CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO in it) builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO)
        }
        // Fast noise reduction, edge enhancement and tone mapping where the device offers them.
        characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)?.let {
          if ((CaptureRequest.NOISE_REDUCTION_MODE_FAST in it)) builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST)
        }
        characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES)?.let {
          if ((CaptureRequest.EDGE_MODE_FAST in it)) builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_FAST)
        }
        characteristics.get(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES)?.let {
          if ((CaptureRequest.TONEMAP_MODE_FAST in it)) builder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_FAST)
        }
        val requestRef = builder.build()
        val cb = object : CameraCaptureSession.CaptureCallback() {
          override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            if (closing) return
            // SENSOR_TIMESTAMP equals Image.timestamp for the same capture, which is what lets
            // results pair with images.
            val timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: return
            results[timestamp] = result
            match(timestamp)
            // capacity=12; policy=discard oldest.
            while (results.size > 12) results.remove(results.keys.first())
          }

          override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            // Any single failed capture ends the whole stream.
            if (!closing) frames.close(IllegalStateException("instantCaptureFailed"))
          }
        }
        request = requestRef
        callback = cb
        session!!.setRepeatingRequest(requestRef, cb, handler)
      }
      while (coroutineContext.isActive) {
        // A frame must arrive within five seconds, otherwise the timeout surfaces to the caller.
        val frame = withTimeout(5_000) {
          frames.receive()
        }
        // use closes the frame even when consume throws.
        val keepRecording = frame.use {
          consume(it)
        }
        if (!keepRecording) break
      }
    } finally {
      // Set before teardown is posted, so listener and capture callbacks already queued on the
      // handler drop their images instead of filling maps that are about to be cleared.
      closing = true
      // Teardown runs on the camera handler thread and completes even when the caller is cancelled.
      withContext(NonCancellable) {
        val completed = CompletableDeferred<Unit>()
        // Teardown runs on the handler thread, like every callback that touches images,
        // smallImages and results. The maps have no other synchronisation.
        handler.post {
          runCatching {
            session?.stopRepeating()
          }
          session?.close()
          device?.close()
          // Cancelling runs onUndeliveredElement, which closes any buffered frame.
          frames.cancel()
          images.values.forEach { we ->
            we.close()
          }
          images.clear()
          smallImages.values.forEach { it.close() }
          smallImages.clear()
          results.clear()
          reader?.close()
          analysisReader?.close()
          completed.complete(Unit)
        }
        // The thread quits only after teardown has run on it. The join is bounded to 2 s and runs
        // on IO so the caller's thread is not blocked.
        completed.await()
        thread.quitSafely()
        withContext(Dispatchers.IO) {
          thread.join(2_000)
        }
      }
    }
  }

  /** Falls back to ISO 6400 when the sensor reports no sensitivity range. */
  val maxIso: Int
    get() = (characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.upper) ?: 6400

  /**
   * Falls back to ISO 100 when the sensor reports no sensitivity range.
   */
  val minIso: Int
    get() = (characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.lower) ?: 100

  /**
   * Falls back to 2 s when the sensor reports no exposure range.
   */
  val maxExposureNs: Long
    get() = (characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.upper) ?: 2_000_000_000L

  /**
   * Replaces AE with the given exposure, sensitivity and frame duration while keeping the normal request's
   * processing settings. Zoom uses the zoom ratio where supported, otherwise a centred crop.
   * Returns false when the stream is not running or the request could not be prepared.
   */
  fun manualExposure(exposureNs: Long, iso: Int, zoom: Float = 1f, frameNs: Long = exposureNs): Boolean {
    if (closing) return false
    val s = session ?: return false
    val cb = callback ?: return false
    val b = device?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) ?: return false
    val large = reader ?: return false
    val small = analysisReader ?: return false
    val normal = request ?: return false
    return runCatching {
      b.addTarget(large.surface)
      b.addTarget(small.surface)
      listOf<CaptureRequest.Key<*>>(
        CaptureRequest.CONTROL_AWB_MODE,
        CaptureRequest.SCALER_CROP_REGION,
        CaptureRequest.CONTROL_AF_MODE,
        CaptureRequest.LENS_FOCUS_DISTANCE,
        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
        CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
        CaptureRequest.NOISE_REDUCTION_MODE,
        CaptureRequest.EDGE_MODE,
        CaptureRequest.TONEMAP_MODE,
      ).forEach { key ->
        @Suppress("UNCHECKED_CAST")
        val anyKey = key as CaptureRequest.Key<Any>
        normal.get(anyKey)?.let { b.set(anyKey, it) }
      }
      b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
      b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureNs)
      b.set(CaptureRequest.SENSOR_SENSITIVITY, iso)
      // Frame duration is never shorter than exposure. For example, 100 ms exposure with a 33 ms
      // frameNs gives 100 ms.
      b.set(CaptureRequest.SENSOR_FRAME_DURATION, maxOf(frameNs, exposureNs))
      // Zoom at or below 1.001 keeps the full-array crop copied from the normal request.
      if (zoom > 1.001f) {
        val range = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
        } else {
          null
        }
        // A ratio above the device maximum falls back to a centred crop.
        if (range != null && zoom <= range.upper) {
          b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
        } else {
          characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.let { active ->
            val w = (active.width() / zoom).toInt()
            val h = (active.height() / zoom).toInt()
            b.set(
              CaptureRequest.SCALER_CROP_REGION,
              Rect(
                active.left + (active.width() - w) / 2,
                active.top + (active.height() - h) / 2,
                active.left + (active.width() + w) / 2,
                active.top + (active.height() + h) / 2,
              ),
            )
          }
        }
      }
      // The request is applied later on the handler thread, after teardown may have started, so
      // closing is checked again there. Errors are swallowed, and true only means the request was
      // built and posted.
      handler.post {
        if (!closing) runCatching { s.setRepeatingRequest(b.build(), cb, handler) }
      }
      true
    }.getOrDefault(false)
  }

  /** Restores the normal auto-exposure request. */
  fun autoExposure() {
    val s = session ?: return
    val normal = request ?: return
    val cb = callback ?: return
    handler.post {
      if (!closing) runCatching { s.setRepeatingRequest(normal, cb, handler) }
    }
  }

  // Emits a frame once the main image, capture result and analysis image for a timestamp are all present.
  internal fun match(timestamp: Long) {
    // Emits only when all three parts share the sensor timestamp. Removing them from the maps
    // moves ownership of both images to the Frame.
    val bridge = clock ?: return
    val large = images[timestamp] ?: return
    val capture = results[timestamp] ?: return
    val analysis = smallImages[timestamp] ?: return
    images.remove(timestamp)
    results.remove(timestamp)
    smallImages.remove(timestamp)
    val frame = Frame(large, capture, analysis, bridge.toRealtimeNs(timestamp))
    // With DROP_OLDEST, trySend fails only after the channel is closed. The frame is then closed
    // here so its images are not leaked.
    if (!frames.trySend(frame).isSuccess) frame.close()
  }

  /**
   * Reuses one luma array across calls, so the returned array is overwritten on the next call. The
   * array is sized to the whole plane, including row padding, so the row stride is passed along.
   */
  fun reduce(image: Image) = MotionFrame.ofLuma(
    image.planes[0].buffer.duplicate().run {
      if (luma.size != remaining()) luma = ByteArray(remaining())
      get(luma)
      luma
    },
    0,
    image.width,
    image.height,
    image.planes[0].rowStride,
    image.planes[0].pixelStride,
  )

  companion object {
    /**
     * Picks the (lower, upper) AE target FPS range. With a positive [maxExposureMs], prefers the slowest
     * fixed rate whose frame interval does not exceed the exposure cap. Otherwise returns the range within
     * 5–15 fps with the smallest upper bound, ties broken toward the higher lower bound, or null if none fits.
     */
    fun chooseFps(ranges: List<Pair<Int, Int>>, maxExposureMs: Int): Pair<Int, Int>? {
      if (maxExposureMs > 0) {
        // Example: with maxExposureMs 66, fixed 15 fps is 66.7 ms, which passes the 1 ms
        // tolerance. Among ranges (15,15), (10,10) and (30,30) with maxExposureMs 100, the slowest
        // fit is (10,10).
        val slow = ranges
          .filter { (lo, hi) -> (lo == hi) && (1000.0 / lo) <= (maxExposureMs + 1) }
          .minByOrNull { (lower, _) -> lower }
        if (slow != null) return slow
      }
      // Also used when a positive cap finds no fixed rate. For [(5,15), (10,15), (15,30)] both
      // upper-15 ranges qualify, and (10,15) wins on the higher lower bound.
      return ranges
        .filter { (lo, hi) -> lo >= 5 && hi <= 15 }
        .minWithOrNull(compareBy<Pair<Int, Int>>({ it.second }, { -it.first }))
    }

    private fun copyPlane(image: Image, p: Int, w: Int, h: Int, dst: ByteArray) {
      val plane = image.planes[p]
      val buf = plane.buffer.duplicate()
      val base = buf.position()
      // Scratch row large enough to hold `w` samples at the plane's pixel stride.
      val scratch = ByteArray((w - 1) * plane.pixelStride + 1)
      for (row in 0 until h) {
        buf.position(base + row * plane.rowStride)
        if (plane.pixelStride == 1) {
          // Contiguous samples: bulk copy the row.
          buf.get(dst, row * w, w)
        } else {
          buf.get(scratch)
          for (c in 0 until w) dst[row * w + c] = scratch[c * plane.pixelStride]
        }
      }
    }

    // 0:Y w×h; 1:U w/2×h/2; 2:V w/2×h/2, copied in parallel.
    fun copyPlanes(image: Image, y: ByteArray, u: ByteArray, v: ByteArray) =
      IntStream.range(0, 3).parallel().forEach { i ->
        when (i) {
          // Each task reads through its own duplicated buffer and writes a separate array, so the
          // parallel copies share no position or output.
          0 -> copyPlane(image, 0, image.width, image.height, y)
          1 -> copyPlane(image, 1, image.width / 2, image.height / 2, u)
          else -> copyPlane(image, 2, image.width / 2, image.height / 2, v)
        }
      }

    // Compresses an NV21 buffer to JPEG.
    fun encodeNv21(nv21: ByteArray, w: Int, h: Int, quality: Int): ByteArray {
      val out = ByteArrayOutputStream()
      val ok = android.graphics.YuvImage(nv21, android.graphics.ImageFormat.NV21, w, h, null)
        .compressToJpeg(android.graphics.Rect(0, 0, w, h), quality, out)
      // compressToJpeg returning false throws IllegalStateException here.
      check(ok)
      return out.toByteArray()
    }

    // Converts YUV_420_888 planes to one packed NV21 buffer; caller owns preallocated `dst`.
    fun copyNv21(image: Image, dst: ByteArray) {
      val width = image.width
      val height = image.height
      // For 640×480 that is 460800 bytes: Y first, then interleaved chroma.
      require(dst.size >= width * height * 3 / 2) { "nv21 buffer too small" }
      val halfWidth = width / 2
      val halfHeight = height / 2
      // (plane index, width, height, destination offset, destination step)
      listOf(
        arrayOf(0, width, height, 0, 1), // Y plane
        arrayOf(2, halfWidth, halfHeight, width * height, 2), // V plane
        arrayOf(1, halfWidth, halfHeight, width * height + 1, 2), // U plane
      ).forEach { (idx, w, h, base, step) ->
        val plane = image.planes[idx]
        val buf = plane.buffer.duplicate()
        val start = buf.position()
        // Scratch row large enough to hold `w` samples at the plane's pixel stride.
        val scratch = ByteArray((w - 1) * plane.pixelStride + 1)
        for (row in 0 until h) {
          buf.position(start + row * plane.rowStride)
          // A bulk copy needs both source and destination to be contiguous.
          if (step == 1 && plane.pixelStride == 1) {
            // Contiguous samples: bulk copy the row.
            buf.get(dst, base + row * w, w)
          } else {
            buf.get(scratch)
            // Chroma sample (row, col) lands at width*height + (row*halfWidth + col)*2, plus 1 for
            // U.
            for (col in 0 until w) dst[base + (row * w + col) * step] = scratch[col * plane.pixelStride]
          }
        }
      }
    }

    // Encodes a YUV_420_888 image as JPEG via an NV21 copy.
    fun encode(image: Image, quality: Int): ByteArray {
      val width = image.width
      val height = image.height
      val nv21 = ByteArray(width * height * 3 / 2)
      copyNv21(image, nv21)
      val bytes = ByteArrayOutputStream()
      check(YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(android.graphics.Rect(0, 0, width, height), quality, bytes))
      return bytes.toByteArray()
    }
  }

  /**
   * Owns both images until close. The capture result holds no buffer. ns is the sensor timestamp
   * converted to the realtime clock.
   */
  data class Frame(val image: Image, val result: TotalCaptureResult, val analysis: Image, val ns: Long) : AutoCloseable {
    override fun close() {
      image.close()
      analysis.close()
    }
  }
}
