package com.tallevo.android.probe

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.tallevo.android.util.MasterLogger
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException

/**
 * Transport USB série vers une Black Magic Probe (GDB-RSP).
 */
object BmpTransport {

    private const val TAG = "BmpTransport"
    private const val VID_BLACK_MAGIC = 0x1D50
    private const val PID_BLACK_MAGIC = 0x6018
    private const val BAUD_RATE       = 115_200
    // Délai max de la requête `monitor version` sur chaque port.
    private const val PROBE_TIMEOUT_MS = 3000

    /**
     * The table maps only this VID/PID to the CDC-ACM driver, so probeDevice returns null for any
     * other device.
     */
    private val prober: UsbSerialProber = UsbSerialProber(
        ProbeTable().apply {
            addProduct(VID_BLACK_MAGIC, PID_BLACK_MAGIC, CdcAcmSerialDriver::class.java)
        }
    )

    /** Liste les BMP visibles. UsbManager-only : ne demande pas la permission. */
    fun findProbes(context: Context): List<UsbDevice> {
        val mgr = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Filters on VID/PID only; devices without USB permission are still listed.
        return mgr.deviceList.values.filter {
            it.vendorId == VID_BLACK_MAGIC && it.productId == PID_BLACK_MAGIC
        }
    }

    fun hasPermission(context: Context, device: UsbDevice): Boolean {
        val mgr = context.getSystemService(Context.USB_SERVICE) as UsbManager
        return mgr.hasPermission(device)
    }

    /**
     * Ouvre la session GDB-RSP avec le BMP : essaie chaque port série
     * (baud 115200, handshake, `monitor version`) et garde le premier
     * qui répond comme un BMP.
     *
     * @throws ProbeNotFoundException si aucun port ne répond comme un BMP valide
     * @throws IOException si l'open echoue (permission refuse, IO error, ...)
     */
    fun open(context: Context, device: UsbDevice): Session {
        val mgr = context.getSystemService(Context.USB_SERVICE) as UsbManager
        if (!mgr.hasPermission(device)) {
            // ProbeNotFoundException is an IOException, so callers catching IOException also get
            // the permission and no-port cases here.
            throw ProbeNotFoundException("USB permission not granted for the probe.")
        }

        val driver = prober.probeDevice(device)
            ?: throw ProbeNotFoundException("Probe recognised on USB but it exposes no serial interface (unexpected probe firmware?).")
        val ports = driver.ports
        if (ports.isEmpty()) throw ProbeNotFoundException("The probe exposes no CDC-ACM port.")

        // Itère les ports ; on garde le premier qui passe la sonde `monitor version`.
        val errors = mutableListOf<String>()
        // Closing a port closes its connection, so each port gets its own. It passes to the
        // Session on success.
        for ((index, port) in ports.withIndex()) {
            val connection = mgr.openDevice(device)
                ?: throw ProbeNotFoundException("Cannot open the probe (already in use?).")
            try {
                port.open(connection)
                port.setParameters(BAUD_RATE, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                // Lève DTR + RTS ; un échec ici est ignoré.
                runCatching { port.dtr = true }
                runCatching { port.rts = true }

                val rsp = GdbRspClient(SerialProbeIo(port))
                rsp.handshake()
                val version = rsp.monitor("version", PROBE_TIMEOUT_MS)
                // The match is case-insensitive on any of three markers, so any reply merely
                // containing "bmp" is accepted.
                if (version.contains("Black Magic", ignoreCase = true) ||
                    version.contains("Black-Magic", ignoreCase = true) ||
                    version.contains("BMP",         ignoreCase = true)) {
                    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                        "gdb_port_found", mapOf("port" to index, "version" to version.trim()))
                    return Session(device, rsp, port, connection)
                } else {
                    errors.add("port $index: unexpected response")
                    port.close()
                }
            } catch (e: Exception) {
                errors.add("port $index: ${e.message ?: e.javaClass.simpleName}")
                // The port is closed before the next one is tried; a close error here is ignored
                // so the loop continues.
                runCatching { port.close() }
                connection.close()
            }
        }
        // Each failed port adds one line, e.g. "port 0: unexpected response", so the message shows
        // why every port was rejected.
        throw ProbeNotFoundException("No GDB port found on the probe.\n" + errors.joinToString("\n"))
    }

    class ProbeNotFoundException(message: String) : IOException(message)

    /** Adaptateur UsbSerialPort -> ProbeIo. */
    private class SerialProbeIo(private val port: UsbSerialPort) : ProbeIo {
        override fun write(data: ByteArray, timeoutMs: Int) { port.write(data, timeoutMs) }
        /**
         * Returns the byte count read before the timeout.
         */
        override fun read(dest: ByteArray, timeoutMs: Int): Int = port.read(dest, timeoutMs)
        override fun close() { port.close() }
    }

    /** Session ouverte avec le BMP : `close()` libère connection + port. */
    class Session(
        val device: UsbDevice,
        val client: GdbRspClient,
        private val port: UsbSerialPort,
        private val connection: UsbDeviceConnection
    ) : AutoCloseable {
        /**
         * Port closes before the connection, and each failure is ignored so the other close still
         * runs.
         */
        override fun close() {
            runCatching { port.close() }
            runCatching { connection.close() }
        }
    }
}
