package com.tallevo.android.probe.adb

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Wire format of the Android ADB protocol.
 *
 * Every message on the wire is a fixed 24-byte little-endian header followed by an
 * optional payload of [payloadLength] bytes:
 *
 * ```
 * struct amessage {
 *     uint32 command;         // ASCII command identifier, e.g. CNXN
 *     uint32 arg0;            // first argument
 *     uint32 arg1;            // second argument
 *     uint32 payloadLength;   // length of the payload that follows
 *     uint32 checksum;        // additive checksum over the payload bytes
 *     uint32 magic;           // command ^ 0xFFFFFFFF, used to detect stream desync
 * };
 * ```
 *
 * The command is four ASCII bytes packed little-endian: "CNXN" is 0x4E584E43, so a
 * little-endian read of the first four bytes reproduces the conventional command
 * constants below.
 */
object AdbProtocol {

    /** Size of the fixed message header, in bytes. */
    const val HEADER_SIZE = 24

    /** Protocol version. */
    const val VERSION = 0x01000000

    /** Maximum payload length accepted when decoding a header. */
    const val MAX_PAYLOAD = 256 * 1024

    /** Connection establishment. */
    const val CMD_CNXN = 0x4E584E43

    /** Authentication. arg0 = token(1) / signature(2) / rsa public key(3). */
    const val CMD_AUTH = 0x48545541

    /** Open a stream. */
    const val CMD_OPEN = 0x4E45504F

    /** Stream ready. */
    const val CMD_OKAY = 0x59414B4F

    /** Stream closed. */
    const val CMD_CLSE = 0x45534C43

    /** Stream data. */
    const val CMD_WRTE = 0x45545257

    /** AUTH arg0 = token. */
    const val AUTH_TOKEN = 1

    /** AUTH arg0 = signature. */
    const val AUTH_SIGNATURE = 2

    /** AUTH arg0 = rsa public key. */
    const val AUTH_RSAPUBLICKEY = 3

    /** A decoded message header. */
    data class Header(
        val command: Int,
        val arg0: Int,
        val arg1: Int,
        val payloadLength: Int,
        val payloadChecksum: Int,
    )

    /** A complete decoded message: header fields plus payload bytes. */
    data class Message(
        val command: Int,
        val arg0: Int,
        val arg1: Int,
        val payload: ByteArray,
    ) {
        /** Human-readable rendering of [command] as its 4 ASCII bytes. */
        val commandName: String
            get() = String(
                byteArrayOf(
                    command.toByte(),
                    (command shr 8).toByte(),
                    (command shr 16).toByte(),
                    (command shr 24).toByte(),
                ),
                Charsets.US_ASCII,
            )

        /**
         * Compares payload contents, because the data-class default would compare ByteArray
         * references and two separately decoded identical messages would never be equal.
         */
        override fun equals(other: Any?): Boolean =
            other is Message && command == other.command && arg0 == other.arg0 &&
                arg1 == other.arg1 && payload.contentEquals(other.payload)

        /**
         * Must agree with equals, so the payload goes in by content; Int overflow in the
         * multiplications just wraps.
         */
        override fun hashCode(): Int =
            ((command * 31 + arg0) * 31 + arg1) * 31 + payload.contentHashCode()
    }

    /** Raised on any protocol-level violation (bad magic, truncated header, oversized payload). */
    open class AdbException(message: String) : IOException(message)

    /**
     * Serialize a message into its wire bytes. The checksum is computed over the payload
     * and the magic is derived from [command].
     */
    fun encode(command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        /**
         * Sized exactly to header plus payload, so array() returns the wire bytes with no trailing
         * slack; the order must be set before the first putInt.
         */
        val buffer = ByteBuffer.allocate(HEADER_SIZE + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(command)
        buffer.putInt(arg0)
        buffer.putInt(arg1)
        buffer.putInt(payload.size)
        buffer.putInt(payloadChecksum(payload))
        /**
         * Bitwise NOT equals XOR with 0xFFFFFFFF; for CNXN 0x4E584E43 the magic is 0xB1A7B1BC.
         */
        buffer.putInt(command.inv())
        buffer.put(payload)
        return buffer.array()
    }

    /**
     * Decode a [HEADER_SIZE]-byte header.
     *
     * @throws AdbException if fewer than [HEADER_SIZE] bytes are supplied, if the magic
     *   does not equal `command ^ 0xFFFFFFFF` (desynchronised stream), or if the
     *   length field is negative or larger than [MAX_PAYLOAD].
     */
    @Throws(AdbException::class)
    fun decodeHeader(header: ByteArray): Header {
        // Only the first HEADER_SIZE bytes are read; any extra bytes are ignored.
        if (header.size < HEADER_SIZE) {
            throw AdbException("truncated ADB header (${header.size} bytes)")
        }
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = buffer.int
        val arg0 = buffer.int
        val arg1 = buffer.int
        val payloadLength = buffer.int
        val checksum = buffer.int
        val magic = buffer.int

        // Checked before the length, so a desynchronised stream is reported as such rather than as
        // an implausible length.
        if (magic != command.inv()) {
            throw AdbException(
                "ADB header out of sync (magic 0x%08X for command 0x%08X)".format(magic, command),
            )
        }
        // The field is read as a signed Int, so an unsigned value above 0x7FFFFFFF arrives
        // negative and is rejected here.
        if (payloadLength < 0 || payloadLength > MAX_PAYLOAD) {
            throw AdbException("implausible ADB payload length: $payloadLength")
        }
        // The checksum is passed through unverified, and the magic is dropped once it has been
        // checked.
        return Header(command, arg0, arg1, payloadLength, checksum)
    }

    /** Additive checksum over a payload. */
    fun payloadChecksum(payload: ByteArray): Int {
        var sum = 0
        // Masking treats bytes as unsigned: {0xFF, 0x01} sums to 256, not 0. At MAX_PAYLOAD the
        // sum peaks at 262144 × 255 = 66,846,720, well inside Int.
        for (b in payload) sum += b.toInt() and 0xFF
        return sum
    }

    /** The SYSTEM banner carried by CNXN, e.g. `host::tallevo-core5`. NUL-terminated. */
    fun connectBanner(): ByteArray =
        "host::tallevo-core5\u0000".toByteArray(Charsets.US_ASCII)
}
