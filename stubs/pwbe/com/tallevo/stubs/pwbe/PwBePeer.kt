/*
 * Stand-in for the PW-BE power board (a BLE peripheral), for runs under Robolectric: it hooks
 * into Robolectric's Bluetooth shadows (the host's stand-in for the radio), offers the PW-BE GATT
 * service (CMD write-without-response, RSP notify), reassembles `[N/M]` command writes, answers
 * the JSON commands the app sends from its own state, and notifies replies in `[N/M]` chunks.
 * It also offers the MCUmgr SMP service and takes a firmware image (upload, test, reset); after a
 * reset with an image marked for test it runs that image, reporting the version of its MCUboot header.
 */
package com.tallevo.stubs.pwbe

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest
import java.util.UUID

class PwBePeer(
    var name: String = "T-0000",
    var mode: String = "FACTORY",
    var fw: String = "1.4.2",
    val hw: String = "B2",
    val sn: String = "PWBE-000123",
) {
    companion object {
        val SERVICE: UUID = UUID.fromString("d1bc0001-cafe-1000-8000-00805f9b0001")
        val CMD: UUID = UUID.fromString("d1bc0002-cafe-1000-8000-00805f9b0001")
        val RSP: UUID = UUID.fromString("d1bc0003-cafe-1000-8000-00805f9b0001")
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val MAX_NOTIFY = 244
        val SMP_SERVICE: UUID = UUID.fromString("8d53dc1d-1db7-4cd3-868b-8a527460aa84")
        val SMP_CHAR: UUID = UUID.fromString("da2e7828-fbce-4e01-ae9e-261174997c48")
    }

    /** The image taken over SMP, whether it was marked for test, and how many resets were asked. */
    var image = ByteArray(0)
        private set
    var imageTested = false
        private set
    var resets = 0
        private set

    val received = mutableListOf<String>()
    val eeprom = JSONObject()
    private val logs = mutableListOf("boot", "adv start")
    private val parts = sortedMapOf<Int, String>()
    private val bootMs = System.currentTimeMillis()
    private var device: BluetoothDevice? = null

    /** Answers every GATT connection the app opens to [device]. */
    fun install(device: BluetoothDevice) {
        this.device = device
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> attach(gatt) }
    }

    private fun attach(gatt: BluetoothGatt) {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val cmd = BluetoothGattCharacteristic(CMD, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val rsp = BluetoothGattCharacteristic(RSP, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ)
        rsp.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(cmd)
        service.addCharacteristic(rsp)
        val smpService = BluetoothGattService(SMP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val smp = BluetoothGattCharacteristic(SMP_CHAR,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        smp.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
        smpService.addCharacteristic(smp)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.addDiscoverableService(smpService)
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, c, status)
                if (c.uuid == CMD) onWrite(String(c.value, Charsets.UTF_8))?.let { reply ->
                    chunks(reply).forEach { app.onCharacteristicChanged(g, rsp, it.toByteArray(Charsets.UTF_8)) }
                }
                if (c.uuid == SMP_CHAR) app.onCharacteristicChanged(g, smp, onSmp(c.value))
            }
        })
        shadow.notifyConnection(gatt.device.address)
    }

    /** A command write; the whole command once its last `[N/M]` part has come. */
    private fun onWrite(data: String): String? {
        val m = Regex("^\\[(\\d+)/(\\d+)\\](.*)", RegexOption.DOT_MATCHES_ALL).find(data)
            ?: return answer(data)
        val (i, n, body) = m.destructured
        parts[i.toInt()] = body
        if (parts.size < n.toInt()) return null
        val whole = parts.values.joinToString("")
        parts.clear()
        return answer(whole)
    }

    private fun chunks(reply: String): List<String> {
        if (reply.toByteArray().size <= MAX_NOTIFY) return listOf(reply)
        val pieces = reply.chunked(MAX_NOTIFY - 12)
        return pieces.mapIndexed { i, p -> "[${i + 1}/${pieces.size}]$p" }
    }

    private fun answer(json: String): String {
        received += json
        val req = JSONObject(json)
        val out = JSONObject()
        when (req.optString("cmd")) {
            "ping" -> out.put("mode", mode).put("fw", fw).put("hw", hw).put("sn", sn)
            "refresh_com" -> {
                rename(req.getString("t_number"))
                mode = "PROD"
                out.put("ok", true).put("passkey", passkeyOf(req.getString("device_id")))
            }
            "reset_com" -> { rename("T-0000"); mode = "FACTORY"; out.put("ok", true) }
            "send_stats", "send_live" -> out.put("v", 1).put("id", name).put("fw", fw).put("hw", hw).put("sn", sn)
                .put("ts", System.currentTimeMillis() / 1000).put("n", 1).put("period_s", 60)
                .put("volt", JSONObject().put("v_bat", 12.9))
            "get_logs" -> out.put("state", "connected").put("adv_retry", 0).put("adv_fail", 0)
                .put("n_disc", 0).put("uptime_s", (System.currentTimeMillis() - bootMs) / 1000)
            "dump_logs" -> { // the log partition as text, in base64 pages of 64 bytes from the cursor
                val all = logs.joinToString("\n").toByteArray()
                val cur = req.optInt("cur").coerceIn(0, all.size)
                val page = all.copyOfRange(cur, minOf(cur + 64, all.size))
                out.put("ok", true).put("fmt", "text").put("used", all.size).put("cap", 4096)
                    .put("b64", java.util.Base64.getEncoder().encodeToString(page))
                    .put("next", cur + page.size).put("end", if (cur + page.size >= all.size) 1 else 0)
            }
            "clear_logs" -> { logs.clear(); out.put("ok", true) }
            "read_eeprom" -> if (eeprom.length() == 0) out.put("empty", true) else eeprom.keys().forEach { out.put(it, eeprom.get(it)) }
            "write_eeprom" -> {
                req.keys().forEach { if (it != "cmd") eeprom.put(it, req.get(it)) }
                out.put("ok", true)
            }
            else -> out.put("ok", false).put("error", "unknown_cmd")
        }
        return out.toString()
    }

    /** One SMP request frame (8-byte header + CBOR map) → its response frame. */
    private fun onSmp(frame: ByteArray): ByteArray {
        val group = ((frame[4].toInt() and 0xff) shl 8) or (frame[5].toInt() and 0xff)
        val id = frame[7].toInt()
        val req = readCbor(frame, intArrayOf(8)) as Map<*, *>
        val rsp = linkedMapOf<String, Long>("rc" to 0)
        when {
            group == 1 && id == 1 -> {
                val off = (req["off"] as Long).toInt()
                if (off == 0) image = ByteArray((req["len"] as Long).toInt())
                val data = req["data"] as ByteArray
                data.copyInto(image, off)
                rsp["off"] = (off + data.size).toLong()
            }
            group == 1 && id == 0 -> imageTested = req["confirm"] == false
            group == 0 && id == 5 -> { resets++; if (imageTested) boot() }
            else -> rsp["rc"] = 8 // MGMT_ERR_ENOTSUP
        }
        val body = java.io.ByteArrayOutputStream()
        body.write(0xA0 or rsp.size)
        rsp.forEach { (k, v) ->
            body.write(0x60 or k.length); body.write(k.toByteArray())
            body.write(0x1A); for (sh in intArrayOf(24, 16, 8, 0)) body.write((v shr sh).toInt() and 0xff)
        }
        val b = body.toByteArray()
        val head = byteArrayOf((frame[0] + 1).toByte(), 0, (b.size shr 8).toByte(), b.size.toByte(), frame[4], frame[5], frame[6], frame[7])
        return head + b
    }

    /** The CBOR SMP requests use: maps, text and byte strings, unsigned ints, booleans. */
    private fun readCbor(d: ByteArray, p: IntArray): Any? {
        val ib = d[p[0]++].toInt() and 0xff
        val info = ib and 0x1f
        var n = info.toLong()
        if (info in 24..27) { n = 0; repeat(1 shl (info - 24)) { n = (n shl 8) or (d[p[0]++].toLong() and 0xff) } }
        return when (ib shr 5) {
            0 -> n
            2, 3 -> d.copyOfRange(p[0], p[0] + n.toInt()).also { p[0] += n.toInt() }.let { if (ib shr 5 == 3) String(it) else it }
            5 -> (0 until n).associate { readCbor(d, p) to readCbor(d, p) }
            else -> if (info == 21) true else if (info == 20) false else null
        }
    }

    /** Boots the tested image: its MCUboot header (magic 0x96f3b83d) carries major, minor, revision at 20. */
    private fun boot() {
        val h = java.nio.ByteBuffer.wrap(image).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        if (image.size >= 24 && h.getInt(0) == 0x96f3b83d.toInt()) fw = "${image[20]}.${image[21]}.${h.getShort(22)}"
    }

    /** The board advertises under its new name from the next connection on. */
    private fun rename(newName: String) {
        name = newName
        device?.let { shadowOf(it).setName(newName) }
    }

    /** The board's passkey for a device id: SHA-256 of the id, first 4 bytes, mod 10^6. */
    private fun passkeyOf(deviceId: String): Int {
        val d = MessageDigest.getInstance("SHA-256").digest(deviceId.trim().toByteArray(Charsets.US_ASCII))
        var n = 0L
        for (k in 0 until 4) n = (n shl 8) or (d[k].toLong() and 0xff)
        return (n % 1_000_000L).toInt()
    }
}
