package com.tallevo.android.util

import com.tallevo.android.bindCommandAndConfSingletons
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Looper
import com.tallevo.android.TallevoApplication
import com.tallevo.android.ble.BleManager
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.core.StandIn
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.receiver.BootReceiver
import com.tallevo.android.receiver.OtaReceiver
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import com.tallevo.stubs.pwbe.PwBePeer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Issue 15: `update os …`, `update all`, `update dev`, the install prompt, the confirmation and the version report. */
@RunWith(RobolectricTestRunner::class)
class UpdateCommandsTest {

  private val app get() = RuntimeEnvironment.getApplication() as TallevoApplication
  private val ota get() = app.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
  private val bytes = ByteArray(300_000) { (it * 31 + it / 7).toByte() }

  @Before
  fun bindSingletonsToThisApplication() {
    bindCommandAndConfSingletons()
  }

  private fun pointAt(server: StandIn) = listOf("update_host", "log_host", "api_host").forEach { ConfManager.getInstance(app).set(it, server.host) }

  private fun publish(server: StandIn, product: String, manifest: String, file: String, content: ByteArray) {
    val dir = File(server.folder, "update/$product").apply { mkdirs() }
    File(dir, file).apply { parentFile!!.mkdirs() }.writeBytes(content)
    File(dir, manifest.substringBefore('|')).apply { parentFile!!.mkdirs() }.writeText(manifest.substringAfter('|'))
  }

  /** Gives [raw] to the running program and waits for the result of the command it runs. */
  private fun run(raw: String): Command.Result {
    val results = LinkedBlockingQueue<Pair<Command, Command.Result>>()
    CommandManager.getInstance(app).addListener(object : CommandManager.CommandListener {
      override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) { results.add(command to result) }
    })
    CommandManager.getInstance(app).submit(raw, CommandMetadata(CommandSource.APP))
    return generateSequence { results.poll(120, TimeUnit.SECONDS)!! }.first { "Update" in it.first.javaClass.simpleName }.second
  }

  /** Stat reports the stand-in took, as the app's log counts them. */
  private fun stats() = MasterLogger.liveLogFile(app).readLines().count { "send_stat_complete" in it }

  @Test
  fun updateOsChecksResumesTheDownloadVerifiesAndSubmitsReportingEachStageThenReconcilesAtBoot() {
    StandIn().use { server ->
      pointAt(server)
      publish(server, OsUpdateManager.productId(), """latest.json|{"version":"OS_2.0","url":"package.zip"}""", "package.zip", bytes)
      ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100_000, 100_000, 100_000)
      shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, TallevoDeviceAdminReceiver::class.java))

      assertEquals(Command.Result.SUCCESS, run("update os check"))
      assertEquals("OS_2.0", OsUpdateManager.lastCheck(app)!!.available)
      assertEquals(1, stats())

      // A download cut short by a restart left half the package and its target behind: it resumes (same file).
      val staged = OsUpdateManager.packageFile(app).apply { parentFile!!.mkdirs(); writeBytes(bytes.copyOf(bytes.size / 2)) }
      app.getSharedPreferences("os_update_state", Context.MODE_PRIVATE).edit().putString("target_version", "OS_2.0").commit()
      val inode = Files.getAttribute(staged.toPath(), "unix:ino")
      assertEquals(Command.Result.SUCCESS, run("update os force"))
      assertEquals(inode, Files.getAttribute(staged.toPath(), "unix:ino"))
      assertTrue(staged.readBytes().contentEquals(bytes))
      val state = OsUpdateManager.state(app)
      assertEquals("OS_2.0", state.targetVersion)
      // Verified and handed to installSystemUpdate as device owner, the staged state reported first.
      assertEquals(OsUpdateManager.Status.SUBMITTED, state.status)
      assertEquals(2, stats())

      // The box comes back on the new build: the boot closes the update.
      val display = Build.DISPLAY
      ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", "OS_2.0")
      try { BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED)) } finally { ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", display) }
      assertEquals(OsUpdateManager.Status.NONE, OsUpdateManager.state(app).status)
      assertFalse(staged.exists())
    }
  }

  @Test
  fun updateOsToATamperedVersionIsRefusedAndClearDropsIt() {
    StandIn().use { server ->
      pointAt(server)
      ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100_000, 100_000, 100_000)
      val product = OsUpdateManager.productId()
      publish(server, product, """OS_3.0/manifest.json|{"version":"OS_3.0","url":"package.zip"}""", "OS_3.0/package.zip", bytes)
      // The signed manifest, then the file altered on the server.
      val signed = java.net.URL("http://${server.host}/$product/OS_3.0/manifest.json").readText()
      publish(server, product, "OS_3.0/manifest.json|" + signed.replace("/package.zip\"", "/package.zip?v=2\""), "OS_3.0/package.zip", bytes.copyOf().also { it[9] = 1 })
      assertEquals(Command.Result.FAILURE, run("update os OS_3.0 force"))
      assertEquals("verification_failed", OsUpdateManager.state(app).lastError)
      assertFalse(OsUpdateManager.packageFile(app).exists())
      assertEquals(1, stats())
      assertEquals(Command.Result.SUCCESS, run("update os clear"))
      assertEquals(OsUpdateManager.Status.NONE, OsUpdateManager.state(app).status)
      assertNull(OsUpdateManager.state(app).targetVersion)
    }
  }

  @Test
  fun updateAllStopsWhenThePwBeUpdateFailsAndUpdateDevInstallsTheDevBuild() {
    StandIn().use { server ->
      pointAt(server)
      publish(server, "tallevo-core5", """latest.json|{"version":"9.9.9","versionCode":100000,"url":"app.apk"}""", "app.apk", bytes)
      publish(server, "tallevo-core5", """dev.json|{"version":"10.0.0-dev","url":"dev.apk"}""", "dev.apk", bytes)
      // No PW-BE known to this box: the PW-BE step fails, and the core is not touched.
      assertEquals(Command.Result.DEVICE_ERROR, run("update all force"))
      assertFalse(File(app.cacheDir, "update.apk").exists())
      assertFalse(RollbackManager.isArmed(app))

      assertEquals(Command.Result.SUCCESS, run("update dev"))
      assertEquals("10.0.0-dev", ota.getString("pending_version", null))
      assertTrue(RollbackManager.isArmed(app))
      assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }
  }

  @Test
  fun updateAllUpdatesThePwBeThenTheCore() {
    StandIn().use { server ->
      pointAt(server)
      NfcManager.storeBoxIdentity(app, NfcManager.NfcTagData("T-0042", "356938035643809", "1.0.0", ""))
      val adapter = app.getSystemService(BluetoothManager::class.java).adapter
      val device = adapter.getRemoteDevice("C4:00:00:00:00:46")
      val peer = PwBePeer(name = "T-0042", mode = "PROD").apply { install(device) }
      shadowOf(adapter).setBondedDevices(setOf(device))
      shadowOf(adapter).setEnabled(true)
      val firmware = ByteArray(1000) { (it * 7).toByte() }
      publish(server, "pw5-be", """latest.json|{"version":"${peer.fw}","url":"fw.bin"}""", "fw.bin", firmware)
      publish(server, "tallevo-core5", """latest.json|{"version":"9.9.9","versionCode":100000,"url":"app.apk"}""", "app.apk", bytes)
      try {
        assertEquals(Command.Result.SUCCESS, run("update all"))
      } finally { BleManager.disconnect() }
      assertTrue(peer.image.contentEquals(firmware) && peer.imageTested)
      assertEquals("9.9.9", ota.getString("pending_version", null))
      assertTrue(RollbackManager.isArmed(app))
    }
  }

  @Test
  fun anInstallNeedingTheUserShowsItsPrompt() {
    val prompt = Intent("android.content.pm.action.CONFIRM_INSTALL")
    app.sendBroadcast(Intent(app, OtaReceiver::class.java)
      .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, prompt))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(prompt.action, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun anArmedUpdateIsConfirmedAfter90sThenReportsItsVersionAndSendsAStat() {
    StandIn().use { server ->
      pointAt(server)
      val apk = File(app.cacheDir, "update.apk").apply { writeBytes(bytes) }
      assertTrue(UpdateManager(app).installApkSilently(apk, "9.9.9"))
      app.onCreate()
      val report = File(server.folder, "received/Remote_rmFirmware_ReportVersion")
      val deadline = System.currentTimeMillis() + 110_000
      // Other tests' background stats may land in the same log: the post-update one is told by its own line.
      fun postUpdateStat() = MasterLogger.liveLogFile(app).readLines().any { "post_update_stat_done" in it && "result=SUCCESS" in it }
      while ((RollbackManager.isArmed(app) || !postUpdateStat()) && System.currentTimeMillis() < deadline) Thread.sleep(1000)
      assertFalse(RollbackManager.isArmed(app))
      assertTrue(MasterLogger.liveLogFile(app).readText().contains("update_confirmed"))
      assertTrue(postUpdateStat())
      // The running version (the host kept the old APK) is reported, and the pending one is done with
      // (a confirmation another test's start armed may report here too).
      val queries = report.walk().filter { it.name.endsWith(".query") }.map { it.readText() }.toList()
      assertTrue(queries.toString(), queries.any { it.contains("sFwVer=1.0.0") && it.contains("sStatus=FAILED") })
      assertNull(ota.getString("pending_version", null))
    }
  }
}
