package com.tallevo.android.probe

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

/** Issue 16: GDB RSP framing, Intel HEX, the SWD sequence and the factory identity, on hand-made bytes. */
class ProbeRspTest {

    /** A Black Magic Probe's GDB stub with an nRF52833 behind it: flash and UICR in a map, blank = 0xFF. */
    private class FakeBmp(val scan: String = "Available Targets:\n 1 Nordic nRF52 M4\n") : ProbeIo {
        val memory = HashMap<Long, Byte>()
        val erased = mutableListOf<Pair<Long, Long>>()
        val commands = mutableListOf<String>()
        var nacks = 0
        private var corruptNextRead = true
        private var last = ByteArray(0)
        private val rx = ArrayDeque<Byte>()

        override fun read(dest: ByteArray, timeoutMs: Int): Int {
            var n = 0
            while (n < dest.size && rx.isNotEmpty()) dest[n++] = rx.removeFirst()
            return n
        }

        override fun write(data: ByteArray, timeoutMs: Int) {
            if (data.size == 1 && data[0] == '-'.code.toByte()) { nacks++; rx.addAll(last.toList()); return }
            if (data[0] != '$'.code.toByte()) return
            val body = data.copyOfRange(1, data.size - 3)
            val sum = body.sumOf { it.toInt() and 0xFF } and 0xFF
            assertEquals("%02x".format(sum), String(data, data.size - 2, 2, Charsets.US_ASCII))
            rx.add('+'.code.toByte())
            val text = String(body, Charsets.ISO_8859_1)
            commands += text.substringBefore(':').substringBefore(',')
            val reply = answer(text, body)
            last = frame(reply, sumOffset = 0)
            if (text.startsWith("m") && corruptNextRead) { corruptNextRead = false; rx.addAll(frame(reply, 1).toList()) }
            else rx.addAll(last.toList())
        }

        private fun answer(cmd: String, body: ByteArray): String = when {
            cmd.startsWith("qSupported") -> "PacketSize=40;qXfer:memory-map:read+"
            cmd.startsWith("qRcmd,") -> {
                val text = String(cmd.removePrefix("qRcmd,").chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                val out = when (text) {
                    "version" -> "Black Magic Probe v1.10.0\n"
                    "swd_scan" -> scan
                    else -> ""
                }
                out.toByteArray().joinToString("") { "%02x".format(it) }.let { if (it.isEmpty()) "OK" else "O$it" }
                    .also { if (it != "OK") pendingOk = true }
            }
            cmd.startsWith("vAttach;") -> "T05"
            cmd.startsWith("qXfer:memory-map:read::0,") ->
                """l<memory-map><memory type="flash" start="0x0" length="0x80000"><property name="blocksize">0x1000</property></memory></memory-map>"""
            cmd.startsWith("vFlashErase:") -> {
                val (a, l) = cmd.removePrefix("vFlashErase:").split(',').map { it.toLong(16) }
                erased += a to a + l
                for (i in a until a + l) memory.remove(i)
                "OK"
            }
            cmd.startsWith("vFlashWrite:") -> {
                val at = cmd.removePrefix("vFlashWrite:").substringBefore(':')
                var address = at.toLong(16)
                var i = "vFlashWrite:$at:".length
                while (i < body.size) {
                    val b = if (body[i] == '}'.code.toByte()) (body[++i].toInt() xor 0x20).toByte() else body[i]
                    memory[address++] = b; i++
                }
                "OK"
            }
            cmd == "vFlashDone" -> "OK"
            cmd.startsWith("m") -> {
                val (a, l) = cmd.removePrefix("m").split(',').map { it.toLong(16) }
                val bytes = (a until a + l).map { if (it in 0x10000100L..0x10000103L) byteArrayOf(0x33, 0x28, 5, 0)[(it - 0x10000100L).toInt()] else memory[it] ?: 0xFF.toByte() }
                runLength(bytes.joinToString("") { "%02x".format(it) })
            }
            else -> ""
        }

        /** After console output the stub ends the monitor command with OK. */
        private var pendingOk = false

        private fun frame(reply: String, sumOffset: Int): ByteArray {
            val out = ByteArrayOutputStream()
            for (r in if (pendingOk) listOf(reply, "OK") else listOf(reply)) {
                val sum = (r.sumOf { it.code } + sumOffset) and 0xFF
                out.write("$$r#%02x".format(sum).toByteArray(Charsets.ISO_8859_1))
            }
            pendingOk = false
            return out.toByteArray()
        }

        /** GDB run-length encoding of repeated characters (count = char - 29, never '#' or '$'). */
        private fun runLength(s: String): String {
            val sb = StringBuilder()
            var i = 0
            while (i < s.length) {
                var run = 1
                while (i + run < s.length && s[i + run] == s[i] && run < 98) run++
                var extra = run - 1
                if (extra == 6 || extra == 7) extra = 5
                if (extra >= 3) { sb.append(s[i]).append('*').append((extra + 29).toChar()); i += extra + 1 }
                else { sb.append(s[i]); i++ }
            }
            return sb.toString()
        }

        override fun close() {}
    }

    private fun record(address: Int, type: Int, data: ByteArray): String {
        val bytes = byteArrayOf(data.size.toByte(), (address shr 8).toByte(), address.toByte(), type.toByte()) + data
        val sum = (0x100 - (bytes.sumOf { it.toInt() and 0xFF } and 0xFF)) and 0xFF
        return ":" + (bytes + sum.toByte()).joinToString("") { "%02X".format(it) }
    }

    private val first = ByteArray(40) { byteArrayOf(0x24, 0x23, 0x7D, 0x2A, it.toByte())[it % 5] }
    private val second = ByteArray(16) { (0xA0 + it).toByte() }
    private val hexLines = listOf(
        record(0x1000, 0, first.copyOfRange(0, 20)), record(0x1014, 0, first.copyOfRange(20, 40)),
        record(0, 4, byteArrayOf(0, 1)), record(0x0010, 0, second), ":00000001FF",
    )

    @Test
    fun intelHexJoinsRecordsIntoSegmentsAndRefusesBadRecords() {
        val segments = IntelHexParser.parse(hexLines)
        assertEquals(listOf(0x1000L, 0x10010L), segments.map { it.address })
        assertArrayEquals(first, segments[0].data)
        assertArrayEquals(second, segments[1].data)
        val badChecksum = hexLines.toMutableList().apply { this[1] = this[1].dropLast(2) + "%02X".format((this[1].takeLast(2).toInt(16) + 1) and 0xFF) }
        for ((lines, reason) in listOf(badChecksum to "line 2: bad checksum", hexLines.dropLast(1) to "no EOF record")) {
            try { IntelHexParser.parse(lines); fail(reason) } catch (e: IntelHexParser.HexFormatException) {
                assertTrue(e.message, e.message!!.startsWith(reason))
            }
        }
    }

    @Test
    fun swdFlasherConnectsFlashesVerifiesAndEngravesTheIdentityOverRsp() {
        val bmp = FakeBmp()
        val flasher = SwdFlasher(GdbRspClient(bmp))
        val stages = mutableListOf<SwdFlasher.Stage>()
        val info = flasher.connect { stage, _, _, _ -> stages += stage }
        assertEquals("Black Magic Probe v1.10.0", info.probeVersion)
        assertEquals(SwdFlasher.EXPECTED_PART_NRF52833, info.deviceId)
        // The first read's reply came with a bad checksum: NACKed, then taken on resend.
        assertEquals(1, bmp.nacks)

        val image = Files.createTempFile("pwbe", ".hex").toFile().apply { writeText(hexLines.joinToString("\n")) }
        flasher.flash(image, recover = false, listener = { stage, _, _, _ -> stages += stage })
        assertEquals(listOf(0x1000L to 0x2000L, 0x10000L to 0x11000L), bmp.erased)
        assertArrayEquals(first, ByteArray(40) { bmp.memory[0x1000L + it]!! })
        assertArrayEquals(second, ByteArray(16) { bmp.memory[0x10010L + it]!! })
        // The 40 bytes (half of them escaped) needed more than one vFlashWrite at PacketSize 0x40.
        assertTrue(bmp.commands.count { it == "vFlashWrite" } > 2)
        assertEquals(SwdFlasher.Stage.DONE, stages.last())
        assertTrue(stages.indexOf(SwdFlasher.Stage.RESETTING) > stages.indexOf(SwdFlasher.Stage.VERIFYING))

        assertNull(flasher.readIdentity())
        val identity = FactoryIdentityCodec.Identity("PWBE-3", "SN-2026-000042")
        flasher.writeIdentity(FactoryIdentityCodec.encode(identity)) { _, _, _, _ -> }
        val blob = flasher.readIdentity()!!
        assertEquals(identity, FactoryIdentityCodec.decode(blob))
        // A torn record (one byte off) or a blank one decodes to nothing; over-long fields are refused.
        assertNull(FactoryIdentityCodec.decode(blob.copyOf().also { it[20] = 'X'.code.toByte() }))
        assertNull(FactoryIdentityCodec.decode(ByteArray(128) { -1 }))
        try { FactoryIdentityCodec.encode(identity.copy(hwVersion = "PWBE-300")); fail() } catch (_: IllegalArgumentException) {}
    }

    @Test
    fun aScanListingNoTargetStopsBeforeAnyFlashing() {
        val bmp = FakeBmp(scan = "Target voltage: 0.0V\nSWD scan failed!\n")
        try { SwdFlasher(GdbRspClient(bmp)).connect { _, _, _, _ -> }; fail() } catch (e: SwdFlasher.FlashException) {
            assertTrue(e.message!!.startsWith("No SWD target detected"))
        }
        assertTrue("vAttach;1" !in bmp.commands)
    }
}
