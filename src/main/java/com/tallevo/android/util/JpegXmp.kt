/*
 * Rewrites a JPEG byte array so its only XMP APP1 segment carries the given packet. `replace`
 * copies the SOI marker and any leading APP0 segments, inserts a new APP1 holding the header and
 * packet, then walks the remaining segments, dropping any APP1 that begins with the same header.
 * `fits` applies the same size limit, so callers can check a packet before `replace` rejects it.
 */
package com.tallevo.android.util

import java.io.ByteArrayOutputStream
import java.io.IOException

object JpegXmp {
    private val header = "http://ns.adobe.com/xap/1.0/\u0000".toByteArray(Charsets.US_ASCII)
    /**
     * The segment length field is 16 bits and counts its own two bytes, so a payload can hold at
     * most 65535 - 2 bytes.
     */
    private const val CAPACITY = 65_533

    fun fits(packet: String) = header.size + packet.toByteArray(Charsets.UTF_8).size <= CAPACITY

    @Throws(IOException::class)
    fun replace(jpeg: ByteArray, packet: String): ByteArray {
        require(jpeg.size >= 4 && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte()) { "Expected JPEG" }
        val payload = header + packet.toByteArray(Charsets.UTF_8)
        require(payload.size <= CAPACITY) { "XMP packet exceeds JPEG APP1 capacity" }
        val output = ByteArrayOutputStream(jpeg.size + payload.size + 4)
        output.write(jpeg, 0, 2)
        var index = 2
        // Keep leading APP0 (JFIF) segments before the new APP1
        while (index + 4 <= jpeg.size && jpeg[index] == 0xFF.toByte() && jpeg[index + 1] == 0xE0.toByte()) {
            val segmentLength = ((jpeg[index + 2].toInt() and 0xFF) shl 8) or (jpeg[index + 3].toInt() and 0xFF)
            require(segmentLength >= 2 && index + 2 + segmentLength <= jpeg.size) { "Invalid JFIF segment length" }
            output.write(jpeg, index, segmentLength + 2)
            index += segmentLength + 2
        }
        output.write(0xFF)
        output.write(0xE1)
        // The length includes its two length bytes; for example, a 1000-byte payload is written as
        // 0x03EA.
        val segmentLength = payload.size + 2
        output.write(segmentLength shr 8)
        output.write(segmentLength and 0xFF)
        output.write(payload)
        while (index < jpeg.size) {
            val marker = index + 1
            require(marker < jpeg.size && jpeg[index].toInt() and 0xFF == 0xFF) { "Invalid JPEG marker" }
            val code = jpeg[marker].toInt() and 0xFF
            when {
                // SOS starts entropy-coded data, which segment lengths cannot walk, so everything
                // from here to the end is copied unchanged.
                code == 0xD9 || code == 0xDA -> {
                    output.write(jpeg, index, jpeg.size - index)
                    return output.toByteArray()
                }
                // A fill byte is copied, and the next byte is then read as the marker start.
                code == 0xFF -> { output.write(0xFF); index = marker }
                // TEM, RSTn and SOI carry no length field, so only their two marker bytes are
                // copied.
                code == 0x01 || code in 0xD0..0xD8 -> { output.write(jpeg, index, 2); index += 2 }
                else -> {
                    require(index + 4 <= jpeg.size) { "Truncated JPEG segment" }
                    val length = ((jpeg[index + 2].toInt() and 0xFF) shl 8) or (jpeg[index + 3].toInt() and 0xFF)
                    require(length >= 2 && index + 2 + length <= jpeg.size) { "Invalid JPEG segment length" }
                    // Drop existing XMP APP1 segments
                    val drop = code == 0xE1 && length - 2 >= header.size &&
                        header.indices.all { jpeg[index + 4 + it] == header[it] }
                    if (!drop) output.write(jpeg, index, length + 2)
                    index += length + 2
                }
            }
        }
        throw IllegalStateException("Missing JPEG scan or end marker")
    }
}
