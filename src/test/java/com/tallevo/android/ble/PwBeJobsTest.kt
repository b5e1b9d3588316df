package com.tallevo.android.ble

import com.tallevo.android.runMainLooperUntil
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.tallevo.android.R
import com.tallevo.android.TallevoApplication
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.PwbeUpdateCommand
import com.tallevo.android.core.StandIn
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.bindSingletonsWithNoLeftoverWork
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.ui.EepromFlashActivity
import com.tallevo.android.ui.MainActivity
import com.tallevo.android.ui.PairingActivity
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.worker.PwBeHealthWatchdogWorker
import com.tallevo.stubs.pwbe.PwBePeer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

/** Issue 12: the PW-BE jobs from the program's own entry points, against the stand-in peer. */
@RunWith(RobolectricTestRunner::class)
class PwBeJobsTest {
  private val app get() = RuntimeEnvironment.getApplication() as TallevoApplication
  private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  private val scanner: BluetoothLeScanner get() = adapter.bluetoothLeScanner
  private val blePrefs get() = app.getSharedPreferences("tallevo_ble", Context.MODE_PRIVATE)

  /** Singletons outlive the test's application; the scan history is the process's, reset here. */
  @Before
  fun bindSingletonsToThisApplication() {
    bindSingletonsWithNoLeftoverWork(app)
    (BleManager::class.java.getDeclaredField("recentScanTimestamps").apply { isAccessible = true }.get(BleManager) as ArrayDeque<*>).clear()
    BleManager::class.java.getDeclaredField("scanQuotaRestored").apply { isAccessible = true }.setBoolean(BleManager, false)
    shadowOf(adapter).setEnabled(true)
    NfcManager.storeBoxIdentity(app, NfcManager.NfcTagData("T-0042", "356938035643809", "1.0.0", ""))
  }

  @After fun tearDown() = BleManager.disconnect()

  private fun device(address: String): BluetoothDevice = adapter.getRemoteLeDevice(address, BluetoothDevice.ADDRESS_TYPE_PUBLIC)

  private fun bondedPeer(peer: PwBePeer = PwBePeer(name = "T-0042", mode = "PROD"), address: String = "40:00:00:00:00:42") =
    peer.also { it.install(device(address)); shadowOf(adapter).setBondedDevices(setOf(device(address))) }

  /** Runs the main looper until [done] holds (the work itself runs on other threads). */
  private fun until(seconds: Long = 60, done: () -> Boolean) = runMainLooperUntil(seconds, "timed out", done)

  /** The radio's answer to the next PendingIntent scan, delivered the way the system fills it in. */
  private fun answerScan(fill: Intent): PendingIntent {
    var pi: PendingIntent? = null
    until { shadowOf(scanner).activeScans.firstOrNull()?.pendingIntent()?.also { pi = it } != null }
    pi!!.send(app, 0, fill)
    until { shadowOf(Looper.getMainLooper()).idle(); shadowOf(scanner).activeScans.isEmpty() }
    return pi!!
  }

  private fun textOf(view: TextView) = view.text.toString()

  /** Job 1: the quota guard delays the scan, the scan finds the board, the next link dials its cached address; a stray scan is stopped. */
  @Test
  fun scanUnderQuotaGuardThenCachedAddressAndStrayScanStopped() {
    val peer = PwBePeer(name = "T-0042", mode = "PROD").also { it.install(device("40:00:00:00:00:52")) }
    ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
    val old = SystemClock.elapsedRealtime() - 29_500
    blePrefs.edit().putString("scan_quota_history", List(4) { old + it }.joinToString(",")).commit()
    val t0 = System.currentTimeMillis()
    val link = GlobalScope.async(Dispatchers.IO) { BleManager.connectToPwBe("T-0042", app) }
    val pi = answerScan(Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
      arrayListOf(ScanResult(device("40:00:00:00:00:52"), null, -60, 0L))))
    assertTrue("the fifth scan in 30 s waits for a slot", System.currentTimeMillis() - t0 >= 700)
    runBlocking { link.await() }.getOrThrow()
    assertEquals(5, blePrefs.getString("scan_quota_history", "")!!.split(',').size)
    assertTrue(shadowOf(scanner).activeScans.isEmpty())
    assertEquals("40:00:00:00:00:52", blePrefs.getString("pwbe_mac_T-0042", null))

    BleManager.disconnect()
    runBlocking { BleManager.connectToPwBe("T-0042", app) }.getOrThrow()
    assertEquals("""{"ok":true}""", runBlocking { BleManager.sendCommand("""{"cmd":"clear_logs"}""") }.getOrThrow())
    assertEquals(5, blePrefs.getString("scan_quota_history", "")!!.split(',').size)
    assertEquals(1, peer.received.size)

    // A scan result with no session behind it (a scan left from an earlier process) stops that scan.
    scanner.startScan(null, null, pi)
    pi.send(app, 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf<ScanResult>()))
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shadowOf(scanner).activeScans.isEmpty())
  }

  /** Job 3: the pairing screen from the main screen links the PW-BE; two refused scans show the scan-blocked message. */
  @Test
  fun pairingScreenLinksTheBoardAndReportsABlockedScan() {
    val peer = bondedPeer()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.binding.btnBoxInit.performClick()
    val intent = shadowOf(main).nextStartedActivity
    assertEquals(PairingActivity::class.java.name, intent.component?.className)
    val screen = Robolectric.buildActivity(PairingActivity::class.java, intent).setup().get()
    screen.findViewById<View>(R.id.btnPairExisting).performClick()
    val title = screen.findViewById<TextView>(R.id.tvStepTitle)
    until { textOf(title) == "✅ Pairing successful" }
    assertEquals("1.4.2", NfcManager.getStoredPwBeFirmware(app))
    assertEquals("""{"cmd":"ping"}""", peer.received.last())

    BleManager.disconnect()
    shadowOf(adapter).setBondedDevices(emptySet())
    blePrefs.edit().remove("pwbe_mac_T-0042").commit()
    val again = Robolectric.buildActivity(PairingActivity::class.java, intent).setup().get()
    again.findViewById<View>(R.id.btnPairExisting).performClick()
    repeat(2) { answerScan(Intent().putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 6)) }
    until(60) { textOf(again.findViewById(R.id.tvStepTitle)) == "❌ Box Bluetooth is blocked" }
    assertEquals(View.VISIBLE, again.findViewById<View>(R.id.btnRebootBox).visibility)
  }

  /** Job 3: the EEPROM screen from the main screen detects a blank EEPROM, writes it (erase, write, check) and reads it back. */
  @Test
  fun eepromScreenWritesAndReadsThePeer() {
    val peer = bondedPeer()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.binding.btnEepromFlasher.performClick()
    val intent = shadowOf(main).nextStartedActivity
    assertEquals(EepromFlashActivity::class.java.name, intent.component?.className)
    val screen = Robolectric.buildActivity(EepromFlashActivity::class.java, intent).setup().get()
    val status = screen.findViewById<TextView>(R.id.tvStatus)
    screen.findViewById<View>(R.id.btnDetect).performClick()
    until { textOf(status).startsWith("EEPROM detected - blank") }
    screen.findViewById<EditText>(R.id.etLabel).setText("42")
    screen.findViewById<View>(R.id.btnWrite).performClick()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    until { textOf(status) == "EEPROM written and verified" }
    assertEquals("000042", peer.eeprom.getString("label"))
    screen.findViewById<EditText>(R.id.etLabel).setText("")
    screen.findViewById<View>(R.id.btnRead).performClick()
    until { textOf(status) == "EEPROM read successfully" }
    assertEquals("000042", textOf(screen.findViewById<EditText>(R.id.etLabel)))
  }

  private fun runWatchdog(): ListenableWorker.Result {
    val executor = Executors.newSingleThreadExecutor()
    val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
      executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
      { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() })
    return runBlocking { PwBeHealthWatchdogWorker(app, params).doWork() }
  }

  /** Job 4: the watchdog reads the board's logs; a board found factory-reset is provisioned back under the box's identity. */
  @Test
  fun healthWatchdogChecksTheBoardAndRecoversAFactoryResetOne() {
    val peer = bondedPeer()
    assertEquals(ListenableWorker.Result.success(), runWatchdog())
    assertEquals("""{"cmd":"get_logs"}""", peer.received.last())

    // The board lost its identity: it advertises as T-0000 in FACTORY mode, the box's scans find no T-0042.
    runBlocking { BleManager.connectToPwBe("T-0042", app) }.getOrThrow()
    runBlocking { BleManager.sendCommand("""{"cmd":"reset_com"}""") }.getOrThrow()
    BleManager.disconnect()
    blePrefs.edit().remove("pwbe_mac_T-0042").commit()
    val run = GlobalScope.async(Dispatchers.IO) { runWatchdog() }
    repeat(5) {
      answerScan(Intent().putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 2))
      ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
    }
    assertEquals(ListenableWorker.Result.success(), runBlocking { run.await() })
    assertEquals("T-0042", peer.name)
    assertEquals("PROD", peer.mode)
    assertTrue(peer.received.any { it.contains("refresh_com") && it.contains("356938035643809") })
  }

  /** Job 4: `log stat` at the end of a day: PwBeCollector reads the board's statistics, then the nightly diagnostics read its logs, drain and clear them. */
  @Test
  fun logStatCollectsFromTheBoardAndTheDayCloseDrainsItsLogs() {
    val peer = bondedPeer(PwBePeer(name = "T-0042", mode = "PROD", fw = "1.4.3"))
    File(app.filesDir, "bx5_daily_state.json").writeText(JSONObject().put("hourly", JSONArray()).put("agg", JSONObject())
      .put("periodStart", LocalDateTime.now().minusDays(1).withNano(0).toString()).toString())
    Bx5DailyAggregator.init(app)
    val done = LinkedBlockingQueue<Command.Result>()
    CommandManager.getInstance(app).submit("log stat", CommandMetadata(CommandSource.CRON)) { done.add(it) }
    until(120) { done.isNotEmpty() }
    assertEquals(Command.Result.SUCCESS, done.single())
    assertEquals("1.4.3", NfcManager.getStoredPwBeFirmware(app))
    assertEquals(listOf("send_stats", "get_logs", "dump_logs", "clear_logs"), peer.received.map { JSONObject(it).getString("cmd") })
    assertTrue(MasterLogger.pendingLogFiles(app).any { "pwbe_flash_log_header" in it.readText() })
  }

  /** An MCUboot image whose header carries [minor] and [revision] under major 1. */
  private fun mcubootImage(minor: Byte, revision: Short) = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN)
    .putInt(0x96f3b83d.toInt()).putInt(0).putShort(32).putShort(0).putInt(2016).putInt(0)
    .put(1).put(minor).putShort(revision).array().also { for (i in 32 until it.size) it[i] = (i * 13).toByte() }

  /** Publishes [image] as PW-BE [version] on the update server, runs `update pwbe [version]` and gives its result. */
  private fun updatePwbe(version: String, image: ByteArray): Command.Result = StandIn().use { server ->
    val dir = File(server.folder, "update/pw5-be/$version").apply { mkdirs() }
    File(dir, "pwbe.bin").writeBytes(image)
    File(dir, "manifest.json").writeText("""{"version":"$version","url":"pwbe.bin"}""")
    ConfManager.getInstance(app).set("update_host", server.host)
    val results = LinkedBlockingQueue<Pair<Command, Command.Result>>()
    val manager = CommandManager.getInstance(app)
    manager.addListener(object : CommandManager.CommandListener {
      override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
        results.add(command to result)
      }
    })
    manager.submit("update pwbe $version", CommandMetadata(CommandSource.APP))
    until(150) { results.any { it.first is PwbeUpdateCommand } }
    results.first { it.first is PwbeUpdateCommand }.second
  }

  /** Job 5: `update pwbe 1.5.0`: signed manifest and image from the server, MCUmgr upload, reboot into the image, confirmed. */
  @Test
  fun updatePwbeUploadsTheImageAndConfirmsTheNewVersion() {
    val peer = bondedPeer()
    val image = mcubootImage(5, 0)
    assertEquals(Command.Result.SUCCESS, updatePwbe("1.5.0", image))
    assertArrayEquals(image, peer.image)
    assertEquals("1.5.0", peer.fw)
    assertEquals("1.5.0", NfcManager.getStoredPwBeFirmware(app))
  }

  /** Job 5: `update pwbe 1.5.10` whose board then runs 1.5.1: a version that only starts like the target is not confirmed. */
  @Test
  fun updatePwbeDoesNotConfirmAVersionThatOnlySharesAPrefixWithTheTarget() {
    val peer = bondedPeer()
    assertEquals(Command.Result.FAILURE, updatePwbe("1.5.10", mcubootImage(5, 1)))
    assertEquals("1.5.1", peer.fw)
    assertNotEquals("1.5.1", NfcManager.getStoredPwBeFirmware(app))
  }
}
