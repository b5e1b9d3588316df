/*
 * Compresses log text with LZMA into the classic .lzma layout: five property bytes, an eight-byte
 * little-endian uncompressed size, then the raw compressed stream. compressLZMA encodes with
 * either the fixed tuned parameters or a preset level. It then patches the real size into the
 * header and logs a DEBUG summary. getCompressionStats turns two byte counts into formatted
 * figures, and compressWithStats chains the two. estimateCompressedSize guesses an output size
 * from an assumed ratio, and the object keeps no state between calls.
 */
package com.tallevo.android.util

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.LZMAOutputStream

object LogCompressor {

    /**
     * The preset is applied first, and the dictionary size and the lc, lp and pb values below then
     * override it.
     */
    private const val TALLEVO_LZMA_LEVEL = 9
    private const val TALLEVO_LZMA_DICT_SIZE = 128 * 1024
    private const val TALLEVO_LZMA_LC = 3
    private const val TALLEVO_LZMA_LP = 0
    private const val TALLEVO_LZMA_PB = 2

    const val COMPRESSION_LEVEL_FAST = 3
    const val COMPRESSION_LEVEL_BALANCED = 6
    const val COMPRESSION_LEVEL_BEST = 9

    fun compressLZMA(
        content: String,
        useTallevoParams: Boolean = true,
        level: Int = COMPRESSION_LEVEL_BEST
    ): ByteArray {
        // Checked on every call, though level only takes effect when useTallevoParams is false.
        require(level in 0..9) { "Compression level must be between 0 and 9" }

        // The header stores the UTF-8 byte count, not the character count: "é" is one character
        // but two bytes.
        val inputBytes = content.toByteArray(Charsets.UTF_8)
        val uncompressedSize = inputBytes.size.toLong()

        val options = if (useTallevoParams) {
            LZMA2Options(TALLEVO_LZMA_LEVEL).apply {
                setDictSize(TALLEVO_LZMA_DICT_SIZE)
                setLc(TALLEVO_LZMA_LC)
                setLp(TALLEVO_LZMA_LP)
                setPb(TALLEVO_LZMA_PB)
            }
        } else {
            LZMA2Options(level)
        }

        val baos = ByteArrayOutputStream()
        // An input size of -1 tells the encoder the length is unknown, so it writes an
        // unknown-size header field and ends the stream with an end marker.
        val lzmaStream = LZMAOutputStream(baos, options, -1)

        lzmaStream.use {
            it.write(inputBytes)
            // finish writes the end marker before use closes the stream; closing a
            // ByteArrayOutputStream has no effect, so baos stays readable.
            it.finish()
        }

        val standardLzmaData = baos.toByteArray()

        // Thirteen bytes is the header alone, so anything shorter cannot be split below.
        if (standardLzmaData.size < 13) {
            throw IllegalStateException("Invalid LZMA compressed data: too short (${standardLzmaData.size} bytes)")
        }

        // Standard .lzma header: 5 bytes of properties followed by an 8-byte size field
        // (written as unknown here); the size field is replaced by the real uncompressed size.
        val standardHeader = standardLzmaData.copyOfRange(0, 5)
        val compressedPayload = standardLzmaData.copyOfRange(13, standardLzmaData.size)

        // Sized up front to the final length: 13 header bytes plus the payload.
        val customLzmaData = ByteArrayOutputStream(13 + compressedPayload.size)
        customLzmaData.write(standardHeader)

        // For 1,000 input bytes the field becomes E8 03 00 00 00 00 00 00.
        val sizeBuffer = ByteBuffer.allocate(8).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            putLong(uncompressedSize)
        }.array()

        customLzmaData.write(sizeBuffer)
        customLzmaData.write(compressedPayload)

        val result = customLzmaData.toByteArray()

        // The size is read back from the finished array so the log shows whether the patched field
        // matches.
        val headerHex = result.take(20).joinToString(" ") { "%02X".format(it) }
        val storedSize = java.nio.ByteBuffer.wrap(result.copyOfRange(5, 13))
            .order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .getLong()

        MasterLogger.log(
            level = MasterLogger.Level.DEBUG,
            component = MasterLogger.Component.WORKER,
            operation = "compressLZMA",
            message = "tallevo_custom_format_generated",
            metadata = mapOf(
                "format" to "TalleVo_custom_LZMA",
                "uncompressed_size" to uncompressedSize,
                "compressed_size" to result.size,
                "header_structure" to "[5B_props][8B_size_LE][data]",
                "header_hex" to headerHex,
                "size_verification" to (storedSize == uncompressedSize),
                "props_hex" to standardHeader.joinToString(" ") { "%02X".format(it) },
                "size_bytes_hex" to result.copyOfRange(5, 13).joinToString(" ") { "%02X".format(it) },
                "tallevo_params_used" to useTallevoParams,
                "dict_size_kb" to (TALLEVO_LZMA_DICT_SIZE / 1024)
            )
        )

        return result
    }

    fun getCompressionStats(originalSize: Int, compressedSize: Int): Map<String, Any> {
        // Both guards give 0 instead of dividing by zero; 1,200,000 bytes compressed to 100,000
        // gives 12.0:1 and 91.7%, and output larger than input gives a negative reduction.
        val ratio = if (compressedSize > 0) originalSize.toFloat() / compressedSize else 0f
        val reduction = if (originalSize > 0) ((originalSize - compressedSize) * 100f / originalSize) else 0f

        return mapOf(
            "original_size_bytes" to originalSize,
            "original_size_mb" to String.format("%.2f", originalSize / 1024.0 / 1024.0),
            "compressed_size_bytes" to compressedSize,
            "compressed_size_kb" to String.format("%.2f", compressedSize / 1024.0),
            "compression_ratio" to String.format("%.1f:1", ratio),
            "size_reduction_percent" to String.format("%.1f%%", reduction),
            "saved_bytes" to (originalSize - compressedSize)
        )
    }

    fun compressWithStats(
        content: String,
        useTallevoParams: Boolean = true,
        level: Int = COMPRESSION_LEVEL_BALANCED
    ): Pair<ByteArray, Map<String, Any>> {
        val compressed = compressLZMA(content, useTallevoParams, level)
        // The original size is the UTF-8 byte count, matching the size stored in the header.
        val stats = getCompressionStats(content.toByteArray(Charsets.UTF_8).size, compressed.size)
        return Pair(compressed, stats)
    }

    fun estimateCompressedSize(originalSize: Int, estimatedRatio: Float = 12f): Int {
        // The result truncates toward zero: 1,000,000 bytes at ratio 12 gives 83,333.
        return (originalSize / estimatedRatio).toInt()
    }
}
