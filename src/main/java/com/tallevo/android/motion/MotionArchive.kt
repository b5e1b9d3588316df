/*
 * Stores each motion event as a set of PGM frame files plus a JSON metadata file, all sharing a
 * 13-digit zero-padded timestamp prefix, and keeps at most `capacity` entries by evicting the
 * oldest. `write` clears leftovers, picks a strictly increasing stamp, writes the frames, then
 * publishes the metadata through a temporary file and rename, so `entries` only sees complete
 * records. `latestFrame` reads the newest record back and renders its reference, current and
 * difference frames as one PNG through `mosaic`. The instance methods are synchronized, and `at`
 * shares one instance per absolute directory path.
 */
package com.tallevo.android.motion

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.LinkedHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** Persistent recent-motion evidence. The internal [capacity] bounds the number of stored entries. */
class MotionArchive(
    private val directory: File,
    private val capacity: Int = 200
) {
    init {
        require(capacity > 0)
    }

    @Synchronized
    fun write(
        timestamp: Long,
        metadata: JSONObject,
        reference: MotionFrame,
        current: MotionFrame,
        difference: MotionFrame,
        burst: List<MotionFrame> = emptyList(),
        firstFrames: List<MotionFrame> = emptyList()
    ):
        File {
        // A burst must be empty or hold exactly three frames, and at most five first frames are
        // accepted.
        require(timestamp >= 0 && (burst.isEmpty() || burst.size == 3) && firstFrames.size <= 5)
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("Cannot create motion archive")
        }
        // Runs before the previous stamp is read, so the stamp of an interrupted write does not
        // push the next timestamp forward.
        removeOrphans()
        val previous = entries().lastOrNull()?.name?.substringBefore('_')?.toLongOrNull()
        // Keep entry timestamps strictly increasing.
        val archived = maxOf(timestamp, previous?.plus(1) ?: 0)
        // Zero-padding to 13 digits keeps the names matching the `\d{13}_` pattern that
        // `removeOrphans` uses; for example, 1001 becomes 0000000001001.
        val stamp = archived.toString().padStart(13, '0')
        // Parsing the serialized text builds a separate object, so the added fields never appear
        // in the caller's `metadata`.
        val value = JSONObject(metadata.toString()).put("timestamp", archived)
        val record = value.getInt("motionCode")
        // The code must fit in twelve bits, the same bits that `mosaic` tests for each zone.
        require(record in 0..0xfff)
        try {
            value.put("referenceFile", writePgm(stamp, "ref", reference))
            value.put("currentFile", writePgm(stamp, "cur", current))
            value.put("differenceFile", writePgm(stamp, "diff", difference))
            value.put("burstFiles", JSONArray(burst.mapIndexed { index, frame ->
                writePgm(
                    stamp,
                    "burst$index",
                    frame
                )
            }))
            value.put("firstFrameFiles", JSONArray(firstFrames.mapIndexed { index, frame ->
                writePgm(
                    stamp,
                    "first$index",
                    frame
                )
            }))
            val metadataFile = File(directory, "${stamp}_$record.json")
            // The `.tmp` name does not end in `.json`, so `entries` skips a half-written file, and
            // `removeOrphans` deletes it on the next write.
            val staging = File(directory, metadataFile.name + ".tmp")
            staging.writeText(value.toString(2))
            if (!staging.renameTo(metadataFile)) {
                throw IllegalStateException("Cannot publish motion archive")
            }
            // Keeps the newest `capacity` entries: with capacity 200 and 201 entries, only the
            // oldest one is removed.
            entries().dropLast(capacity).forEach(::removeEntry)
            return metadataFile
        } catch (failure: Exception) {
            // Deletes every file with this stamp and rethrows. A failure during eviction therefore
            // also removes the entry that was just published.
            directory.listFiles()?.filter { it.name.startsWith("${stamp}_") }?.forEach(File::delete)
            throw failure
        }
    }

    private fun writePgm(stamp:  String, suffix:  String, frame:  MotionFrame): String {
        val file = "${stamp}_$suffix"
        FileOutputStream(File(directory, file)).use { frame.writePgm(it) }
        return file
    }

    @Synchronized
    @Throws(FileNotFoundException::class)
    fun latestFrame(): FrameView? {
        // Returns null when nothing is archived. A missing frame file throws
        // FileNotFoundException, and a missing `motionCode` or `score` throws from `getInt`.
        val latest = entries().lastOrNull() ?: return null
        val metadata = JSONObject(latest.readText())
        val record = metadata.getInt("motionCode")
        val frames = listOf("referenceFile", "currentFile", "differenceFile").map {
            FileInputStream(File(directory, metadata.getString(it))).use { input ->
                MotionFrame.readPgm(input)
            }
        }
        val image = mosaic(frames, record, metadata.optInt("rotation", 0))
        return FrameView(
            png = image,
            code = record,
            score = metadata.getInt("score"),
            detector = metadata.optString("detector", "NONE")
        )
    }

    /**
     * `png` is an array, so the generated `equals` compares it by reference.
     */
    data class FrameView(val png:  ByteArray, val code:  Int, val score:  Int, val detector: String)

    private fun entries(): List<File> {
        return directory.listFiles().orEmpty()
            .filter { Regex("""\d+_\d+\.json""").matches(it.name) }
            .sortedBy { it.name.substringBefore('_').toLong() }
    }

    private fun removeEntry(metadata: File) {
        // The metadata file is deleted first, so the entry disappears from `entries` even if
        // deleting a frame file fails later; `removeOrphans` collects those leftovers.
        val prefix = metadata.name.substringBefore('_') + "_"
        if (!metadata.delete()) throw IllegalStateException("Cannot evict motion archive entry")
        directory.listFiles()?.filter { it.name.startsWith(prefix) }
            ?.forEach { check(it.delete()) }
    }

    private fun removeOrphans() {
        // A file is an orphan when it is a staging file or when its stamp has no published
        // metadata.
        val entries = entries().map { it.name.substringBefore('_') }.toSet()
        directory.listFiles()?.filter { file ->
            Regex("\\d{13}_.*").matches(file.name) &&
                (file.extension == "tmp" || file.name.substringBefore('_') !in entries)
        }?.forEach { check(it.delete()) }
    }

    companion object {
        private val stores = LinkedHashMap<String, MotionArchive>()

        /**
         * Callers that go through `at` share one instance per path, so the synchronized methods
         * serialize all access to that directory; every instance made here uses the default
         * capacity.
         */
        @Synchronized
        fun at(directory: File): MotionArchive =
            stores.getOrPut(directory.absolutePath) { MotionArchive(directory) }

        fun mosaic(frames:  List<MotionFrame>, code:  Int, rotation:  Int = 0): ByteArray {
            require(frames.size == 3 && rotation in setOf(0, 90, 180, 270))
            val scale = 4
            // Rotated views swap the cell shape. At rotation 0 the image is 40*4*3 = 480 by 120
            // pixels, and at 90 or 270 it is 360 by 160.
            val cellWidth = if (rotation == 90 || rotation == 270) 30 else 40
            val cellHeight = if (rotation == 90 || rotation == 270) 40 else 30
            val width = cellWidth * scale * 3
            val height = cellHeight * scale
            val pixels = ByteArrayOutputStream()
            repeat(height) { y ->
                pixels.write(0)
                repeat(width) { x ->
                    val panel = x / (cellWidth * scale)
                    val logicalX = x / scale % cellWidth
                    val logicalY = y / scale
                    val index = when (rotation) {
                        // This maps display coordinates back to the stored 40-column layout. At
                        // rotation 90, display (0,0) reads stored index 29*40 = 1160.
                        90 -> (29 - logicalX) * 40 + logicalY
                        180 -> (29 - logicalY) * 40 + 39 - logicalX
                        270 -> logicalX * 40 + 39 - logicalY
                        else -> logicalY * 40 + logicalX
                    }
                    val moved = code and (1 shl MotionFrame.zone(index, rotation)) != 0
                    // Only the difference panel (the third one) marks zones whose bit is set in
                    // `code`; those pixels are drawn red.
                    val intended = panel == 2 && moved
                    // Grid lines on the boundaries of the 4 x 3 zone layout.
                    val edgeX = logicalX == 0 || logicalX * 4 / cellWidth != (logicalX - 1) * 4 / cellWidth
                    val edgeY = logicalY == 0 || logicalY * 3 / cellHeight != (logicalY - 1) * 3 / cellHeight
                    // A grid line is drawn only on the first pixel row or column of each scaled
                    // cell, so it stays one pixel wide.
                    val border = (edgeX || edgeY) && (x % scale == 0 || y % scale == 0)
                    val source = frames[panel][index]
                    // Grid pixels are green, yellow where they cross a red zone, and all other
                    // pixels repeat the grey value in R, G and B.
                    pixels.write(if (intended) 255 else if (border) 0 else source)
                    pixels.write(if (border) 255 else source)
                    pixels.write(if (intended || border) 0 else source)
                }
            }
            val output = ByteArrayOutputStream()
            output.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
            val header = ByteArrayOutputStream()
            DataOutputStream(header).apply {
                writeInt(width)
                writeInt(height)
                // IHDR fields: bit depth 8, colour type 2 (RGB), and the default compression,
                // filter and interlace methods.
                write(byteArrayOf(8, 2, 0, 0, 0))
            }
            output.chunk("IHDR", header.toByteArray())
            val data = ByteArrayOutputStream()
            DeflaterOutputStream(data).use { it.write(pixels.toByteArray()) }
            output.chunk("IDAT", data.toByteArray())
            output.chunk("IEND", ByteArray(0))
            return output.toByteArray()
        }

        /**
         * Writes a PNG chunk: big-endian length, type, data, then a CRC32 computed over the type
         * and data.
         */
        private fun ByteArrayOutputStream.chunk(type:  String, data:  ByteArray) {
            val out = DataOutputStream(this)
            val name = type.toByteArray(Charsets.US_ASCII)
            out.writeInt(data.size)
            out.write(name)
            out.write(data)
            val crc = CRC32()
            crc.update(name)
            crc.update(data)
            out.writeInt(crc.value.toInt())
        }
    }
}
