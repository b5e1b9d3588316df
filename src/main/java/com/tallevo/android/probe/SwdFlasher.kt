package com.tallevo.android.probe

import java.io.File
import java.io.IOException

/**
 * The SWD flashing sequence, driven through a [GdbRspClient]: connect, erase,
 * write, verify and reset an Intel HEX image, plus reading and engraving the
 * factory identity record in UICR.CUSTOMER.
 */
class SwdFlasher(private val client: GdbRspClient) {

    /** The UICR.CUSTOMER base: where the 128-byte factory identity record lives. */
    private val identityAddress: Long get() = 0x10001080L

    /** Progress callback — [done]/[total] are bytes for the erasing, writing and
     *  verifying stages and a neutral 0/0 otherwise. */
    fun interface ProgressListener {
        fun onProgress(stage: Stage, done: Long, total: Long, message: String)
    }

    enum class Stage { CONNECTING, SCANNING, ERASING, WRITING, VERIFYING, RESETTING, DONE }

    /** Thrown for protocol/identity failures so the UI can show a clean message
     *  instead of a stack trace. */
    class FlashException(message: String, cause: Throwable? = null) : IOException(message, cause)

    /** What the connection handshake found before any flashing happens. */
    data class TargetInfo(
        val probeVersion: String,
        val scanOutput: String,
        /** FICR INFO.PART read through the probe; null when undetermined. For
         *  nRF52833 this is [EXPECTED_PART_NRF52833]. */
        val deviceId: Long?,
    )

    /**
     * Phase 1: prove the link end to end. Opens the GDB RSP session, powers,
     * resets and scans SWD, attaches and reads FICR.INFO.PART. Throws
     * [FlashException] when no nRF target answers.
     */
    fun connect(listener: ProgressListener): TargetInfo {
        listener.onProgress(Stage.CONNECTING, 0, 0, "Negotiating with the probe…")
        client.handshake()

        /**
         * A failed version query yields an empty string instead of aborting the connection.
         */
        val version = monitorQuietly("version")
        // Power the target from the probe.
        monitorQuietly("tpwr enable")
        monitorQuietly("reset")

        listener.onProgress(Stage.SCANNING, 0, 0, "SWD scan…")
        // swd_scan first, swdp_scan as fallback for probe builds that lack it.
        val scan = try { client.monitor("swd_scan", 20_000) }
                   catch (e: IOException) { client.monitor("swdp_scan", 20_000) }
        // The scan must list the target core — accept "nRF" or "Cortex".
        if (!scan.contains("nRF", ignoreCase = true) &&
            !scan.contains("Cortex", ignoreCase = true)
        ) {
            throw FlashException(
                "No SWD target detected.\n" +
                "Check the SWDIO/SWCLK/GND wiring and the board power.\n" +
                "Probe response: ${scan.trim().ifEmpty { "(empty)" }}"
            )
        }

        client.attach(1)
        /**
         * A failed FICR read leaves deviceId null but does not fail the connection.
         */
        val part: Long? = try {
            val word = client.readMemory(FICR_INFO_PART, 4)
            // Little-endian 32-bit word.
            (0 until 4).fold(0L) { acc, i -> acc or ((word[i].toLong() and 0xFF) shl (i * 8)) }
        } catch (_: IOException) {
            null
        }
        listener.onProgress(
            Stage.CONNECTING, 0, 0,
            "Target attached" + (part?.let { String.format(" (part 0x%08X)", it) } ?: ""),
        )
        return TargetInfo(version.trim(), scan.trim(), part)
    }

    /**
     * Flash an Intel HEX image: optional mass erase (recovery), erase, write,
     * verify against the file, then optionally reset.
     */
    fun flash(
        image: File,
        recover: Boolean,
        listener: ProgressListener,
        resetAfter: Boolean = true,
    ) {
        val segments = try {
            IntelHexParser.parse(image)
        } catch (e: IntelHexParser.HexFormatException) {
            throw FlashException("Unreadable image: ${e.message}", e)
        }
        flashSegments(segments, recover, listener, resetAfter)
    }

    internal fun flashSegments(
        segments: List<IntelHexParser.Segment>,
        recover: Boolean,
        listener: ProgressListener,
        resetAfter: Boolean = true,
    ) {
        val payloadBytes = segments.sumOf { it.data.size.toLong() }
        val blockSize = eraseBlockSize()
        val t0 = System.currentTimeMillis()

        // Optional full erase before the regular erase and write.
        if (recover) {
            listener.onProgress(Stage.ERASING, 0, 0, "Full erase (mass erase)…")
            client.monitor("erase_mass", MASS_ERASE_TIMEOUT_MS)
        }
        // Taken whether or not recovery ran; without it the mass-erase time in the error message
        // is near zero.
        val tMass = System.currentTimeMillis()

        // Erase every block the image touches before writing.
        val ranges = mergedEraseRanges(segments, blockSize)
        val eraseBytesTotal = ranges.sumOf { it.second - it.first }
        listener.onProgress(Stage.ERASING, 0, eraseBytesTotal, "Erasing…")
        var erased = 0L
        for ((start, end) in ranges) {
            val length = end - start
            client.flashErase(start, length.toInt())
            erased += length
            listener.onProgress(Stage.ERASING, erased, eraseBytesTotal, "Erasing…")
        }
        val tErase = System.currentTimeMillis()

        // Write in chunks sized to fit the probe's packet with this packet's header.
        listener.onProgress(Stage.WRITING, 0, payloadBytes, "Writing…")
        var written = 0L
        for (seg in segments) {
            var offset = 0
            while (offset < seg.data.size) {
                // The header length is recomputed per chunk because the hex address text grows
                // with the address, which shrinks the room left for data.
                val len = client.chunkFitting(
                    seg.data, offset, seg.data.size,
                    "vFlashWrite:%x:".format(seg.address + offset).length,
                )
                try {
                    client.flashWrite(seg.address + offset, seg.data, offset, len)
                } catch (e: IOException) {
                    throw FlashException(
                        "vFlashWrite failed at 0x%08X (chunk %d B, written %d/%d B, packetSize %d, erase_mass %d ms, page erases %d ms, %d ms into writes): %s".format(
                            seg.address + offset, len, written, payloadBytes, client.packetSize,
                            tMass - t0, tErase - tMass,
                            System.currentTimeMillis() - tErase, e.message,
                        ),
                        e,
                    )
                }
                offset += len
                written += len
                listener.onProgress(Stage.WRITING, written, payloadBytes, "Writing…")
            }
        }
        // Closes the write sequence before read-back, so verification reads what the target holds
        // rather than pending writes.
        client.flashDone()

        // Verify by direct read-back against the file.
        listener.onProgress(Stage.VERIFYING, 0, payloadBytes, "Verifying…")
        val maxRead = client.maxReadLength()
        var verified = 0L
        for (seg in segments) {
            var offset = 0
            while (offset < seg.data.size) {
                // Each read is capped at the client's maxReadLength, so a segment is verified in
                // several round trips.
                val len = minOf(maxRead, seg.data.size - offset)
                val read = client.readMemory(seg.address + offset, len)
                for (i in 0 until len) {
                    // Stops at the first differing byte; later bytes are not checked.
                    if (read[i] != seg.data[offset + i]) {
                        val addr = seg.address + offset + i
                        throw FlashException(
                            "Verification FAILED at 0x%08X: read 0x%02X, expected 0x%02X.\n".format(
                                addr, read[i], seg.data[offset + i],
                            ) + "The board is in an unknown state — reflash before commissioning."
                        )
                    }
                }
                offset += len
                verified += len
                listener.onProgress(Stage.VERIFYING, verified, payloadBytes, "Verifying…")
            }
        }

        // DONE is reported after the reset, so listeners never see DONE before RESETTING when a
        // reset is requested.
        if (resetAfter) resetTarget(listener)
        listener.onProgress(Stage.DONE, payloadBytes, payloadBytes, "Flash verified: $payloadBytes bytes")
    }

    /** Restart the target into the flashed image. */
    fun resetTarget(listener: ProgressListener) {
        listener.onProgress(Stage.RESETTING, 0, 0, "Restarting the target…")
        client.monitor("reset")
    }

    /**
     * UICR.CUSTOMER[0..127] read as a raw blob. Returns null when the region is
     * blank (all 0xFF); any other byte counts as written.
     */
    fun readIdentity(): ByteArray? {
        val bytes = client.readMemory(identityAddress, 128)
        // Returns the record if even one byte differs from 0xFF.
        return if (bytes.any { it != 0xFF.toByte() }) bytes else null
    }

    /**
     * The commissioning step: engrave the factory identity into UICR.CUSTOMER,
     * then re-read and compare.
     */
    fun writeIdentity(blob: ByteArray, listener: ProgressListener) {
        // The read-back below always reads 128 bytes, so only a record of exactly that size can
        // compare equal.
        if (blob.size != 128) {
            throw FlashException("Identity record must be 128 bytes")
        }
        // Chunked like flash(), sized to the probe's packet.
        val total = blob.size.toLong()
        listener.onProgress(Stage.WRITING, 0, total, "Engraving factory identity…")
        var offset = 0
        while (offset < blob.size) {
            val headerMax = "vFlashWrite:%x:".format(identityAddress + offset).length
            val len = client.chunkFitting(blob, offset, blob.size, headerMax)
            try {
                client.flashWrite(identityAddress + offset, blob, offset, len)
            } catch (e: IOException) {
                throw FlashException(
                    "identity vFlashWrite failed at 0x%08X (%d/%d B): %s"
                        .format(identityAddress + offset, offset, blob.size, e.message),
                    e,
                )
            }
            offset += len
            // offset doubles as bytes done, since it starts at zero and only grows by each written
            // chunk.
            listener.onProgress(Stage.WRITING, offset.toLong(), total, "Engraving factory identity…")
        }
        client.flashDone()

        // Verify by direct read-back.
        listener.onProgress(Stage.VERIFYING, 0, total, "Verifying identity…")
        val readBack = client.readMemory(identityAddress, 128)
        // Compares all 128 bytes; any stale bit left in UICR makes this fail.
        if (!readBack.contentEquals(blob)) {
            throw FlashException(
                "Factory identity verification FAILED — UICR not blank? " +
                "Reflash with mass erase before engraving."
            )
        }
        listener.onProgress(Stage.DONE, total, total, "Factory identity engraved")
    }

    // MARK: - Erase ranges

    /** Erase granularity from the target's memory map; 4 KiB fallback. */
    private fun eraseBlockSize(): Int {
        val xml = try { client.readMemoryMap() } catch (_: IOException) { null } ?: return DEFAULT_ERASE_BLOCK
        // Accepts a blocksize given as 0x-prefixed hex or decimal; an unparsable or non-positive
        // value falls back to 4096, as does a failed or null memory-map read.
        return Regex("""blocksize"?\s*>\s*(0x[0-9a-fA-F]+|\d+)""").find(xml)
            ?.groupValues?.get(1)
            ?.let { if (it.startsWith("0x")) it.removePrefix("0x").toIntOrNull(16) else it.toIntOrNull() }
            ?.takeIf { it > 0 }
            ?: DEFAULT_ERASE_BLOCK
    }

    /** Block-aligned, ascending, merged `[start, end)` erase ranges covering every
     *  file segment. */
    internal fun mergedEraseRanges(
        segments: List<IntelHexParser.Segment>,
        blockSize: Int,
    ): List<Pair<Long, Long>> {
        // Guards raw.first(), which would throw on an empty list.
        if (segments.isEmpty()) return emptyList()
        val raw = segments.map { seg ->
            val start = (seg.address / blockSize) * blockSize
            // Rounding the end up makes every touched block erased in full, e.g. with 4096-byte
            // blocks a segment from 0x1010 ending at 0x2100 gives the range [0x1000, 0x3000).
            val end = ((seg.endAddress + blockSize - 1) / blockSize) * blockSize
            start to end
        }.sortedBy { it.first }
        val merged = mutableListOf<Pair<Long, Long>>()
        var (start, end) = raw.first()
        for ((s, e) in raw.drop(1)) {
            // Ranges that overlap or just touch (s == end) merge, so a block shared by two
            // segments is erased once; the sort by start keeps the output ascending.
            if (s <= end) end = maxOf(end, e) else { merged += start to end; start = s; end = e }
        }
        merged += start to end
        return merged
    }

    /**
     * Swallows only IOException; other exceptions still propagate.
     */
    private fun monitorQuietly(command: String): String =
        try { client.monitor(command) } catch (_: IOException) { "" }

    companion object {
        const val EXPECTED_PART_NRF52833: Long = 0x52833
        const val FICR_INFO_PART: Long = 0x10000100
        private const val DEFAULT_ERASE_BLOCK = 4096
        private const val MASS_ERASE_TIMEOUT_MS = 60_000
    }
}
