package com.tallevo.android.smart

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * Pixelated heads: head boxes are estimated from person boxes and
 * masked with an oval mosaic. Large photos can be cut into overlapping
 * square tiles for detection, see [tileSide] and [tileOrigins].
 */
object FaceBlur {

    /** Version tag of the head-box formula and the mosaic. */
    const val VERSION = "1.0"

    /** Mosaic blocks along a head box's longer side. */
    const val MOSAIC_BLOCKS = 6

    /**
     * IoU above which a head from the photo pass is taken to repeat
     * one already in the window list.
     */
    const val SAME_PERSON_IOU = 0.5

    const val LETTERBOX_GREY = 0xFF727272.toInt()

    const val MIN_CONFIDENCE = 0.3f

    /** Most tiles along one axis. */
    const val MAX_TILES_ACROSS = 4

    /** Distance between tile origins, at most this share of a tile's side. */
    const val TILE_OVERLAP_STEP = 0.85

    /** Tile count per axis is the longer edge over this multiple of the detector input. */
    const val TILE_ZOOM = 1.8

    /**
     * A head box estimated from a person's body box. Degenerate boxes
     * and boxes wider than tall come back unchanged.
     */
    fun head(person: Box): Box {
        val bodyWidth = person.width
        val bodyHeight = person.height
        // Zero or negative size comes back unchanged, as does a body wider than tall.
        if (bodyWidth <= 0 || bodyHeight <= 0) return person
        if (bodyHeight < bodyWidth) return person // not upright: no head crop
        val aspect = bodyHeight / bodyWidth
        val fraction = when {
            aspect >= 4.0 -> 0.35 // slim figure
            aspect <= 2.0 -> 0.55 // stocky figure
            else -> 0.55 - (aspect - 2.0) * 0.1 // linear in between
        }
        // Example: a body 100 wide and 300 tall has aspect 3, fraction 0.45 and head height 45,
        // inside the 30..180 clamp. Between aspect 2 and 4 the fraction runs linearly from 0.55 to
        // 0.35, meeting both fixed values.
        val headHeight = (bodyWidth * fraction).coerceIn(bodyHeight * 0.1, bodyHeight * 0.6)
        val centre = (person.left + person.right) / 2
        // The box is 1.24 head heights wide, centred on the body, and 1.52 tall, starting above
        // the body's top. It may reach past the photo; paint clamps it.
        return Box(centre - headHeight * 0.62, person.top - headHeight * 0.1,
            centre + headHeight * 0.62, person.top + headHeight * 1.42)
    }

    /** Smallest height-to-width ratio of a body box that gets a head crop. */
    const val UPRIGHT_ASPECT = 1.0

    /**
     * [window] plus every box of [photo] that does not overlap one of
     * them by more than [SAME_PERSON_IOU].
     */
    fun union(window: List<Box>, photo: List<Box>): List<Box> =
        window + photo.filter { box -> window.none { YoloOutput.iou(it, box) > SAME_PERSON_IOU } }

    /**
     * Side of the square tiles a photo is cut into for a detector with
     * [input] pixels: at most [MAX_TILES_ACROSS] along the longer edge
     * and never longer than the shorter edge (0 when the photo is
     * scanned whole).
     */
    fun tileSide(width: Int, height: Int, input: Int): Int {
        // Tile count is the longer edge over 1.8 detector inputs, rounded: 4000x3000 with input
        // 640 gives 4000 / 1152 = 3.47, so 3 tiles.
        val tiles = (max(width, height) / (input * TILE_ZOOM)).roundToInt()
            .coerceIn(1, MAX_TILES_ACROSS)
        // Fewer than 2 tiles means the photo is scanned whole, signalled by 0.
        if (tiles < 2) return 0
        val side = max(width, height) / tiles
        // Keeps the square tile inside the photo: 4000 / 3 = 1333, below 3000, so the side stays
        // 1333.
        return side.coerceAtMost(min(width, height))
    }

    /**
     * Tile origins along one axis, spread evenly so the first tile
     * starts at 0 and the last one ends at the far edge.
     */
    fun tileOrigins(extent: Int, side: Int): List<Int> {
        // Example: extent 4000 and side 1333 leave 2667 spare. 2667 / (1333 * 0.85) = 2.35 rounds
        // up to 3 steps, giving origins 0, 889, 1778 and 2667. The last tile ends at exactly 4000.
        val spare = extent - side
        if (spare <= 0 || side <= 0) return listOf(0)
        val overlaps = ceil(spare / (side * TILE_OVERLAP_STEP)).toInt().coerceAtLeast(1)
        // The Long product keeps it * spare from overflowing Int. distinct drops repeats when
        // there are more steps than spare pixels.
        return (0..overlaps).map { (it.toLong() * spare / overlaps).toInt() }.distinct()
    }

    /** Head boxes of the given person boxes as 0-1 fractions of the photo. */
    fun heads(people: List<Box>, width: Int, height: Int): List<Box> =
        people.map { head(it).scaled(1.0 / width, 1.0 / height) }

    /**
     * True once the head boxes were stored: an empty list is then
     * final.
     */
    fun analysed(recognition: JSONObject?): Boolean =
        recognition?.optJSONObject("blur")?.optBoolean("analysed") == true

    /** The stored head boxes, skipping malformed and empty ones. */
    fun heads(recognition: JSONObject?): List<Box> {
        // Entries are [left, top, right, bottom] arrays. A non-array, short or non-numeric entry
        // throws and is dropped.
        val array = recognition?.optJSONObject("blur")?.optJSONArray("heads") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            runCatching {
                val item = array.getJSONArray(index)
                Box(item.getDouble(0), item.getDouble(1), item.getDouble(2), item.getDouble(3))
            }.getOrNull()?.takeIf { it.width > 0 && it.height > 0 }
        }
    }

    /**
     * [photo] with every head masked by an oval mosaic; a mutable
     * bitmap is painted in place, any other is copied first.
     */
    fun apply(photo: Bitmap, heads: List<Box>): Bitmap =
        paint(photo, heads, MOSAIC_BLOCKS, oval = true)

    /**
     * Mosaic shared with the plate pass: every region (0-1 fractions)
     * is pixelated to [blocks] along its longer side and drawn back as
     * an oval or a rectangle.
     */
    internal fun paint(photo: Bitmap, regions: List<Box>, blocks: Int, oval: Boolean): Bitmap {
        // With no regions the input comes back untouched, even when immutable.
        if (regions.isEmpty()) return photo
        val canvas = if (photo.isMutable) {
            photo
        } else {
            // copy returns null on failure, so this throws instead.
            photo.copy(Bitmap.Config.ARGB_8888, true) ?: error("bitmap copy failed")
        }
        val edited = Canvas(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.isFilterBitmap = true
        for (box in regions) {
            val display = box.scaled(canvas.width.toDouble(), canvas.height.toDouble())
            val left = display.left.roundToInt().coerceIn(0, canvas.width - 1)
            val top = display.top.roundToInt().coerceIn(0, canvas.height - 1)
            // Every region is at least 1 px wide and high and lies inside the canvas. A box wholly
            // off the photo still pixelates a 1-px strip at the edge.
            val width = display.right.roundToInt().coerceIn(left + 1, canvas.width) - left
            val height = display.bottom.roundToInt().coerceIn(top + 1, canvas.height) - top
            // Read from the canvas being painted, so where regions overlap, later ones sample
            // earlier mosaics.
            val patch = Bitmap.createBitmap(canvas, left, top, width, height)
            val mosaic = mosaic(patch, blocks)
            // mosaic can hand back patch itself; recycling it here would break the shader.
            if (mosaic !== patch) patch.recycle()
            val window = RectF(left.toFloat(), top.toFloat(),
                (left + width).toFloat(), (top + height).toFloat())
            paint.shader = BitmapShader(mosaic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                .apply {
                    setLocalMatrix(Matrix().apply {
                        setScale(width / mosaic.width.toFloat(), height / mosaic.height.toFloat())
                        // Scale first, then translate, so mosaic pixel (0,0) lands on the region's
                        // top-left corner.
                        postTranslate(window.left, window.top)
                    })
                }
            // An oval is inscribed in the window; pixels in its corners keep the photo.
            if (oval) edited.drawOval(window, paint) else edited.drawRect(window, paint)
            mosaic.recycle()
        }
        // Drops the last shader, which holds a recycled bitmap.
        paint.shader = null
        return canvas
    }

    /**
     * [patch] shrunk to at most [blocks] pixels on its longer side;
     * scaled back up over the region it gives the mosaic.
     */
    private fun mosaic(patch: Bitmap, blocks: Int): Bitmap {
        // Returned as is; the caller checks identity before recycling.
        if (max(patch.width, patch.height) <= blocks) return patch
        // Halve in steps while the patch is more than twice the target,
        // so every step averages neighbouring pixels.
        var source = patch
        // Example with 6 blocks: 100x60 halves to 50x30, 25x15, then 12x7 and stops. The factor
        // 0.5 then gives 6x4.
        while (max(source.width, source.height) > blocks * 2) {
            val half = Bitmap.createScaledBitmap(source,
                max(1, source.width / 2), max(1, source.height / 2), true)
            if (source !== patch) source.recycle()
            source = half
        }
        val factor = blocks.toDouble() / max(source.width, source.height)
        val small = Bitmap.createScaledBitmap(source,
            max(1, min(source.width, (source.width * factor).roundToInt())),
            max(1, min(source.height, (source.height * factor).roundToInt())), true)
        // createScaledBitmap may return its source when the size is unchanged, so recycle only a
        // distinct one.
        if (source !== patch && source !== small) source.recycle()
        return small
    }
}
