/*
 * Embeds a JSON event in a JPEG in two forms: a slim copy, Base64-encoded inside an XMP packet,
 * and the full JSON split across APP9 segments that each carry a signature, a 1-based index and a
 * total. write first replaces the XMP through JpegXmp and then has embedFull swap in fresh APP9
 * chunks. xmpEvent and full read these copies back by walking the header segments through
 * segments. normalize rebuilds the APP9 copy from the XMP event when the chunks are absent or
 * incomplete.
 */
package com.tallevo.android.util

import java.io.ByteArrayOutputStream
import java.util.Base64
import org.json.JSONObject

/**
 * DVBEVENT segments carry the full event as private JPEG APP9 chunks plus a slim
 * XMP Event copy.
 */
object PhotoEventSegments {
    const val FULL_MAX_BYTES = 64_000

    private const val MARKER = 0xE9
    /**
     * The signature is 9 bytes, so CHUNK is 65,522 and a full chunk's length field is 2+9+2+65,522
     * = 65,535, the largest 16-bit value.
     */
    private val SIGNATURE = "DVBEVENT\u0000".toByteArray(Charsets.US_ASCII)
    // Payload per APP segment: the 16-bit length also covers itself, the signature and the index/total bytes.
    private val CHUNK = 65_531 - SIGNATURE.size

    fun write(
        jpeg: ByteArray,
        slim: JSONObject,
        full: JSONObject,
    ): ByteArray {
        val afterXmp = JpegXmp.replace(jpeg, xmpPacket(slim))
        val payload = full.toString().toByteArray(Charsets.UTF_8)
        return embedFull(afterXmp, payload)
    }

    fun normalize(jpeg: ByteArray): ByteArray {
        // An intact APP9 copy returns the input unchanged, so repeated calls do no rewriting.
        if (full(jpeg) != null) return jpeg
        val event = xmpEvent(jpeg) ?: return jpeg
        return write(jpeg, ExifEvent.slim(event), event)
    }

    fun xmpPacket(event: JSONObject): String {
        val encoded = Base64.getEncoder().encodeToString(event.toString().toByteArray(Charsets.UTF_8))
        return """<?xpacket begin="" id="W5M0MpCehiHzreSzNTczkc9d"?>
<x:xmpmeta xmlns:x="adobe:ns:meta/">
  <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
    <rdf:Description rdf:about=""
        xmlns:Iptc4xmpExt="http://iptc.org/std/Iptc4xmpExt/2008-02-29/">
      <Iptc4xmpExt:Event>$encoded</Iptc4xmpExt:Event>
    </rdf:Description>
  </rdf:RDF>
</x:xmpmeta>
<?xpacket end="w"?>"""
    }

    fun xmpEvent(jpeg: ByteArray): JSONObject? {
        var result: JSONObject? = null
        segments(jpeg) { marker, bytes, from, length ->
            if (marker != 0xE1) return@segments true
            val xmp = String(bytes, from, length, Charsets.UTF_8)
            // Any namespace prefix is accepted, and a segment without a match is skipped. Bad
            // Base64 or bad JSON gives null, and the scan moves on to the next APP1.
            val encoded = Regex("""<(?:[A-Za-z0-9_]+:)?Event>([^<]+)</(?:[A-Za-z0-9_]+:)?Event>""")
                .find(xmp)?.groupValues?.get(1)?.trim() ?: run { result = null; return@segments true }
            result = runCatching {
                val decoded = Base64.getDecoder().decode(encoded)
                JSONObject(String(decoded, Charsets.UTF_8))
            }.getOrNull()
            // Stop at the first APP1 segment that yields an event.
            result == null
        }
        return result
    }

    fun full(jpeg: ByteArray): JSONObject? {
        var total = 0
        val parts = sortedMapOf<Int, ByteArray>()
        segments(jpeg) { marker, bytes, from, length ->
            if (marker == MARKER && signed(bytes, from, length)) {
                // A repeated index overwrites the earlier part, and total comes from the last
                // signed segment seen.
                val index = bytes[from + SIGNATURE.size].toInt() and 0xFF
                total = bytes[from + SIGNATURE.size + 1].toInt() and 0xFF
                parts[index] = bytes.copyOfRange(from + SIGNATURE.size + 2, from + length)
            }
            true
        }
        // With total 3 the keys must be exactly [1, 2, 3]. Because the map is sorted, the parts
        // join in index order whatever order the segments appear in.
        if (total == 0 || parts.keys.toList() != (1..total).toList()) return null
        val output = ByteArrayOutputStream()
        parts.values.forEach(output::write)
        return runCatching { JSONObject(output.toString(Charsets.UTF_8.name())) }.getOrNull()
    }

    private fun embedFull(jpeg: ByteArray, payload: ByteArray): ByteArray {
        require(jpeg.size >= 4 && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte()) { "Not a JPEG" }
        // Ceiling division means a 100,000-byte payload needs 2 chunks. The 255 limit exists
        // because total is stored in one byte.
        val total = (payload.size + CHUNK - 1) / CHUNK
        require(total in 1..255) { "Event too large: ${payload.size} bytes" }

        val output = ByteArrayOutputStream(jpeg.size + payload.size + total * 16)
        output.write(jpeg, 0, 2)
        var index = 2
        var written = false
        // Only a contiguous run of APPn segments is walked. The first other marker, such as DQT,
        // ends the loop, and everything from there on is copied verbatim.
        while (index + 4 <= jpeg.size && jpeg[index] == 0xFF.toByte() && jpeg[index + 1].toInt() and 0xFF in 0xE0..0xEF) {
            val marker = jpeg[index + 1].toInt() and 0xFF
            val length = ((jpeg[index + 2].toInt() and 0xFF) shl 8) or (jpeg[index + 3].toInt() and 0xFF)
            if (length < 2 || index + 2 + length > jpeg.size) require(false) { "Invalid JPEG segment length" }
            // Chunks go before the first segment at APP9 or above, so APP0–APP8, including the XMP
            // in APP1, stay ahead of them.
            if (!written && marker >= MARKER) {
                writeFull(total, payload, output)
                written = true
            }
            // Old signed APP9 segments are dropped, so a rewrite replaces the chunks rather than
            // duplicating them.
            if (marker != MARKER || !signed(jpeg, index + 4, length - 2)) {
                output.write(jpeg, index, 2 + length)
            }
            index += 2 + length
        }
        // If no APP segment at APP9 or higher exists, the chunks land after the last APP segment.
        if (!written) writeFull(total, payload, output)
        output.write(jpeg, index, jpeg.size - index)
        return output.toByteArray()
    }

    private fun writeFull(total: Int, payload: ByteArray, output: ByteArrayOutputStream) {
        for (index in 0 until total) {
            val start = index * CHUNK
            val end = minOf(start + CHUNK, payload.size)
            val segmentLength = 2 + SIGNATURE.size + 2 + (end - start)
            output.write(0xFF); output.write(MARKER)
            // The length is written big-endian.
            output.write(segmentLength shr 8); output.write(segmentLength and 0xFF)
            output.write(SIGNATURE)
            output.write(index + 1)
            output.write(total)
            output.write(payload, start, end - start)
        }
    }

    /**
     * The segment must also have room for the index and total bytes that follow the signature.
     */
    private fun signed(bytes: ByteArray, from: Int, length: Int): Boolean =
        length >= SIGNATURE.size + 2 && SIGNATURE.indices.all { bytes[from + it] == SIGNATURE[it] }

    private fun segments(
        jpeg: ByteArray,
        each: (marker: Int, bytes: ByteArray, from: Int, length: Int) -> Boolean,
    ) {
        if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return
        var index = 2
        while (index + 4 <= jpeg.size && jpeg[index] == 0xFF.toByte()) {
            val marker = jpeg[index + 1].toInt() and 0xFF
            // The walk stops at start-of-scan, because entropy-coded data follows, and at
            // end-of-image.
            if (marker == 0xD9 || marker == 0xDA) return
            // Fill bytes are skipped one at a time.
            if (marker == 0xFF) { index++; continue }
            // TEM, RSTn and SOI are standalone markers with no length field.
            if (marker == 0x01 || marker in 0xD0..0xD8) { index += 2; continue }
            val length = ((jpeg[index + 2].toInt() and 0xFF) shl 8) or (jpeg[index + 3].toInt() and 0xFF)
            if (length < 2 || index + 2 + length > jpeg.size) return
            // A callback that returns false ends the walk early.
            if (!each(marker, jpeg, index + 4, length - 2)) return
            index += 2 + length
        }
    }
}
