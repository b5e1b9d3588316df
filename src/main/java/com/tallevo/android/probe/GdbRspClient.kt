package com.tallevo.android.probe

import java.io.IOException

/**
 * Speaks just enough of the GDB remote serial protocol to run monitor commands,
 * read memory and program flash through a probe reached via [ProbeIo].
 *
 * Everything is pull-structured around [ProbeIo] (synchronous `read`); reads use
 * a plain timeout.
 */
class GdbRspClient(private val io: ProbeIo) {

    class ProtocolException(message: String) : IOException(message)
    class RemoteException(val code: String, val command: String) :
        IOException("remote refused '$command' with error $code")

    /** Negotiated max packet size (bytes). */
    var packetSize = DEFAULT_PACKET_SIZE
        private set

    private var negotiated = false
    private var ackMode = true

    private val rxBuffer = StringBuilder()
    private val readChunk = ByteArray(4096)

    /**
     * Exchange feature summaries, learn the maximum packet size and switch to
     * NoAckMode if the stub supports it. Idempotent: subsequent calls are no-ops.
     */
    fun handshake() {
        if (negotiated) return
        drainStaleInput()
        // A stub that refuses qSupported is treated as advertising no features, so the client
        // keeps the default packet size and ack mode.
        val features = try {
            request("qSupported:swbreak+;hwbreak+;qXfer:memory-map:read+")
        } catch (_: RemoteException) {
            ""
        }

        // The PacketSize value is in hex. For example, "PacketSize=4000" means 16384, which is
        // clamped to 8192. Values that fail to parse leave the default of 400.
        Regex("PacketSize=([0-9a-fA-F]+)").find(features)?.groupValues?.get(1)?.toIntOrNull(16)
            ?.let { packetSize = it.coerceIn(64, 8192) }
        if (features.contains("QStartNoAckMode+")) startNoAckMode()
        // This is set only after every step succeeds, so a handshake that throws is retried in
        // full on the next call.
        negotiated = true
    }

    private fun startNoAckMode() {
        try {
            // This request is still sent in ack mode. Any failure leaves ackMode true.
            if (request("QStartNoAckMode") == "OK") ackMode = false
        } catch (_: IOException) { /* stay in ack mode */ }
    }

    private fun drainStaleInput() {
        // Drop any leftover bytes (e.g. a stray '+' or a half packet) so the next
        // reply parses cleanly.
        rxBuffer.setLength(0)
        // This loop ends at the first read that returns nothing within 50 ms.
        while (io.read(readChunk, 50) > 0) {
            // keep reading until the line goes quiet
        }
    }

    /**
     * Send a `qRcmd` monitor command and collect the text the stub streams back in
     * one or more `O<hex>` console packets, assembling the decoded output.
     */
    fun monitor(command: String, timeoutMs: Int = 10_000): String {
        val hex = command.toByteArray(Charsets.US_ASCII)
            .joinToString("") { "%02x".format(it) }
        sendPacket("qRcmd,$hex".toByteArray(Charsets.US_ASCII))
        val out = StringBuilder()
        // This caps a runaway stream at 1000 console packets.
        repeat(1_000) {
            val reply = readReply(timeoutMs, "monitor $command")
            when {
                reply.isEmpty() -> return out.toString()      // unsupported/no data
                // This check must come before the 'O' branch, or "OK" would be decoded as console
                // output.
                reply == "OK" -> return out.toString()
                // Only short replies such as "E01" count as errors. Longer text starting with 'E'
                // ends the output instead.
                reply.startsWith("E") && reply.length <= 4 -> throw RemoteException(reply, "monitor $command")
                reply.startsWith("O") -> out.append(decodeHexAscii(reply.substring(1)))
                else -> return out.toString()
            }
        }
        throw ProtocolException("monitor $command: probe kept streaming output, giving up");
    }

    /**
     * Attach to the target. An empty reply means the probe doesn't implement
     * `vAttach`; an `E` reply is reported as a [RemoteException].
     */
    fun attach(target: Int) {
        val reply = request("vAttach;$target", timeoutMs = 15_000)
        when {
            reply.isEmpty() -> throw ProtocolException("vAttach;$target unsupported by this probe")
            reply.startsWith("E") -> throw RemoteException(reply, "vAttach;$target")
            else -> { /* attached */ }
        }
    }

    /**
     * Fetch the target memory map XML via `qXfer`, or `null` if unsupported.
     */
    fun readMemoryMap(): String? {
        val out = StringBuilder()
        var offset = 0
        repeat(64) {
            // Each chunk asks for packetSize - 16 characters. The offset is the number of
            // characters collected so far. An 'm' reply means more data follows, and an 'l' reply
            // is the last piece.
            val chunkRequest = String.format("qXfer:memory-map:read::%x,%x", offset, packetSize - 16)
            val reply = try {
                request(chunkRequest)
            } catch (_: RemoteException) {
                return null
            }
            if (reply.isEmpty()) return null
            when (reply.first()) {
                'l' -> return out.append(reply.substring(1)).toString()
                'm' -> out.append(reply.substring(1))
                else -> throw ProtocolException("unexpected memory-map reply: ${reply.take(20)}")
            }
            offset = out.length
        }
        throw ProtocolException("memory map never terminated")
    }

    /** Erase the flash range using the vFlash* sequence. */
    fun flashErase(address: Long, length: Int, timeoutMs: Int = 30_000) {
        val reply = request(String.format("vFlashErase:%x,%x", address, length), timeoutMs)
        expectOk(reply, "vFlashErase")
    }

    /** Write [count] bytes of [data] from [offset] at [address] as a binary-escaped payload. */
    fun flashWrite(address: Long, data: ByteArray, offset: Int, count: Int, timeoutMs: Int = 15_000) {
        val header = String.format("vFlashWrite:%x:", address)
        val headerBytes = header.toByteArray(Charsets.US_ASCII)
        // The escaped size is computed first so the packet is allocated exactly once.
        val bytes = ByteArray(headerBytes.size + escapedSize(data, offset, count))
        headerBytes.copyInto(bytes)
        escapeInto(data, offset, count, bytes, headerBytes.size)
        sendPacket(bytes)
        val reply = readReply(timeoutMs, "vFlashWrite")
        expectOk(reply, "vFlashWrite")
    }

    /** Commit the pending flash writes. */
    fun flashDone(timeoutMs: Int = 30_000) {
        expectOk(request("vFlashDone", timeoutMs), "vFlashDone")
    }

    /**
     * Read [length] bytes at [address] via a single `m` packet. The caller must
     * keep [length] within [maxReadLength].
     */
    fun readMemory(address: Long, length: Int, timeoutMs: Int = 15_000): ByteArray {
        val reply = request(String.format("m%x,%x", address, length), timeoutMs)
        if (reply.startsWith("E") && reply.length <= 4) throw RemoteException(reply, "m")
        // The reply must hold exactly two hex characters per requested byte.
        if (reply.length != length * 2) throw ProtocolException("m: expected ${length * 2} hex chars, got ${reply.length}")
        return decodeHex(reply)
    }

    /** Largest single `m` a packet can carry at the negotiated packet size. */
    fun maxReadLength(): Int = ((packetSize - 8) / 2).coerceAtLeast(64)

    // --- internals -----------------------------------------------------------

    private fun request(command: String, timeoutMs: Int = 10_000): String {
        sendPacket(command.toByteArray(Charsets.US_ASCII))
        return readReply(timeoutMs, command)
    }

    private fun expectOk(reply: String, command: String) {
        when {
            reply == "OK" -> Unit
            reply.isEmpty() -> throw ProtocolException("$command unsupported by this probe")
            reply.startsWith("E") -> throw RemoteException(reply, command)
            else -> throw ProtocolException("$command: unexpected reply '${reply.take(20)}'")
        }
    }

    private fun sendPacket(payload: ByteArray) {
        // The checksum is the sum of the payload bytes mod 256, computed before the '$' and '#'
        // framing is added.
        val sum = payload.fold(0) { acc, b -> (acc + (b.toInt() and 0xFF)) and 0xFF }
        val packet = ByteArray(payload.size + 4)
        packet[0] = '$'.code.toByte()
        payload.copyInto(packet, 1)
        packet[payload.size + 1] = '#'.code.toByte()
        packet[payload.size + 2] = hexDigit(sum shr 4)
        packet[payload.size + 3] = hexDigit(sum and 0xF)

        var retries = 0
        while (true) {
            io.write(packet, 5_000)
            // In no-ack mode the probe sends no '+' or '-', so the write alone completes the send.
            if (!ackMode) return
            when (readAck(5_000)) {
                ACK -> return
                // A NACK resends the same packet. The third NACK throws.
                NACK -> if (++retries >= MAX_RETRIES) {
                    throw ProtocolException("probe rejected the packet $MAX_RETRIES times")
                }
                else -> throw ProtocolException("no acknowledgement from the probe")
            }
        }
    }

    /** Skip noise until a '+' or '-' arrives. A '$' means the probe skipped the ack. */
    private fun readAck(timeoutMs: Int): Byte {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (rxBuffer.isNotEmpty()) {
                when (rxBuffer[0]) {
                    '+' -> { rxBuffer.deleteCharAt(0); return ACK }
                    '-' -> { rxBuffer.deleteCharAt(0); return NACK }
                    '$' -> return ACK // packet already here: implicit ack
                    else -> { rxBuffer.deleteCharAt(0); continue }
                }
            }
            fill(deadline - System.currentTimeMillis())
        }
        throw ProtocolException("timed out waiting for an acknowledgement")
    }

    /** Read one complete reply packet; returns the payload run-length expanded and unescaped. */
    private fun readReply(timeoutMs: Int, command: String): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        var retries = 0
        while (true) {
            val start = rxBuffer.indexOfFrom('$', 0)
            if (start >= 0) {
                val end = rxBuffer.indexOfFrom('#', start)
                if (end >= 0 && rxBuffer.length >= end + 3) {
                    val body = rxBuffer.substring(start + 1, end)
                    val checksum = rxBuffer.substring(end + 1, end + 3)
                    // This also discards anything before the '$', such as a stray '+' or noise.
                    // Bytes after the checksum stay buffered for the next read.
                    rxBuffer.delete(0, end + 3)

                    // The checksum covers the body exactly as received, before run-length
                    // expansion and unescaping: the byte values summed mod 256, as two hex digits
                    // matched in either case. For "OK" that is 0x4F + 0x4B = 0x9A, so "9a".
                    val expected = body.fold(0) { acc, c -> acc + (c.code and 0xFF) }
                    val expectedHex = "%02x".format(expected and 0xFF)
                    if (!expectedHex.equals(checksum, ignoreCase = true)) {
                        if (ackMode && ++retries < MAX_RETRIES) {
                            // A NACK asks the probe to resend. The loop keeps the original
                            // deadline, so retries do not extend the timeout.
                            io.write(byteArrayOf(NACK), 2_000)
                            continue
                        }
                        throw ProtocolException("$command: bad checksum on the reply")
                    }
                    if (ackMode) io.write(byteArrayOf(ACK), 2_000)
                    // Run-length expansion is applied before unescaping.
                    return unescape(expandRunLength(body))
                }
            }
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) throw ProtocolException("$command: no reply after ${timeoutMs}ms")
            fill(remaining)
        }
    }

    private fun fill(timeoutMs: Long) {
        // The timeout is clamped to at least 1 ms and to the Int range.
        val n = io.read(readChunk, timeoutMs.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt())
        // Each byte becomes one char, with values 0 to 255, so binary payloads survive in the
        // String unchanged.
        for (i in 0 until n) rxBuffer.append((readChunk[i].toInt() and 0xFF).toChar())
    }

    /** Expand GDB run-length encoding (`x*N` repeats the previous char `N-29` times). */
    private fun expandRunLength(raw: String): String {
        if ('*' !in raw) return raw
        val out = StringBuilder(raw.length * 2)
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            if (c == '*' && out.isNotEmpty() && i + 1 < raw.length) {
                // The repeat count is the next character's code minus 29. For example, "0* " gives
                // ' ' (32) minus 29 = 3 extra copies, so the result is "0000". A '*' at the very
                // end, or with no character before it, is kept literally.
                val count = raw[i + 1].code - 29
                if (count < 0) throw ProtocolException("invalid run-length count")
                val prev = out.last()
                repeat(count) { out.append(prev) }
                i += 2
            } else {
                out.append(c)
                i++
            }
        }
        return out.toString()
    }

    private fun unescape(raw: String): String {
        if ('}' !in raw) return raw
        val out = StringBuilder(raw.length)
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            if (c == '}' && i + 1 < raw.length) {
                // The escaped character is XORed with 0x20. For example, "}]" turns 0x5D into
                // 0x7D, which is '}'. A '}' at the very end is kept as is.
                out.append((raw[i + 1].code xor 0x20).toChar())
                i += 2
            } else {
                out.append(c)
                i++
            }
        }
        return out.toString()
    }

    // --- binary escaping for vFlashWrite ------------------------------------

    private fun escapedSize(data: ByteArray, offset: Int, count: Int): Int {
        var size = 0
        for (i in offset until offset + count) {
            size += if ((data[i].toInt() and 0xFF) in ESCAPED) 2 else 1
        }
        return size
    }

    private fun escapeInto(data: ByteArray, offset: Int, count: Int, dest: ByteArray, destOffset: Int) {
        var out = destOffset
        for (i in offset until offset + count) {
            val b = data[i]
            if ((b.toInt() and 0xFF) in ESCAPED) {
                dest[out++] = ESCAPE_BYTE
                // For example, '#' (0x23) is sent as '}' followed by 0x03.
                dest[out++] = (b.toInt() xor ESCAPE_XOR).toByte()
            } else {
                dest[out++] = b
            }
        }
    }

    /**
     * Largest `count` of binary bytes starting at [offset] that, binary-escaped,
     * still fits a single `vFlashWrite` packet after [prefixLength] header bytes, so a
     * chunk never exceeds the negotiated packet size. Returns at least 1 so every
     * call makes progress.
     */
    fun chunkFitting(data: ByteArray, offset: Int, endExclusive: Int, prefixLength: Int): Int {
        // At the default packet size with a 16-byte header, 400 - 16 - 8 = 376 bytes of escaped
        // payload fit in one chunk.
        val budget = packetSize - prefixLength - 8
        if (budget <= 0) throw ProtocolException("negotiated packet size is too small to write flash")
        var n = 0
        var cost = 0
        while (offset + n < endExclusive) {
            // Escaped bytes cost two payload bytes each.
            cost += if ((data[offset + n].toInt() and 0xFF) in ESCAPED) 2 else 1
            if (cost > budget) break
            n++
        }
        return n.coerceAtLeast(1)
    }

    companion object {
        private const val ACK: Byte = '+'.code.toByte()
        private const val NACK: Byte = '-'.code.toByte()
        private const val DEFAULT_PACKET_SIZE = 400
        private const val MAX_RETRIES = 3
        /**
         * These bytes would otherwise be read as packet start, checksum marker, escape or
         * run-length marker.
         */
        private val ESCAPED = setOf('$'.code, '#'.code, '}'.code, '*'.code)
        private const val ESCAPE_BYTE: Byte = '}'.code.toByte()
        private const val ESCAPE_XOR = 0x20

        private fun hexDigit(v: Int): Byte =
            "0123456789abcdef"[v].code.toByte()

        private fun decodeHex(s: String): ByteArray {
            val out = ByteArray(s.length / 2)
            for (i in out.indices) {
                val hi = Character.digit(s[2 * i], 16)
                val lo = Character.digit(s[2 * i + 1], 16)
                if (hi < 0 || lo < 0) throw ProtocolException("non-hex character in the reply")
                out[i] = ((hi shl 4) or lo).toByte()
            }
            return out
        }

        /** Decode the hex payload of an `O` console packet into the text it carries. */
        private fun decodeHexAscii(hex: String): String =
            String(decodeHex(hex.filterNot { it.isWhitespace() }), Charsets.US_ASCII)

        private fun StringBuilder.indexOfFrom(c: Char, from: Int): Int {
            for (i in from until length) if (this[i] == c) return i
            return -1
        }
    }
}
