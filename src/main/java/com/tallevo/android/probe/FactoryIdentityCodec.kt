package com.tallevo.android.probe

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/**
 * Packs the device's factory identity (hardware version + serial number) into the 128-byte record
 * stored at [ADDRESS]. Do not change the layout without bumping [STRUCT_VERSION]:
 *
 * ## Layout (`struct_version` 1)
 *
 * ```
 * offset  size  field
 *      0     4  magic                 uint32 LE = 0x44564249 ("IBVD")
 *      4     1  struct_version        uint8  = 1
 *      5     3  pad                   3 x 0xFF
 *      8     8  hw_version            8-byte field, NUL-terminated
 *     16    24  serial_number        24-byte field, NUL-terminated
 *     40    84  pad                   84 x 0xFF
 *    124     4  crc32                 uint32 LE, CRC-32 over bytes 0..123
 * ```
 *
 * String fields are printable-ASCII terminated by a `0x00` NUL; the decoder also stops at `0xFF`
 * padding or the end of the field. Padding is `0xFF` so an unwritten region reads as erased flash.
 * The CRC covers the whole magic + version + pad + payload region (bytes 0..123) and is stored at
 * the end, so a torn or corrupt write fails the check rather than decoding as valid.
 */
object FactoryIdentityCodec {

    const val MAGIC = 0x44564249L // uint32 LE magic at offset 0 (header bytes "IBVD")
    const val STRUCT_VERSION = 1
    const val ADDRESS = 0x10001080L // NV offset of the record.
    const val SIZE = 128 // record size.
    const val HW_LEN = 8 // hw_version field length.
    const val SERIAL_LEN = 24 // serial_number field length.
    const val HW_MAX_CHARS = 7 // hw_version capacity — fits the 8-byte field with its NUL terminator.
    const val SERIAL_MAX_CHARS = 23 // serial_number capacity — fits the 24-byte field with its NUL terminator.

    /** The identity fields a provisioning run writes (the load address is fixed, so not recorded here). */
    data class Identity(val hwVersion: String, val serialNumber: String)

    /**
     * Pack [identity] into the [SIZE]-byte record. Throws [IllegalArgumentException] if either field
     * is empty (both are required), exceeds its capacity or is not printable ASCII.
     */
    fun encode(identity: Identity): ByteArray {
        requireField("hardware version", identity.hwVersion, HW_MAX_CHARS, required = true)
        requireField("serial number", identity.serialNumber, SERIAL_MAX_CHARS, required = true)

        val buf = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(MAGIC.toInt()) // 0..3   magic
        buf.put(STRUCT_VERSION.toByte()) // 4     struct_version
        repeat(3) { buf.put(0xFF.toByte()) } // 5..7   pad
        putField(buf, identity.hwVersion, HW_LEN) // 8..15  hw_version
        putField(buf, identity.serialNumber, SERIAL_LEN) // 16..39 serial_number
        /**
         * 128 - 40 - 4 = 84 pad bytes, so the CRC starts at offset 124.
         */
        repeat(SIZE - 40 - 4) { buf.put(0xFF.toByte()) } // 40..123 pad
        val crc = CRC32().apply { update(buf.array(), 0, SIZE - 4) }
        /**
         * The CRC value always fits in 32 bits, so toInt() keeps every bit, and it is written
         * little-endian like the magic.
         */
        buf.putInt(crc.value.toInt()) // 124..127 crc32
        return buf.array()
    }

    /**
     * Decode a [SIZE]-byte record read back from NV, or `null` if it is absent or corrupt (wrong
     * length, blank/erased, bad magic or struct version, or a CRC mismatch). Never throws — a corrupt
     * or never-written record simply decodes to `null`.
     */
    fun decode(blob: ByteArray): Identity? {
        if (blob.size != SIZE) return null
        if (blob.all { it == 0xFF.toByte() }) return null // blank / erased
        val buf = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        // The int is signed, so it is masked to an unsigned value before comparing with the Long
        // MAGIC. Reading it leaves the buffer at offset 4, where struct_version is read next.
        if (buf.int.toLong() and 0xFFFFFFFFL != MAGIC) return null
        if (buf.get().toInt() and 0xFF != STRUCT_VERSION) return null
        val crc = CRC32().apply { update(blob, 0, SIZE - 4) }
        // crc.value is already an unsigned 0..2^32-1 Long, so the stored word is masked the same
        // way for the comparison.
        val stored = ByteBuffer.wrap(blob, SIZE - 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
        if (crc.value != stored) return null
        return Identity(
            hwVersion = readField(blob, 8, HW_LEN),
            serialNumber = readField(blob, 16, SERIAL_LEN),
        )
    }

    private fun requireField(name: String, value: String, maxChars: Int, required: Boolean) {
        if (value.isEmpty()) {
            require(!required) { "The $name is required" }
            return
        }
        require(value.length <= maxChars) { "The $name exceeds $maxChars characters" }
        // Restricting to 0x20..0x7E keeps 0x00 and 0xFF out of the value, so readField cannot stop
        // early, and gives one byte per char, so the length check also bounds the encoded size.
        require(value.all { it.code in 0x20..0x7E }) { "The $name must be printable ASCII" }
    }

    /** Left-justify [value] in a [length]-byte field, NUL-terminate, and pad the remainder with `0xFF`. */
    private fun putField(buf: ByteBuffer, value: String, length: Int) {
        val encoded = value.toByteArray(Charsets.US_ASCII)
        buf.put(encoded, 0, encoded.size) // value bytes
        buf.put(0.toByte()) // NUL terminator (value.length <= length - 1, so in range)
        // This keeps each field exactly [length] bytes, so the buffer lands on the next offset.
        // For example, "A1" in the 8-byte field is 2 value bytes, 1 NUL and 5 bytes of 0xFF.
        repeat(length - encoded.size - 1) { buf.put(0xFF.toByte()) } // padding
    }

    /** Read a NUL-terminated string from the [length]-byte field at [offset] (stop at NUL / padding / field end). */
    private fun readField(blob: ByteArray, offset: Int, length: Int): String {
        var end = offset
        val limit = offset + length
        // A value filling the whole field with no terminator is read up to the field end.
        while (end < limit && blob[end] != 0.toByte() && blob[end] != 0xFF.toByte()) end++
        return String(blob, offset, end - offset, Charsets.US_ASCII)
    }
}
