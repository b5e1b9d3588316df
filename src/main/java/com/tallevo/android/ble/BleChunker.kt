package com.tallevo.android.ble

/**
 * Splits a JSON command into writes that fit one ATT packet.
 *
 * A command that fits one write goes as it is; a longer one is cut into `[N/M]<chunk>` pieces,
 * the framing [BleChunkAssembler] reads back. Pieces are cut on character boundaries so each one
 * decodes as UTF-8 on its own.
 */
object BleChunker {
    /** MTU 247 requested by BleManager, less the 3-byte ATT write header. */
    const val MAX_WRITE_BYTES = 244

    fun chunk(json: String, maxBytes: Int = MAX_WRITE_BYTES): List<ByteArray> {
        val whole = json.toByteArray(Charsets.UTF_8)
        if (whole.size <= maxBytes) return listOf(whole)
        // The header grows with the chunk count: retry with a larger header budget until it fits.
        var total = 2
        while (true) {
            val headerMax = "[$total/$total]".length
            val bodies = split(json, maxBytes - headerMax)
            if (bodies.size <= total) {
                return bodies.mapIndexed { i, body ->
                    "[${i + 1}/${bodies.size}]$body".toByteArray(Charsets.UTF_8)
                }
            }
            total = bodies.size
        }
    }

    private fun split(text: String, budget: Int): List<String> {
        require(budget > 0) { "BLE write size too small" }
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        var used = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val s = String(Character.toChars(cp))
            val n = s.toByteArray(Charsets.UTF_8).size
            if (used + n > budget && sb.isNotEmpty()) {
                out += sb.toString(); sb.setLength(0); used = 0
            }
            sb.append(s); used += n
            i += Character.charCount(cp)
        }
        if (sb.isNotEmpty()) out += sb.toString()
        return out
    }
}
