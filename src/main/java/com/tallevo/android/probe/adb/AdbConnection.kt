package com.tallevo.android.probe.adb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.io.Closeable

/**
 * One authenticated ADB-over-USB session to a target.
 *
 * Deliberately minimal — this speaks enough ADB to run one-shot services and
 * move bytes, nothing else.
 */
class AdbConnection private constructor(
    private val connection: UsbDeviceConnection,
    private val usbInterface: UsbInterface,
    private val endpointIn: UsbEndpoint,
    private val endpointOut: UsbEndpoint,
    private val crypto: AdbCrypto,
) : Closeable {

    /** Largest single chunk we will send; the peer reports its own cap in CNXN. */
    private var peerMaxData: Int = 4096
    /**
     * Starts at 1 and grows with each execute call, so every stream gets its own local id.
     */
    private var nextLocalId: Int = 1

    /** The device banner returned in CNXN. */
    var deviceBanner: String = ""
        private set

    /**
     * The authentication handshake. The target may take the first signature and
     * then ask again; our public key is then offered so the user can accept it on
     * the target, so the handshake allows a long, user-paced wait.
     */
    private fun handshake() {
        // Protocol version 0x01000000, max payload 256 KiB.
        send(AdbProtocol.CMD_CNXN, 0x01000000, 256 * 1024, AdbProtocol.connectBanner())

        val deadline = System.currentTimeMillis() + AUTH_TIMEOUT_MS
        var signaturesSent = 0
        var raisedPublicKey = false

        while (System.currentTimeMillis() < deadline) {
            // Before the key is offered, each reply must arrive within IO_TIMEOUT_MS. Afterwards a
            // single read may wait AUTH_TIMEOUT_MS, since only the user can produce the next
            // message.
            val window = if (raisedPublicKey) AUTH_TIMEOUT_MS else IO_TIMEOUT_MS
            val msg = try {
                receive(window)
            } catch (t: ReadTimeoutException) {
                // After we raise the public-key prompt, only the user can unblock us;
                // translate the eventual per-attempt timeout into the actionable message.
                if (raisedPublicKey) throw authNotGranted() else throw t
            }
            when (msg.command) {
                AdbProtocol.CMD_CLSE -> {
                    // Ignored: keep waiting rather than aborting.
                }
                AdbProtocol.CMD_CNXN -> {
                    deviceBanner = msg.payload.toString(Charsets.US_ASCII).trimEnd('\u0000')
                    // The peer's cap is clamped, and it sets the WRTE chunk size in execute: a
                    // claimed 1 MiB becomes 262144, and 512 becomes 1024.
                    peerMaxData = msg.arg1.coerceIn(1024, 256 * 1024)
                    return
                }
                AdbProtocol.CMD_AUTH -> {
                    when (msg.arg0) {
                        AdbProtocol.AUTH_TOKEN -> {
                            if (signaturesSent == 0) {
                                send(AdbProtocol.CMD_AUTH, AdbProtocol.AUTH_SIGNATURE, 0, crypto.signToken(msg.payload))
                                signaturesSent = 1
                            } else if (!raisedPublicKey) {
                                send(AdbProtocol.CMD_AUTH, AdbProtocol.AUTH_RSAPUBLICKEY, 0, crypto.adbPublicKeyPayload())
                                raisedPublicKey = true
                            }
                            // After the public key is sent, further tokens are no-ops:
                            // just wait for the user's "Always allow" then CNXN.
                        }
                        else -> throw AdbProtocol.AdbException("Unexpected AUTH (type ${msg.arg0}).")
                    }
                }
                AdbProtocol.CMD_OPEN,
                AdbProtocol.CMD_OKAY,
                AdbProtocol.CMD_WRTE -> {
                    // Close any stream the target touches during authentication
                    // and keep waiting for the user instead of dying.
                    send(AdbProtocol.CMD_CLSE, msg.arg1, msg.arg0)
                }
                else -> throw AdbProtocol.AdbException("Unexpected message during connection: ${msg.commandName}")
            }
        }
        // Reached only when AUTH_TIMEOUT_MS passes after the first CNXN without a CNXN coming
        // back.
        throw authNotGranted()
    }

    private fun authNotGranted(): AdbProtocol.AdbException =
        AdbProtocol.AdbException(
            "ADB authorisation not granted by the target.\n" +
            "Accept \"Allow USB debugging?\" ON THE TARGET's screen (tick \"Always allow\").\n" +
            "If no dialog appears there, the target is a locked kiosk (Device Owner in Lock\n" +
            "Task) that hides it: open Admin access on the target to leave the kiosk, then retry.",
        )

    /**
     * Run a one-shot service ("shell:...", "reboot:" ...), optionally streaming
     * [input] to it, and collect its decoded output until the peer closes the stream.
     *
     * The stream is flow-controlled: every WRTE from the peer is acknowledged with
     * OKAY so it keeps sending, and only one chunk of [input] is in flight until
     * the peer's OKAY arrives.
     */
    fun execute(
        service: String,
        input: ByteArray? = null,
        timeoutMs: Int = 60_000,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): String {
        val localId = nextLocalId++
        send(AdbProtocol.CMD_OPEN, localId, 0, service.toByteArray(Charsets.US_ASCII) + 0)
        val deadline = System.currentTimeMillis() + timeoutMs
        val out = ByteArrayOutputStream()
        val total = input?.size?.toLong() ?: 0L
        var sent = 0L
        var remoteId = 0
        var closed = false
        try {
            var writePending = false
            while (true) {
                if (System.currentTimeMillis() >= deadline) {
                    throw AdbProtocol.AdbException("Timed out on \"$service\".")
                }
                // The remaining time is recomputed on each pass, so timeoutMs bounds the whole
                // exchange rather than each message. Coercing to at least 1 keeps a just-expired
                // deadline from handing zero to the read.
                val m = receive((deadline - System.currentTimeMillis()).toInt().coerceAtLeast(1))
                // Traffic for any other local id gets a CLSE with the ids swapped. A CLSE is left
                // unanswered, so two closes never bounce back and forth.
                if (m.arg1 != localId) {
                    if (m.command != AdbProtocol.CMD_CLSE) send(AdbProtocol.CMD_CLSE, m.arg1, m.arg0)
                    continue
                }
                when (m.command) {
                    AdbProtocol.CMD_CLSE -> {
                        send(AdbProtocol.CMD_CLSE, localId, m.arg0)
                        closed = true
                        // Output is decoded only once the stream closes, so a UTF-8 character
                        // split across two WRTE payloads still decodes intact.
                        return out.toByteArray().toString(Charsets.UTF_8)
                    }
                    AdbProtocol.CMD_WRTE -> {
                        out.write(m.payload)
                        send(AdbProtocol.CMD_OKAY, localId, m.arg0) // ack so the peer keeps sending
                    }
                    AdbProtocol.CMD_OKAY -> {
                        // The first OKAY answers OPEN and carries the peer's stream id in arg0.
                        // Later ones acknowledge our WRTE and free the next chunk.
                        if (remoteId == 0) remoteId = m.arg0
                        writePending = false
                    }
                    else -> throw AdbProtocol.AdbException("Unexpected message on the stream: ${m.commandName}")
                }
                // This runs after every stream message. The first chunk goes out as soon as the
                // OPEN is accepted, and each later chunk only after the OKAY for the previous
                // WRTE. For 10,000 bytes with a 4096-byte cap, the chunks are 4096, 4096 and 1808.
                if (input != null && !writePending && remoteId != 0 && sent < total) {
                    val chunk = minOf(peerMaxData.toLong(), total - sent).toInt()
                    val from = sent.toInt()
                    send(AdbProtocol.CMD_WRTE, localId, remoteId, input.copyOfRange(from, from + chunk))
                    sent += chunk
                    onProgress?.invoke(sent, total)
                    writePending = true
                }
            }
        } catch (t: Throwable) {
            // Close our end if the peer never closed the stream.
            if (!closed && remoteId != 0) {
                runCatching { send(AdbProtocol.CMD_CLSE, localId, remoteId) }
            }
            throw t
        }
    }

    /** Convenience wrapper for `shell:<command>`. */
    fun shell(command: String, timeoutMs: Int = 60_000): String =
        execute("shell:$command", timeoutMs = timeoutMs)

    // --- framing -----------------------------------------------------------

    private fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
        val bytes = AdbProtocol.encode(command, arg0, arg1, payload)
        // Bound the write like the read so a dropped link fails instead of hanging.
        val deadline = System.currentTimeMillis() + IO_TIMEOUT_MS
        var sent = 0
        while (sent < bytes.size) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) {
                throw AdbProtocol.AdbException(
                    "USB write timed out — the link likely dropped (unstable OTG). " +
                        "Re-seat the OTG adapter/cable, keep both phones still, and retry.",
                )
            }
            val slice = minOf(remaining, WRITE_SLICE_MS.toLong()).toInt()
            val n = connection.bulkTransfer(endpointOut, bytes, sent, bytes.size - sent, slice)
            // A zero or negative result is a slice timeout or a transfer error. Either way the
            // loop retries until the overall deadline.
            if (n > 0) sent += n
        }
    }

    private fun receive(timeoutMs: Int): AdbProtocol.Message {
        // An ADB message header is 24 bytes.
        val header = AdbProtocol.decodeHeader(readExactly(24, timeoutMs))
        // Header and payload each get the full timeoutMs, so one message may take up to twice the
        // given time.
        val payload = if (header.payloadLength > 0) readExactly(header.payloadLength, timeoutMs) else ByteArray(0)
        return AdbProtocol.Message(header.command, header.arg0, header.arg1, payload)
    }

    /**
     * Read exactly [length] bytes, polling the endpoint in 1-second slices up to a
     * hard [timeoutMs] deadline, so a read can never hang indefinitely on a dead link.
     */
    private fun readExactly(length: Int, timeoutMs: Int): ByteArray {
        val buf = ByteArray(length)
        var got = 0
        val deadline = System.currentTimeMillis() + timeoutMs
        while (got < length) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) {
                throw ReadTimeoutException(length, got)
            }
            val slice = minOf(remaining, READ_SLICE_MS.toLong()).toInt()
            val n = connection.bulkTransfer(endpointIn, buf, got, length - got, slice)
            // Short or failed transfers are retried; only the deadline ends the loop, through
            // ReadTimeoutException.
            if (n > 0) got += n
        }
        return buf
    }

    /** A bounded read ran out of time — distinct so an authorisation wait timeout is
     *  translated into the "allow on the target" message rather than a raw timeout. */
    class ReadTimeoutException(expected: Int, got: Int) :
        AdbProtocol.AdbException("USB read timed out ($got/$expected bytes)")

    override fun close() {
        /**
         * Each step runs under runCatching, so a failing release still lets the connection close.
         */
        runCatching { connection.releaseInterface(usbInterface) }
        runCatching { connection.close() }
    }

    companion object {
        /** How long we wait for the user to accept the target's USB-debugging prompt. */
        const val AUTH_TIMEOUT_MS = 120_000
        private const val IO_TIMEOUT_MS = 10_000
        private const val READ_SLICE_MS = 1_000
        private const val WRITE_SLICE_MS = 1_000

        // ADB-over-USB advertises the Android Debug Bridge interface triple.
        private const val ADB_CLASS = 0xFF
        private const val ADB_SUBCLASS = 0x42
        private const val ADB_PROTOCOL = 0x01

        /** Enumerate every USB device that exposes an ADB interface. */
        fun findDevices(manager: UsbManager): List<UsbDevice> =
            manager.deviceList.values.filter { findAdbInterface(it) != null }

        private fun findAdbInterface(device: UsbDevice): UsbInterface? {
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                if (iface.interfaceClass == ADB_CLASS &&
                    iface.interfaceSubclass == ADB_SUBCLASS &&
                    iface.interfaceProtocol == ADB_PROTOCOL
                ) {
                    return iface
                }
            }
            return null
        }

        /**
         * Open, claim and authenticate against [device]. The caller must already
         * hold the USB permission grant for it.
         */
        fun open(manager: UsbManager, device: UsbDevice, crypto: AdbCrypto): AdbConnection {
            val iface = findAdbInterface(device)
                ?: throw AdbProtocol.AdbException(
                    "This phone exposes no ADB interface.\n" +
                        "Enable developer options, then USB debugging, on the target.",
                )
            var bulkIn: UsbEndpoint? = null
            var bulkOut: UsbEndpoint? = null
            for (i in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(i)
                if (ep.type == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // Each bulk endpoint overwrites the previous one of its direction, so with
                    // several, the last one listed is used.
                    if (ep.direction == android.hardware.usb.UsbConstants.USB_DIR_IN) bulkIn = ep else bulkOut = ep
                }
            }
            if (bulkIn == null || bulkOut == null) {
                throw AdbProtocol.AdbException("ADB interface with no bulk endpoint pair.")
            }
            // The device may have passed detection but be gone already (unstable OTG).
            // Surface a clear message instead of a raw platform failure.
            val connection = manager.openDevice(device)
                ?: throw AdbProtocol.AdbException(
                    "Cannot open the USB device — it likely disconnected between detection " +
                        "and open (unstable OTG link). Re-seat the adapter/cable and retry.",
                )
            // Passing true forces the claim, detaching a kernel driver from the interface if
            // needed. On failure the connection is closed before throwing, so it is not leaked.
            if (!connection.claimInterface(iface, true)) {
                connection.close()
                throw AdbProtocol.AdbException("ADB interface already in use by another process.")
            }
            val adb = AdbConnection(connection, iface, bulkIn, bulkOut, crypto)
            // Any handshake failure must not leak the claimed USB interface/connection:
            // `adb` is only returned on success, so release it here before rethrowing.
            try {
                adb.handshake()
            } catch (e: Exception) {
                adb.close()
                throw e
            }
            return adb
        }
    }
}
