/*
 * Turns the text lines of an Intel HEX image into address-sorted byte segments, throwing
 * HexFormatException with a line number on the first malformed record. The File overload reads all
 * lines and delegates to the list overload. Each record is checked for shape and checksum, then
 * decoded. Data bytes build up in one open run while addresses stay contiguous, and the run
 * becomes a Segment at each gap and at the end. Extended address records set a base that is added
 * to every later 16-bit offset.
 */
package com.tallevo.android.probe

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Parses an Intel HEX image into one or more [Segment]s. Checksums and the
 * start/EOF record markers are verified; record types other than data, EOF
 * and extended segment/linear address are ignored.
 */
object IntelHexParser {

    /**
     * Subclassing IllegalArgumentException lets callers that catch that type also catch format
     * errors.
     */
    class HexFormatException(message: String) : IllegalArgumentException(message)

    /** A contiguous byte run starting at absolute [address]. */
    data class Segment(val address: Long, val data: ByteArray) {
        /**
         * Exclusive end, so a segment at 0x100 holding 16 bytes ends at 0x110.
         */
        val endAddress: Long get() = address + data.size
    }

    fun parse(file: File): List<Segment> =
        file.bufferedReader().use { parse(it.readLines()) }

    fun parse(lines: List<String>): List<Segment> {
        val segments = mutableListOf<Segment>()
        var upper = 0L            // extended (linear/segment) base, in bytes
        // The value -1 means no run is open, and it never equals a non-negative absolute address,
        // so the first data record always opens a run.
        var runAddress = -1L
        var runEnd = -1L
        val run = ArrayList<Byte>(4096)
        var sawEof = false

        // Emits the open run only if it has bytes, then resets the run so the next data record
        // starts a new one.
        fun flushRun() {
            if (runAddress >= 0 && run.isNotEmpty()) {
                segments.add(Segment(runAddress, run.toByteArray()))
            }
            run.clear()
            runAddress = -1L
            runEnd = -1L
        }

        for ((index, rawLine) in lines.withIndex()) {
            val lineNo = index + 1
            val line = rawLine.trim()
            if (line.isEmpty()) continue
            if (line[0] != ':') {
                throw HexFormatException("line $lineNo: record does not start with ':'")
            }
            if (sawEof) {
                throw HexFormatException("line $lineNo: record after the EOF record")
            }
            // Minimum record: ':' + 10 hex chars (zero-length data) = 11.
            // An even line length leaves an unpaired hex digit.
            if (line.length < 11 || line.length % 2 == 0) {
                throw HexFormatException("line $lineNo: truncated record (${line.length} chars)")
            }
            // The text after ':' has even length here, so decodeHex never sees an unpaired digit.
            val bytes = try {
                decodeHex(line.substring(1))
            } catch (e: IllegalArgumentException) {
                throw HexFormatException("line $lineNo: ${e.message}")
            }

            val byteCount = bytes[0].toInt() and 0xFF
            // The layout is count, two offset bytes, type, data and checksum, so a record with 16
            // data bytes decodes to 21 bytes.
            if (bytes.size != 4 + byteCount + 1) {
                throw HexFormatException("line $lineNo: byte count $byteCount does not match the record length")
            }
            // With bytes 01 00 00 00 AB and checksum 54, the sum is 0x100, which masks to 0.
            val checksumSum = bytes.sumOf { it.toInt() and 0xFF } and 0xFF
            if (checksumSum != 0) {
                throw HexFormatException("line $lineNo: bad checksum")
            }

            val offset = ((bytes[1].toInt() and 0xFF) shl 8) or (bytes[2].toInt() and 0xFF)
            val recordType = bytes[3].toInt() and 0xFF
            val data = bytes.copyOfRange(4, 4 + byteCount)

            when (recordType) {
                TYPE_DATA -> {
                    val absolute = upper + offset
                    // Only a record starting exactly at runEnd extends the run. A gap, an overlap
                    // or a backward jump closes the run and opens a new one.
                    if (absolute != runEnd) {
                        flushRun()
                        runAddress = absolute
                    }
                    for (b in data) run.add(b)
                    runEnd = absolute + data.size
                }
                TYPE_EOF -> sawEof = true
                TYPE_EXT_SEGMENT_ADDR -> {
                    if (data.size != 2) throw HexFormatException("line $lineNo: type 2 expects 2 data bytes, got ${data.size}")
                    // The segment base is the value times 16, so 0x1000 gives 0x10000.
                    upper = (((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)).toLong() shl 4
                }
                TYPE_EXT_LINEAR_ADDR -> {
                    if (data.size != 2) throw HexFormatException("line $lineNo: type 4 expects 2 data bytes, got ${data.size}")
                    // The linear base is shifted 16 bits, so 0x0800 gives 0x08000000.
                    upper = (((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)).toLong() shl 16
                }
                else -> Unit // other record types are ignored
            }
        }

        if (!sawEof) throw HexFormatException("no EOF record (:00000001FF) — file truncated?")
        flushRun()
        if (segments.isEmpty()) throw HexFormatException("no data record — empty image")
        // Records may come in any address order, so the segments are ordered here.
        segments.sortBy { it.address }
        return segments
    }

    private fun decodeHex(text: String): ByteArray {
        val out = ByteArray(text.length / 2)
        for (i in out.indices) {
            val hi = Character.digit(text[i * 2], 16)
            val lo = Character.digit(text[i * 2 + 1], 16)
            // Character.digit returns -1 for any character that is not a hex digit.
            require(hi >= 0 && lo >= 0) { "non-hex character in the record" }
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    private const val TYPE_DATA = 0
    private const val TYPE_EOF = 1
    private const val TYPE_EXT_SEGMENT_ADDR = 2
    private const val TYPE_EXT_LINEAR_ADDR = 4
}
