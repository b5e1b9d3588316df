package com.tallevo.android.smart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import com.tallevo.android.util.MasterLogger
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.roundToInt
import org.tensorflow.lite.Interpreter

/**
 * Finds the plates on vehicles that are already boxed, and reads them.
 *
 * Two passes: a detector looks for plates inside each (grown) vehicle
 * box, then an OCR model reads each plate crop as grayscale.
 *
 * A plate only leaves here when the reading has at least
 * [MIN_CHARACTERS] characters and a confidence of at least
 * [MIN_CONFIDENCE].
 */
class PlateReader private constructor(
    private val detector: Interpreter,
    private val ocr: Interpreter,
) {

    // Reused buffers; read() is synchronized. The detector's input is
    // 1.7 MB as floats.
    private val detInput = ByteBuffer.allocateDirect(DETECTOR_INPUT * DETECTOR_INPUT * 3 * 4)
        .order(ByteOrder.nativeOrder())
    private val detPixels = IntArray(DETECTOR_INPUT * DETECTOR_INPUT)
    /**
     * The detector output is [1, 5, anchors]. The output arrays are sized from the model, not from
     * a constant.
     */
    private val anchors = detector.getOutputTensor(0).shape()[2]
    private val detOutput = Array(1) { Array(5) { FloatArray(anchors) } }
    private val detFlat = FloatArray(5 * anchors)

    private val ocrInput = ByteBuffer.allocateDirect(OCR_WIDTH * OCR_HEIGHT)
        .order(ByteOrder.nativeOrder())
    private val ocrPixels = IntArray(OCR_WIDTH * OCR_HEIGHT)
    private val ocrOutput = Array(1) { FloatArray(333) }

    /**
     * Plates found on [vehicles] in [photo]: each with its reading, the
     * plate's box, the detector score and the COCO class of its vehicle.
     */
    @Synchronized
    fun read(photo: Bitmap, vehicles: List<Pair<Int, Box>>): List<PlateText.Plate> {
        val out = ArrayList<PlateText.Plate>()
        // Only the MAX_VEHICLES widest boxes that are at least MIN_VEHICLE_PX wide are worked, so
        // the cost per frame has a bound.
        for ((index, vehicle) in PlateBlur.merged(vehicles)
            .filter { it.second.width >= MIN_VEHICLE_PX }
            .sortedByDescending { it.second.width }
            .take(MAX_VEHICLES)
        ) {
            for ((score, box) in platesIn(photo, vehicle)) {
                // A plate already found through another vehicle box is one plate.
                if (out.any { YoloOutput.iou(it.box, box) > SAME_PLATE_IOU }) continue

                val reading = readPlate(photo, box) ?: continue
                if (reading.raw.length < MIN_CHARACTERS || reading.confidence < MIN_CONFIDENCE) continue
                out.add(PlateText.Plate(reading, box, score, index))
            }
        }
        return out
    }

    private fun platesIn(photo: Bitmap, vehicle: Box): List<Pair<Float, Box>> {
        val dx = vehicle.width * GROW
        val dy = vehicle.height * GROW
        // Left and top truncate while right and bottom round. The coerce keeps each side at least
        // 1 px and inside the photo. Example: a vehicle at left 50 and 200 wide grows by 20, so
        // left becomes 30.
        val left = (vehicle.left - dx).toInt().coerceIn(0, photo.width - 1)
        val top = (vehicle.top - dy).toInt().coerceIn(0, photo.height - 1)
        val right = (vehicle.right + dx).roundToInt().coerceIn(left + 1, photo.width)
        val bottom = (vehicle.bottom + dy).roundToInt().coerceIn(top + 1, photo.height)

        val crop = Bitmap.createBitmap(photo, left, top, right - left, bottom - top)

        // Letterboxed, not stretched.
        val scale = DETECTOR_INPUT.toDouble() / maxOf(crop.width, crop.height)
        // Example: a 300×150 crop gives scale 1.28, w 384 and h 192, so dx0 is 0 and dy0 is 96.
        // Gray bands of 96 px sit above and below the crop.
        val w = (crop.width * scale).roundToInt().coerceIn(1, DETECTOR_INPUT)
        val h = (crop.height * scale).roundToInt().coerceIn(1, DETECTOR_INPUT)
        val dx0 = (DETECTOR_INPUT - w) / 2
        val dy0 = (DETECTOR_INPUT - h) / 2

        val scaled = Bitmap.createScaledBitmap(crop, w, h, true)
        // createBitmap can hand back the photo itself when the crop covers all of it, and
        // createScaledBitmap can hand back its input when the size is unchanged. These identity
        // checks keep the caller's photo and the live scaled bitmap from being recycled.
        if (crop !== photo && crop !== scaled) crop.recycle()
        val square = Bitmap.createBitmap(DETECTOR_INPUT, DETECTOR_INPUT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(square)
        // Neutral gray pad around the letterboxed crop.
        canvas.drawColor(0xFF727272.toInt())
        canvas.drawBitmap(scaled, dx0.toFloat(), dy0.toFloat(), null)
        // The same rule applies here: the caller's photo is never recycled.
        if (scaled !== photo) scaled.recycle()

        // The pixels must be copied out before the bitmap is recycled.
        square.getPixels(detPixels, 0, DETECTOR_INPUT, 0, 0, DETECTOR_INPUT, DETECTOR_INPUT)
        square.recycle()
        detInput.rewind()
        for (pixel in detPixels) {
            // Channels are written in R, G, B order and scaled to 0..1. Alpha is dropped.
            detInput.putFloat(((pixel shr 16) and 0xFF) / 255f)
            detInput.putFloat(((pixel shr 8) and 0xFF) / 255f)
            detInput.putFloat((pixel and 0xFF) / 255f)
        }
        // putFloat moved the position to the end, so it is rewound for the interpreter to read
        // from the start.
        detInput.rewind()
        detector.run(detInput, detOutput)

        // [1, 5, anchors] — flatten to the row-major layout [PlateText]
        // reads back.
        for (channel in 0 until 5) System.arraycopy(detOutput[0][channel], 0, detFlat, channel * anchors, anchors)

        // Detector coordinates go back to photo space by removing the pad, undoing the scale and
        // adding the crop origin. With left 30, dx0 0 and scale 1.28, p.left 100 becomes 30 + 78.1
        // = 108.1.
        return PlateText.plates(detFlat, anchors, DETECTOR_CONFIDENCE).map { p ->
            p.score to Box(
                left + (p.left - dx0) / scale,
                top + (p.top - dy0) / scale,
                left + (p.right - dx0) / scale,
                top + (p.bottom - dy0) / scale,
            )
        }
    }

    /** Reads the characters of a detected plate; null when the crop is too small. */
    private fun readPlate(photo: Bitmap, plate: Box): PlateText.Reading? {
        val margin = plate.height * MARGIN
        val left = (plate.left - margin).toInt().coerceIn(0, photo.width - 1)
        val top = (plate.top - margin).toInt().coerceIn(0, photo.height - 1)
        val right = (plate.right + margin).roundToInt().coerceIn(left + 1, photo.width)
        val bottom = (plate.bottom + margin).roundToInt().coerceIn(top + 1, photo.height)
        // Crops under 4 px wide or 2 px high are not read.
        if (right - left < 4 || bottom - top < 2) return null

        val crop = Bitmap.createBitmap(photo, left, top, right - left, bottom - top)
        val scaled = Bitmap.createScaledBitmap(crop, OCR_WIDTH, OCR_HEIGHT, true)
        if (crop !== photo && crop !== scaled) crop.recycle()

        scaled.getPixels(ocrPixels, 0, OCR_WIDTH, 0, 0, OCR_WIDTH, OCR_HEIGHT)
        if (scaled !== photo) scaled.recycle()
        ocrInput.rewind()
        for (pixel in ocrPixels) {
            // This is integer luma with weights 0.299/0.587/0.114, and the +500 rounds to nearest.
            // White gives (255·1000 + 500) / 1000 = 255.
            val gray = (((pixel shr 16) and 0xFF) * 299 +
                    ((pixel shr 8) and 0xFF) * 587 +
                    (pixel and 0xFF) * 114 + 500) / 1000
            // Each pixel takes one byte. Values above 127 are stored as negative Bytes with the
            // same bits.
            ocrInput.put(gray.coerceIn(0, 255).toByte())
        }
        ocrInput.rewind()
        ocr.run(ocrInput, ocrOutput)
        return PlateText.decode(ocrOutput[0])
    }

    companion object {
        const val VERSION = "1.0"
        const val MODEL = "yolov9t-384-plate+fpo-eu-mobilevit2"

        const val DETECTOR_ASSET = "smart/plate_det_yolov9t_384.tflite"
        const val OCR_ASSET = "smart/plate_ocr_eu_mobilevit2.tflite"
        const val DETECTOR_INPUT = 384
        const val OCR_WIDTH = 140
        const val OCR_HEIGHT = 70

        /** Minimum detector score for a plate box. */
        const val DETECTOR_CONFIDENCE = 0.40f

        /** Vehicles narrower than this are skipped. */
        const val MIN_VEHICLE_PX = 150.0

        /** Vehicles worked per frame, biggest first. */
        const val MAX_VEHICLES = 8

        /** 10 % of each side added around the vehicle box. */
        const val GROW = 0.10

        /** Pad around the plate crop, as a fraction of the plate's height. */
        const val MARGIN = 0.08

        /** Overlap above which two detection boxes count as one plate. */
        const val SAME_PLATE_IOU = 0.5

        /** Readings shorter than this are dropped. */
        const val MIN_CHARACTERS = 4

        /** Readings less confident than this ([PlateText.Reading.confidence]) are dropped. */
        const val MIN_CONFIDENCE = 0.75f

        @Volatile
        private var instance: PlateReader? = null

        /** True when both models are present in `assets/smart`. */
        fun available(context: Context): Boolean =
            runCatching {
                // list() returns bare file names, so only the part after '/' is compared. Any
                // failure counts as unavailable.
                val names = context.applicationContext.assets.list("smart")?.toSet() ?: emptySet()
                names.contains(DETECTOR_ASSET.substringAfter('/')) &&
                    names.contains(OCR_ASSET.substringAfter('/'))
            }.getOrDefault(false)

        fun get(context: Context): PlateReader =
            instance ?: synchronized(this) {
                instance ?: load(context.applicationContext).also { instance = it }
            }

        private fun load(c: Context): PlateReader {
            val started = SystemClock.elapsedRealtime()
            // The thread count is the core count, clamped to 1..4.
            val threads = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
            val reader = PlateReader(
                Interpreter(mapAsset(c, DETECTOR_ASSET), Interpreter.Options().setNumThreads(threads)),
                Interpreter(mapAsset(c, OCR_ASSET), Interpreter.Options().setNumThreads(threads)),
            )
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.MOTION,
                "smart",
                "plate_models_loaded",
                mapOf(
                    "model" to MODEL,
                    "ms" to (SystemClock.elapsedRealtime() - started).toString(),
                    "threads" to threads.toString(),
                ),
            )
            return reader
        }

        /**
         * The mapping stays valid after the channel and descriptor close. openFd needs the asset
         * stored uncompressed.
         */
        private fun mapAsset(context: Context, path: String): MappedByteBuffer =
            context.assets.openFd(path).use { descriptor ->
                FileInputStream(descriptor.fileDescriptor).channel.use { channel ->
                    channel.map(
                        FileChannel.MapMode.READ_ONLY,
                        descriptor.startOffset,
                        descriptor.declaredLength
                    )
                }
            }
    }
}
