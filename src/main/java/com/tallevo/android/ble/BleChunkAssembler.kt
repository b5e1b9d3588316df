package com.tallevo.android.ble

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Assembles BLE notification chunks using the [N/M] protocol.
 *
 * Chunked payloads use the format `[N/M]<chunk>`.
 */
class BleChunkAssembler {
    /**
     * Keyed by 1-based chunk index, so a repeated index replaces its body and never raises the
     * count.
     */
    private val chunks = mutableMapOf<Int, String>()
    private var totalChunks = 0

    /**
     * Feed a chunk. Returns the fully assembled payload if complete, or null.
     * If the data doesn't match the chunk format, returns it as-is (single-notification).
     */
    fun addChunk(data: String): String? {
        val match = CHUNK_REGEX.find(data)
        if (match == null) {
            // Not a chunked message — single notification, return as-is
            return data
        }

        val index = match.groupValues[1].toIntOrNull() ?: return null
        val total = match.groupValues[2].toIntOrNull() ?: return null
        val body = match.groupValues[3]

        // Zero, negative or out-of-range headers are dropped without touching chunks already
        // stored.
        if (index < 1 || total < 1 || index > total) return null

        // The total from the latest chunk wins, e.g. [1/2]ab then [2/2]cd gives "abcd".
        totalChunks = total
        chunks[index] = body

        return if (chunks.size == totalChunks) {
            val assembled = (1..totalChunks).joinToString("") { chunks[it] ?: "" }
            reset()
            assembled
        } else {
            null
        }
    }

    fun reset() {
        chunks.clear()
        totalChunks = 0
    }

    fun receivedChunks(): Int = chunks.size

    fun isAssembling(): Boolean = chunks.isNotEmpty()

    companion object {
        // DOT_MATCHES_ALL lets a chunk body carry newlines.
        private val CHUNK_REGEX = Regex("^\\[(\\d+)/(\\d+)\\](.*)", RegexOption.DOT_MATCHES_ALL)
    }
}
