package com.tallevo.android.ble

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.stubs.pwbe.PwBePeer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PwBeLinkTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

  @After fun tearDown() = BleManager.disconnect()

  private fun bondedPeer(peer: PwBePeer, address: String): BluetoothDevice {
    val device = adapter.getRemoteDevice(address)
    peer.install(device)
    shadowOf(adapter).setBondedDevices(setOf(device))
    shadowOf(adapter).setEnabled(true)
    return device
  }

  /** Job 1: connect to the bonded PW-BE, then a command longer than one write and a reply longer than one notification. */
  @Test
  fun connectsAndExchangesChunkedCommands() {
    val peer = PwBePeer(name = "T-0042", mode = "PROD")
    bondedPeer(peer, "C4:00:00:00:00:42")
    val label = "L".repeat(400)
    runBlocking {
      BleManager.connectToPwBe("T-0042", context).getOrThrow()
      assertTrue(BleManager.isConnected())
      val write = BleManager.sendCommand(JSONObject().put("cmd", "write_eeprom").put("type", "PW-BX").put("label", label).toString())
      assertEquals(true, JSONObject(write.getOrThrow()).getBoolean("ok"))
      val read = JSONObject(BleManager.sendCommand("""{"cmd":"read_eeprom"}""").getOrThrow())
      assertEquals(label, read.getString("label"))
    }
    assertEquals(label, JSONObject(peer.received[0]).getString("label"))
  }

  /** Job 2: a factory board (T-0000) takes the box's identity and answers under its T-number in PROD mode. */
  @Test
  fun provisionsAFactoryBoardUnderTheBoxIdentity() {
    NfcManager.storeBoxIdentity(context, NfcManager.NfcTagData("T-0042", "356938035643809", "1.0.0", ""))
    val peer = PwBePeer()
    bondedPeer(peer, "C4:00:00:00:00:44")
    val result = runBlocking { BleProvisioningManager.provisionNewDevice(context) }.getOrThrow()
    assertEquals("T-0042", result.tNumber)
    assertEquals("PROD", peer.mode)
    assertEquals("T-0042", peer.name)
    assertEquals(peer.fw, NfcManager.getStoredPwBeFirmware(context))
  }

  /** Job 5: a firmware image uploaded to the board over MCUmgr, marked for test, and the board reset. */
  @Test
  fun dfuUploadsTheImageOverMcuMgr() {
    val peer = PwBePeer(name = "T-0042", mode = "PROD")
    val device = bondedPeer(peer, "C4:00:00:00:00:45")
    val file = java.io.File(context.cacheDir, "pwbe_update.bin").apply { writeBytes(ByteArray(1000) { (it * 7).toByte() }) }
    val ok = runBlocking { com.tallevo.android.ota.PwbeDfuManager(context).upload(device, file) }
    assertTrue(ok)
    assertTrue(peer.image.contentEquals(file.readBytes()))
    assertTrue(peer.imageTested)
    assertEquals(1, peer.resets)
  }

  /** Job 2: the pairing request of the box's PW-BE is answered with the passkey derived from the IMEI; another device's, even under the first-connect name, is not. */
  @Test
  fun bondingReceiverAnswersWithTheDerivedPasskey() {
    val imei = "356938035643809"
    DeviceProvisioningManager.setDeviceId(context, imei)
    val device = bondedPeer(PwBePeer(name = "T-0043", mode = "PROD"), "C4:00:00:00:00:43")
    runBlocking { BleManager.connectToPwBe("T-0043", context).getOrThrow() }
    val stranger = adapter.getRemoteDevice("C4:00:00:00:00:99").also { shadowOf(it).setName("T-0000") }
    context.registerReceiver(BondingReceiver(), IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST), Context.RECEIVER_EXPORTED)
    for (requester in listOf(device, stranger)) {
      context.sendOrderedBroadcast(
        Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
          .putExtra(BluetoothDevice.EXTRA_DEVICE, requester)
          .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 1),
        null,
      )
      shadowOf(Looper.getMainLooper()).idle()
    }
    val expected = DeviceProvisioningManager.derivePasskey(imei).toString().padStart(6, '0')
    assertEquals(expected, String(shadowOf(device).pin, Charsets.US_ASCII))
    assertNull(shadowOf(stranger).pin)
  }

  /** Rule: every piece fits one write, and the assembler gives back the command, multi-byte characters included. */
  @Test
  fun chunkerOutputReassembles() {
    val json = JSONObject().put("cmd", "write_eeprom").put("label", "é€漢".repeat(120)).toString()
    val pieces = BleChunker.chunk(json)
    assertTrue(pieces.size > 1 && pieces.all { it.size <= BleChunker.MAX_WRITE_BYTES })
    val assembler = BleChunkAssembler()
    val out = pieces.map { assembler.addChunk(String(it, Charsets.UTF_8)) }
    assertEquals(json, out.last())
    assertTrue(out.dropLast(1).all { it == null })
  }
}
