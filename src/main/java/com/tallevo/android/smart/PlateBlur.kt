package com.tallevo.android.smart

import android.graphics.Bitmap

import org.json.JSONObject

/**
 * Pixelated licence plates: a band across the lower part of every
 * recognised vehicle is masked with a rectangular mosaic.
 */
object PlateBlur {

    /** Version tag of the band shape and the mosaic. */
    const val VERSION = "1.0"

    /** COCO: car, motorcycle, bus, truck. */
    val CLASSES = setOf(2, 3, 5, 7)

    /** COCO class id of a motorcycle. */
    private const val MOTORCYCLE = 3

    /** Share of the vehicle's height the band covers, from the bottom up. */
    const val BAND_SHARE = 0.7

    /** The same share for motorcycles. */
    const val MOTORCYCLE_BAND_SHARE = 0.85

    /**
     * Padding beside and below the vehicle, as a share of its width
     * and height.
     */
    const val MARGIN = 0.05

    /** Mosaic blocks along a band's longer side. */
    const val MOSAIC_BLOCKS = 12

    /** IoU above which two vehicle boxes are merged. */
    const val SAME_VEHICLE_IOU = 0.3

    /**
     * The bands of the recognised vehicles as 0-1 fractions of the
     * photo, clipped to it. Overlapping vehicles are merged first.
     */
    fun bands(vehicles: List<Pair<Int, Box>>, width: Int, height: Int): List<Box> =
        merged(vehicles).map { (cocoClass, box) -> band(box, cocoClass).scaled(1.0 / width, 1.0 / height) }
            .map { Box(it.left.coerceIn(0.0, 1.0), it.top.coerceIn(0.0, 1.0),
                it.right.coerceIn(0.0, 1.0), it.bottom.coerceIn(0.0, 1.0)) }
            .filter { it.width > 0 && it.height > 0 }

    /**
     * The vehicles of [CLASSES], with overlapping or nested boxes
     * joined into their enclosing box.
     */
    fun merged(vehicles: List<Pair<Int, Box>>): List<Pair<Int, Box>> {
        val joined = mutableListOf<Pair<Int, Box>>()
        for ((cocoClass, box) in vehicles) {
            if (cocoClass !in CLASSES) continue
            // A single greedy pass: a box joins the first cluster it matches. A cluster that grows
            // is not rechecked against later clusters, so the result depends on input order.
            val index = joined.indexOfFirst { (_, other) ->
                YoloOutput.iou(other, box) > SAME_VEHICLE_IOU ||
                    inside(box, other) || inside(other, box)
            }
            if (index < 0) joined.add(cocoClass to box) else {
                // a motorcycle in the cluster keeps the motorcycle band
                val (knownClass, knownBox) = joined[index]
                // The cluster keeps the first class seen unless a motorcycle joins.
                joined[index] = (if (cocoClass == MOTORCYCLE) MOTORCYCLE else knownClass) to
                    Box(minOf(knownBox.left, box.left), minOf(knownBox.top, box.top),
                        maxOf(knownBox.right, box.right), maxOf(knownBox.bottom, box.bottom))
            }
        }
        return joined
    }

    // true when at least 90 % of the first box lies within the second
    private fun inside(first: Box, second: Box): Boolean {
        val shared = minOf(first.right, second.right) - maxOf(first.left, second.left)
        val both = minOf(first.bottom, second.bottom) - maxOf(first.top, second.top)
        // At least 90 % of the first box's area must lie in the second. A zero-area first box is
        // never inside.
        return shared > 0 && both > 0 && first.width > 0 && first.height > 0 &&
            shared * both >= first.width * 0.9 * first.height
    }

    /**
     * Example: a car spanning 0..200 across and 0..100 down gives margin 10 and band (-10, 30,
     * 210, 105). A motorcycle's band starts at 15. bands() clips the result to the photo.
     */
    fun band(vehicle: Box, cocoClass: Int): Box {
        val width = vehicle.width
        val height = vehicle.height
        // A degenerate box is returned unchanged and dropped in bands() for having no area.
        if (width <= 0 || height <= 0) return vehicle
        val share = if (cocoClass == MOTORCYCLE) MOTORCYCLE_BAND_SHARE else BAND_SHARE
        val margin = width * MARGIN
        return Box(vehicle.left - margin, vehicle.bottom - share * height,
            vehicle.right + margin, vehicle.bottom + MARGIN * height)
    }

    /** Plate boxes as 0-1 fractions of the photo, for the mosaic. */
    fun plates(recognition: JSONObject?): List<Box> {
        // Same [left, top, right, bottom] format and skipping rules as FaceBlur.heads.
        val array = recognition?.optJSONObject("blur")?.optJSONArray("plates") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            runCatching {
                val item = array.getJSONArray(index)
                Box(item.getDouble(0), item.getDouble(1), item.getDouble(2), item.getDouble(3))
            }.getOrNull()?.takeIf { it.width > 0 && it.height > 0 }
        }
    }

    /** [photo] with every band masked by a rectangular mosaic. */
    fun apply(photo: Bitmap, bands: List<Box>): Bitmap =
        FaceBlur.paint(photo, bands, MOSAIC_BLOCKS, oval = false)
}
