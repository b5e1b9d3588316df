package com.tallevo.android.probe

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import com.tallevo.android.probe.adb.AdbConnection
import com.tallevo.android.probe.adb.AdbCrypto
import com.tallevo.android.probe.adb.AdbProtocol
import com.tallevo.android.probe.adb.Core5Installer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.lang.reflect.InvocationTargetException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPublicKeySpec
import java.util.Base64

/** Issue 16: ADB framing, AUTH crypto and a shell service over a USB link whose bytes a test target makes. */
@RunWith(RobolectricTestRunner::class)
class AdbBytesTest {

    private val epIn = UsbEndpoint(0x81, 2, 512, 0)
    private val epOut = UsbEndpoint(0x01, 2, 512, 0)

    private data class Msg(val cmd: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    /** A phone's adbd that does not know the host key yet: token, token again, key, then CNXN; a shell command gets [reply]. */
    private inner class Target(private val reply: (String) -> String = { "core5\n" }) : UsbDeviceConnection(null) {
        val token = ByteArray(20) { (it * 13 + 1).toByte() }
        val fromHost = mutableListOf<Msg>()
        private val rx = ByteArrayOutputStream()
        private var tx = ByteArray(0)

        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            if (endpoint === epOut) {
                rx.write(buffer, offset, length)
                while (true) {
                    val bytes = rx.toByteArray()
                    if (bytes.size < 24) break
                    val h = ByteBuffer.wrap(bytes, 0, 24).order(ByteOrder.LITTLE_ENDIAN)
                    val cmd = h.int; val a0 = h.int; val a1 = h.int; val len = h.int; val sum = h.int
                    assertEquals(cmd.inv(), h.int)
                    if (bytes.size < 24 + len) break
                    val payload = bytes.copyOfRange(24, 24 + len)
                    assertEquals(payload.sumOf { it.toInt() and 0xFF }, sum)
                    rx.reset(); rx.write(bytes, 24 + len, bytes.size - 24 - len)
                    fromHost += Msg(cmd, a0, a1, payload)
                    answer(fromHost.last())
                }
                return length
            }
            val n = minOf(length, tx.size)
            if (n == 0) return -1
            tx.copyInto(buffer, offset, 0, n); tx = tx.copyOfRange(n, tx.size)
            return n
        }

        private fun send(cmd: Int, a0: Int, a1: Int, payload: ByteArray = ByteArray(0)) {
            tx += ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(cmd).putInt(a0).putInt(a1).putInt(payload.size)
                .putInt(payload.sumOf { it.toInt() and 0xFF }).putInt(cmd.inv()).put(payload).array()
        }

        private fun answer(m: Msg) = when (m.cmd) {
            AdbProtocol.CMD_CNXN, AdbProtocol.CMD_AUTH ->
                if (m.cmd == AdbProtocol.CMD_AUTH && m.arg0 == AdbProtocol.AUTH_RSAPUBLICKEY)
                    send(AdbProtocol.CMD_CNXN, AdbProtocol.VERSION, 4096, "device::ro.product.name=core5;\u0000".toByteArray())
                else send(AdbProtocol.CMD_AUTH, AdbProtocol.AUTH_TOKEN, 0, token)
            AdbProtocol.CMD_OPEN -> {
                send(AdbProtocol.CMD_OKAY, 9, m.arg0)
                send(AdbProtocol.CMD_WRTE, 9, m.arg0, reply(String(m.payload).removePrefix("shell:").trimEnd('\u0000')).toByteArray())
                send(AdbProtocol.CMD_CLSE, 9, m.arg0)
            }
            else -> Unit
        }
    }

    /** An ADB link to [target] over its USB interface, handshake done. */
    private fun connect(target: Target, crypto: AdbCrypto = AdbCrypto.loadOrCreate(Files.createTempDirectory("adb").toFile())): AdbConnection {
        val iface = UsbInterface(0, 0, "adb", 0xFF, 0x42, 1)
        val adb = AdbConnection::class.java.getDeclaredConstructor(UsbDeviceConnection::class.java, UsbInterface::class.java,
            UsbEndpoint::class.java, UsbEndpoint::class.java, AdbCrypto::class.java)
            .apply { isAccessible = true }.newInstance(target, iface, epIn, epOut, crypto)
        AdbConnection::class.java.getDeclaredMethod("handshake").apply { isAccessible = true }.invoke(adb)
        return adb
    }

    @Test
    fun handshakeSignsTheTokenOffersTheKeyAndRunsAShellService() {
        val keys = Files.createTempDirectory("adb").toFile()
        val crypto = AdbCrypto.loadOrCreate(keys)
        val target = Target()
        val adb = connect(target, crypto)
        assertEquals("device::ro.product.name=core5;", adb.deviceBanner)
        val (cnxn, signature, key) = target.fromHost
        assertEquals(AdbProtocol.CMD_CNXN, cnxn.cmd)
        assertEquals(AdbProtocol.AUTH_SIGNATURE, signature.arg0)
        assertEquals(AdbProtocol.AUTH_RSAPUBLICKEY, key.arg0)

        // The key as adbd reads it (android_pubkey struct) verifies the signature over the token.
        val struct = ByteBuffer.wrap(Base64.getDecoder().decode(String(key.payload).substringBefore(' '))).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(64, struct.int)
        val n0inv = struct.int.toLong() and 0xFFFFFFFFL
        fun words() = (0 until 64).fold(BigInteger.ZERO) { acc, i -> acc.or(BigInteger.valueOf(struct.int.toLong() and 0xFFFFFFFFL).shiftLeft(32 * i)) }
        val n = words()
        assertEquals(BigInteger.ONE.shiftLeft(4096).mod(n), words())
        val pub = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(n, BigInteger.valueOf(struct.int.toLong()))) as RSAPublicKey
        assertEquals(0xFFFFFFFFL, (n0inv * (n.toLong() and 0xFFFFFFFFL)) and 0xFFFFFFFFL)
        val sha1DigestInfo = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)
        assertTrue(Signature.getInstance("NONEwithRSA").run { initVerify(pub); update(sha1DigestInfo + target.token); verify(signature.payload) })
        // The same host key is found again on the next run.
        assertArrayEquals(crypto.adbPublicKeyPayload(), AdbCrypto.loadOrCreate(keys).adbPublicKeyPayload())

        assertEquals("core5\n", adb.shell("getprop ro.product.name"))
        val open = target.fromHost[3]
        assertEquals(AdbProtocol.CMD_OPEN, open.cmd)
        assertEquals("shell:getprop ro.product.name\u0000", String(open.payload))
        // The WRTE was acknowledged, and the close answered with the ids swapped.
        assertEquals(listOf(AdbProtocol.CMD_OKAY, AdbProtocol.CMD_CLSE), target.fromHost.drop(4).map { it.cmd })
        assertEquals(9, target.fromHost.last().arg1)

        // A desynchronised header (bad magic) is refused.
        val bad = AdbProtocol.encode(AdbProtocol.CMD_OKAY, 1, 2).also { it[20] = 0 }
        try { AdbProtocol.decodeHeader(bad); fail() } catch (e: AdbProtocol.AdbException) { assertTrue(e.message!!.contains("out of sync")) }
    }

    /** Another app is Device Owner (the kiosk app only an enabled admin): the installer still asks dpm and reports its refusal. */
    @Test
    fun anotherAppAsDeviceOwnerIsNotTakenForTheKioskApp() {
        val dump = "Current Device Policy Manager state:\n  Device Owner: \n    admin=ComponentInfo{com.mishka.kiosqueapp/com.mishka.kiosqueapp.AdminReceiver}\n" +
            "    package=com.mishka.kiosqueapp\n\n  Enabled Device Admins (User 0, provisioningState: 3):\n" +
            "    com.tallevo.android/.receiver.TallevoDeviceAdminReceiver:\n      uid=10123\n"
        val target = Target { cmd ->
            if (cmd == "dumpsys device_policy") dump
            else "java.lang.IllegalStateException: Trying to set the device owner, but device owner is already set.\n"
        }
        val progress = mutableListOf<String>()
        val failure = try {
            Core5Installer::class.java.getDeclaredMethod("setDeviceOwner", Core5Installer.ProgressListener::class.java)
                .apply { isAccessible = true }.invoke(Core5Installer(connect(target)), Core5Installer.ProgressListener { _, _, _, m -> progress += m })
            null
        } catch (e: InvocationTargetException) { e.targetException }
        assertFalse(progress.toString(), "Device Owner already set." in progress)
        assertTrue(target.fromHost.any { String(it.payload) == "shell:dpm set-device-owner ${Core5Installer.DEVICE_ADMIN}\u0000" })
        assertTrue(failure.toString(), failure is Core5Installer.InstallException && "Another Device Owner is already installed" in failure.message!!)
    }
}
