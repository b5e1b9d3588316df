/*
 * Runs a YOLO-style TensorFlow Lite detector on square bitmaps, picking the model input size from
 * the model assets found under "smart" and using a GPU delegate only after its output matches the
 * CPU's on a test image. get caches one SmartDetector per input size and accelerator string.
 * Loading, GPU probing and every detect call go through a single daemon worker thread, so the
 * input buffer, output arrays and pixel scratch of an instance are not used from two threads at
 * once. detect turns ARGB pixels into normalised float RGB in the model's layout, runs the
 * interpreter, flattens the output and passes it to YoloOutput.decode. A marker file makes later
 * launches stay on the CPU if the process dies during the GPU probe.
 */
package com.tallevo.android.smart

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import com.tallevo.android.util.MasterLogger
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate

class SmartDetector private constructor(
    private val interpreter: Interpreter,
    private val gpu: GpuDelegate?, val model: String,
) {
    /**
     * The model is treated as channels-first when the second input dimension is 3, as in
     * [1,3,640,640]; otherwise [1,640,640,3] is assumed, and the side is read from the matching
     * dimension.
     */
    private val nchw = interpreter.getInputTensor(0).shape()[1] == 3
    val inputSize = interpreter.getInputTensor(0).shape()
        .let { shape -> if (nchw) shape[2] else shape[1] }
    private val rows: Int
    private val anchors: Int
    private val input: ByteBuffer
    private val output: Array<Array<FloatArray>>
    private val flat: FloatArray
    private val pixels: IntArray

    val accelerator get() = if (gpu != null) "gpu" else "cpu"

    init {
        val shape = interpreter.getOutputTensor(0).shape()
        // The output must be [1, rows, anchors]; probeDiff reads rows 0 to 3 as box values and the
        // remaining rows as class scores for each anchor.
        require(shape.size == 3 && shape[0] == 1) {
            "Unexpected output shape ${shape.contentToString()}"
        }
        rows = shape[1]
        anchors = shape[2]
        // Float32 input with 3 channels of 4 bytes per pixel, so a 640 side needs 640*640*12 =
        // 4,915,200 bytes.
        input = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * 4).order(ByteOrder.nativeOrder())
        output = arrayOf(Array(rows) { FloatArray(anchors) })
        // Holds the output rows back to back, so value (row, anchor) sits at row*anchors+anchor,
        // the indexing that decode and probeDiff rely on.
        flat = FloatArray(rows * anchors)
        pixels = IntArray(inputSize * inputSize)
    }

    fun detect(square: Bitmap, minConfidence: Float): List<Detection> = onWorker {
        // The bitmap must already be scaled to the model side; nothing is resized here.
        require(square.width == inputSize && square.height == inputSize) {
            "Detector input must be $inputSize px square"
        }
        square.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)
        fill(input, pixels, inputSize, nchw)
        interpreter.run(input, output)
        // Copies the nested output into flat row by row, because decode takes one contiguous array
        // plus the anchor count.
        for (row in 0 until rows) {
            System.arraycopy(output[0][row], 0, flat, row * anchors, anchors)
        }
        YoloOutput.decode(flat, anchors, minConfidence)
    }

    // Raw output on a synthetic test image, for the GPU correctness probe.
    private fun probe(): FloatArray {
        // Uses the same input and output buffers as detect, so it is only safe on the worker
        // thread, where load calls it.
        fill(input, probeImage(inputSize), inputSize, nchw)
        interpreter.run(input, output)
        return FloatArray(rows * anchors) { i ->
            output[0][i / anchors][i % anchors]
        }
    }

    companion object {
        const val DEFAULT_INPUT = 640
        val MODELS: Map<Int, String> = linkedMapOf(
            320 to "smart/yolox_s_320_w8a32.tflite",
            640 to "smart/yolox_s_640_w8a32.tflite",
            960 to "smart/yolox_s_960_w8a32.tflite",
            1280 to "smart/yolox_s_1280_w8a32.tflite",
        )
        /**
         * Keyed by "input/accelerator", so "auto" and "cpu" requests for one size get separate
         * instances.
         */
        private val instances = HashMap<String, SmartDetector>()
        private val worker = Executors.newSingleThreadExecutor { r ->
            Thread(r, "SmartDetector").apply { isDaemon = true }
        }

        // Only inputs at or below this multiple of side are eligible under minimal mode.
        const val AUTO_MAX_UPSCALE = 1.4

        // All loading and inference run serialised on one worker thread; a failure of the
        // task itself is rethrown unwrapped.
        private fun <T> onWorker(block: () -> T): T = try {
            // The caller blocks until the task finishes, so onWorker must not be called from code
            // already running on this single thread, or it would wait on itself.
            worker.submit(Callable(block)).get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }

        // Built once on demand: assets cannot change within a process.
        @Volatile
        private var carried: List<Int>? = null
        fun available(context: Context): List<Int> =
            carried ?: run {
                // A failing asset listing counts as nothing shipped; a model counts only if its
                // file name after "smart/" is listed, and the result keeps the ascending order of
                // MODELS.
                val shipped = runCatching { context.applicationContext.assets.list("smart")?.toSet() }
                    .getOrNull() ?: emptySet()
                MODELS.filterValues { it.substringAfter('/') in shipped }.keys.toList()
            }.also { carried = it }

        // A numeric resolution picks the closest shipped input. Otherwise the input closest to
        // DEFAULT_INPUT is used, or under minimal mode the largest AUTO_INPUTS entry no larger
        // than AUTO_MAX_UPSCALE times side, falling back to that one. null with no model shipped.
        fun inputFor(side: Double, minimal: Boolean, resolution: String, available: List<Int>): Int? {
            if (available.isEmpty()) return null
            // With available [320, 640, 960] and resolution "900", the distances 580, 260 and 60
            // pick 960; on a tie minByOrNull keeps the earlier, smaller size.
            resolution.toIntOrNull()?.let { wanted ->
                return available.minByOrNull { kotlin.math.abs(it - wanted) }
            }
            val basic = available.minBy { kotlin.math.abs(it - DEFAULT_INPUT) }
            if (!minimal) return basic
            // Under minimal mode, side 600 allows up to 840, so 640 is chosen; side 400 allows
            // only 560, so no entry qualifies and the size nearest DEFAULT_INPUT is used.
            return available
                .filter { it in AUTO_INPUTS && it <= AUTO_MAX_UPSCALE * side }
                .maxOrNull() ?: basic    // null => basic
        }

        fun get(context: Context, input: Int = DEFAULT_INPUT, accelerator: String = "auto"): SmartDetector =
            synchronized(instances) {
                // The lock is held through loading, so concurrent requests for the same key build
                // only one detector.
                val key = "$input/$accelerator"
                instances[key] ?: onWorker { load(context.applicationContext, input, accelerator) }
                    .also { instances[key] = it }
            }

        val AUTO_INPUTS: List<Int> = listOf(640, 960)

        private fun load(c: Context, input: Int, accelerator: String): SmartDetector {
            val began = SystemClock.elapsedRealtime()
            val file = checkNotNull(MODELS[input]) { "No model for a $input px input" }
            // Maps the asset bytes read-only at their offset in the package, so the interpreter
            // reads the model without copying it onto the heap.
            val buffer = c.assets.openFd(file).use { fd ->
                FileInputStream(fd.fileDescriptor).channel
                    .use { it.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength) }
            }
            // Uses between 1 and 4 CPU threads.
            val threads = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
            val cpu = SmartDetector(Interpreter(buffer, Interpreter.Options().setNumThreads(threads)), null, modelName(input))
            // The CPU detector is always built first because the GPU probe needs it as the
            // reference; any accelerator value other than "cpu" tries the GPU.
            val loaded = if (accelerator == "cpu") cpu else (probeGpu(c, buffer, cpu) ?: cpu)
            // When the GPU detector wins, the reference CPU interpreter is closed; the GPU
            // detector was built from the same mapped buffer.
            if (loaded !== cpu) cpu.interpreter.close()
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.MOTION, "smart", "smart_model_loaded",
                mapOf(
                    "model" to loaded.model, "ms" to (SystemClock.elapsedRealtime() - began).toString(),
                    "input" to loaded.inputSize.toString(), "accelerator" to loaded.accelerator,
                    "threads" to if (loaded.gpu == null) threads.toString() else "-",
                ),
            )
            return loaded
        }

        private const val GPU_PROBE_MARK = "smart_gpu_probe"
        private fun probeGpu(c: Context, buffer: MappedByteBuffer, cpu: SmartDetector): SmartDetector? {
            val mark = File(c.filesDir, GPU_PROBE_MARK)
            // A mark left behind by a previous launch of this version means that launch died
            // during the probe, so the GPU is not tried again.
            if (runCatching { mark.readText().trim().toLong() }.getOrNull() == 2026101302L) {
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "smart", "smart_gpu_skipped",
                    mapOf("reason" to "earlierProbeCrashed", "versionCode" to "2026101302"),
                )
                return null
            }
            var gpu: GpuDelegate? = null
            var gpuInterpreter: Interpreter? = null
            try {
                val deviceOptions = CompatibilityList().use { list ->
                    if (!list.isDelegateSupportedOnThisDevice) null else list.bestOptionsForThisDevice
                }
                if (deviceOptions == null) {
                    MasterLogger.log(
                        MasterLogger.Level.INFO, MasterLogger.Component.MOTION, "smart", "smart_gpu_skipped",
                        mapOf("reason" to "unsupported"),
                    )
                    return null
                }
                // Written just before delegate creation and deleted in the finally block, so it
                // survives only if the process dies between the two.
                mark.writeText("2026101302")
                val cache = File(c.codeCacheDir, "smart_gpu").apply { mkdirs() }
                // Precision loss is disallowed so GPU results can be compared to the float CPU
                // output, and the compiled delegate is cached in codeCacheDir under the model
                // name.
                deviceOptions.setPrecisionLossAllowed(false)
                deviceOptions.setQuantizedModelsAllowed(true)
                    .setSerializationParams(cache.path, "${cpu.model}-fp32-2026101302")
                gpu = GpuDelegate(deviceOptions)
                gpuInterpreter = Interpreter(buffer, Interpreter.Options().addDelegate(gpu))
                val gpuDetector = SmartDetector(gpuInterpreter, gpu, cpu.model)
                val cpuStarted = SystemClock.elapsedRealtime()
                // The CPU runs first to give the reference output, and both timings are logged for
                // comparison.
                val reference = cpu.probe()
                val cpuMs = SystemClock.elapsedRealtime() - cpuStarted
                val gpuStarted = SystemClock.elapsedRealtime()
                val actual = gpuDetector.probe()
                val gpuMs = SystemClock.elapsedRealtime() - gpuStarted
                val (boxDiffPixels, scoreDiff) = probeDiff(reference, actual, cpu.anchors, cpu.rows)
                // The GPU is accepted only if the largest box difference on compared anchors is at
                // most 0.02 and every output past the box rows differs by at most 0.05; a boxDiff
                // of -1 from no compared anchor passes.
                val ok = boxDiffPixels <= PROBE_BOX_TOLERANCE && scoreDiff <= PROBE_SCORE_TOLERANCE
                MasterLogger.log(
                    if (ok) MasterLogger.Level.INFO else MasterLogger.Level.WARN,
                    MasterLogger.Component.MOTION, "smart", if (ok) GPU_PROBE_MARK else "smart_gpu_rejected",
                    mapOf(
                        "model" to cpu.model, "cpuMs" to cpuMs.toString(), "gpuMs" to gpuMs.toString(),
                        "boxDiff" to if (boxDiffPixels < 0f) "none" else "%.4f".format(boxDiffPixels),
                        "scoreDiff" to "%.4f".format(scoreDiff),
                    ),
                )
                if (!ok) {
                    // A rejected delegate is closed here, while the CPU detector stays open for
                    // load to return.
                    gpuInterpreter.close()
                    gpu.close()
                    return null
                }
                return gpuDetector
            } catch (t: Throwable) {
                // Errors the VM cannot recover from are not swallowed.
                if (t is VirtualMachineError && t !is OutOfMemoryError) {
                    throw t
                }
                // Any other failure of delegate creation or the probe leaves the app in CPU mode.
                runCatching { gpuInterpreter?.close() }
                runCatching { gpu?.close() }
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "smart", "smart_gpu_rejected",
                    mapOf("model" to cpu.model, "error" to "${t.javaClass.simpleName}: ${t.message}".take(200)),
                )
                return null
            } finally {
                // Runs on every exit, including the early unsupported return, so only a process
                // death leaves the mark.
                mark.delete()
            }
        }

        const val PROBE_BOX_SCORE = 0.1f
        const val PROBE_BOX_TOLERANCE = 0.02f
        const val PROBE_SCORE_TOLERANCE = 0.05f

        private fun probeDiff(a: FloatArray, b: FloatArray, anchors: Int, rows: Int): Pair<Float, Float> {
            var boxDiff = -1f
            var scoreDiff = 0f
            // Every value from index anchors*4 on, which is all rows after the four box rows, is
            // compared as a score.
            for (i in anchors * 4 until a.size) scoreDiff = max(scoreDiff, abs(a[i] - b[i]))
            for (anchor in 0 until anchors) {
                // Box coordinates are compared only on anchors whose best class score
                // reaches PROBE_BOX_SCORE.
                var score = 0f
                // The best class score comes from the CPU reference only, so box comparison
                // depends on what the CPU detected.
                for (cls in 4 until rows) score = max(score, a[cls * anchors + anchor])
                if (score < PROBE_BOX_SCORE) continue
                for (g in 0 until 4) {
                    boxDiff = max(boxDiff, abs(a[g * anchors + anchor] - b[g * anchors + anchor]))
                }
            }
            // boxDiff stays -1 when no anchor was compared.
            return boxDiff to scoreDiff
        }

        /**
         * Builds a synthetic image whose red rises along x, green rises along y and blue
         * alternates 40/210 in 16-by-24 cells; at x = 320 in a 640 image red is 320*255/640 = 127.
         */
        private fun probeImage(size: Int): IntArray = IntArray(size * size) { i ->
            val x = i % size
            val y = i / size
            // The alpha byte is set opaque; fill reads only the lower three bytes.
            0xFF000000.toInt() or ((x * 255 / size) shl 16) or ((y * 255 / size) shl 8) or
                (if ((x / 16 + y / 24) % 2 == 0) 40 else 210)
        }

        private fun fill(buffer: ByteBuffer, pixels: IntArray, size: Int, nchw: Boolean) {
            // Rewinds before writing so the buffer is refilled from the start, and again after so
            // the interpreter reads it from position zero.
            buffer.rewind()
            if (nchw) {
                val plane = size * size
                // Channels-first writes the whole red plane, then green, then blue, with shifts
                // 16, 8 and 0 picking each byte.
                for (shift in intArrayOf(16, 8, 0)) {
                    for (i in 0 until plane) {
                        buffer.putFloat(((pixels[i] shr shift) and 0xFF) / 255f)
                    }
                }
            } else {
                // Channels-last interleaves R, G and B for each pixel, each divided by 255 into 0
                // to 1.
                for (pixel in pixels) {
                    buffer.putFloat(((pixel shr 16) and 0xFF) / 255f)
                    buffer.putFloat(((pixel shr 8) and 0xFF) / 255f)
                    buffer.putFloat((pixel and 0xFF) / 255f)
                }
            }
            buffer.rewind()
        }

        /**
         * The default input keeps the plain name, while other sizes append the side, such as
         * "yolox-s-coco-w8a32-960"; the name also keys the GPU serialization cache.
         */
        fun modelName(input: Int) =
            if (input == DEFAULT_INPUT) "yolox-s-coco-w8a32" else "yolox-s-coco-w8a32-$input"
    }
}
