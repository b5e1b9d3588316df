package com.tallevo.android.util

import com.tallevo.android.bindCommandAndConfSingletons
import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import com.tallevo.android.TallevoApplication
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.SoftwareUpdateCommand
import com.tallevo.android.core.StandIn
import com.tallevo.android.receiver.RollbackReceiver
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Issue 15: `update core` against the stand-in's signed manifests, the install result and the rollback net. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {

  private val app get() = RuntimeEnvironment.getApplication() as TallevoApplication
  private val ota get() = app.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
  private val apkBytes = ByteArray(4096) { (it * 31).toByte() }

  /** The singletons outlive the test's application (and its files); bind them to this one. */
  @Before
  fun bindSingletonsToThisApplication() {
    bindCommandAndConfSingletons()
  }

  /** Publishes [apkBytes] as the release of tallevo-core5 in the stand-in's folder, under [manifest]. */
  private fun publish(server: StandIn, manifest: String = """{"version":"9.9.9","versionCode":100000,"url":"app.apk"}""") {
    val dir = File(server.folder, "update/tallevo-core5").apply { mkdirs() }
    File(dir, "app.apk").writeBytes(apkBytes)
    File(dir, "latest.json").writeText(manifest)
    ConfManager.getInstance(app).set("update_host", server.host)
  }

  private fun runCommand(raw: String): Pair<Command, Command.Result> {
    val results = LinkedBlockingQueue<Pair<Command, Command.Result>>()
    val manager = CommandManager.getInstance(app)
    manager.addListener(object : CommandManager.CommandListener {
      override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
        results.add(command to result)
      }
    })
    manager.submit(raw, CommandMetadata(CommandSource.APP))
    return generateSequence { results.poll(90, TimeUnit.SECONDS)!! }.first { it.first is SoftwareUpdateCommand }
  }

  @Test
  fun updateCoreDownloadsVerifiesArmsAndCommitsAndAFailedInstallDisarms() {
    StandIn().use { server ->
      // A release older than the running 1.0.0 is not installed.
      publish(server, """{"version":"0.9.0","url":"app.apk"}""")
      assertEquals(Command.Result.SUCCESS, runCommand("update core").second)
      assertFalse(File(app.cacheDir, "update.apk").exists())
      assertFalse(RollbackManager.isArmed(app))
      publish(server)
      val (_, result) = runCommand("update core")
      assertEquals(Command.Result.SUCCESS, result)
      assertArrayEquals(apkBytes, File(app.cacheDir, "update.apk").readBytes())
      assertTrue(RollbackManager.isArmed(app))
      assertEquals("9.9.9", ota.getString("pending_version", null))
      assertEquals("1.0.0", RollbackManager.previousGoodVersion(app))
      val sha = MessageDigest.getInstance("SHA-256").digest(apkBytes).joinToString("") { "%02x".format(it) }
      assertEquals(sha, RollbackManager.pendingSha(app))
      val installer = app.packageManager.packageInstaller
      val session = installer.allSessions.single()
      // The installer refuses the package: OtaReceiver drops the net, the running version stays.
      shadowOf(installer).setSessionFails(session.sessionId)
      shadowOf(Looper.getMainLooper()).idle()
      assertFalse(RollbackManager.isArmed(app))
    }
  }

  @Test
  fun aTamperedApkIsRefusedWithItsReason() {
    StandIn().use { server ->
      publish(server)
      // The publication the stand-in signed for the genuine file...
      val signed = JSONObject(URL("http://${server.host}/tallevo-core5/latest.json").readText())
      // ...served with a file altered afterwards (a url the stand-in does not sign keeps those values).
      publish(server, signed.put("url", signed.getString("url") + "?build=2").toString())
      File(server.folder, "update/tallevo-core5/app.apk").writeBytes(apkBytes.copyOf().also { it[100] = 7 })
      val (_, result) = runCommand("update core")
      assertEquals(Command.Result.FAILURE, result)
      assertFalse(File(app.cacheDir, "update.apk").exists())
      assertFalse(RollbackManager.isArmed(app))
      assertTrue(MasterLogger.liveLogFile(app).readText().contains("sha256_mismatch"))
    }
  }

  @Test
  fun deadmanAlarmRollsBackAnArmedInstall() {
    val apk = File(app.cacheDir, "update.apk").apply { writeBytes(apkBytes) }
    assertTrue(UpdateManager(app).installApkSilently(apk, "9.9.9"))
    @Suppress("DEPRECATION")
    val deadman = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
      .mapNotNull { it.operation?.let { op -> shadowOf(op).savedIntent } }
      .single { it.action == RollbackManager.ACTION_ROLLBACK }
    assertEquals(RollbackReceiver::class.java.name, deadman.component?.className)
    val stashed = RollbackManager.stashFile(app).exists()
    // Delivered at once: Robolectric's session commit already queued an OtaReceiver status broadcast
    // without EXTRA_STATUS (read as a failure, which would disarm before the alarm fires).
    RollbackReceiver().onReceive(app, deadman)
    assertFalse(RollbackManager.isArmed(app))
    assertEquals("9.9.9", ota.getString("rolled_back_from", null))
    // The stash of the running APK went into a committed session, then was deleted.
    assertTrue(stashed)
    assertTrue(MasterLogger.liveLogFile(app).readLines().last { "deadman_rollback" in it }.contains("committed=true"))
    assertFalse(RollbackManager.stashFile(app).exists())
  }

  @Test
  fun bootGuardRollsBackOnTheThirdStartOfAnArmedInstall() {
    val apk = File(app.cacheDir, "update.apk").apply { writeBytes(apkBytes) }
    assertTrue(UpdateManager(app).installApkSilently(apk, "9.9.9"))
    val guard = app.getSharedPreferences("boot_guard", Context.MODE_PRIVATE)
    repeat(2) { app.onCreate() }
    assertEquals(2, guard.getInt("boot_attempts", 0))
    assertTrue(RollbackManager.isArmed(app))
    app.onCreate()
    assertFalse(RollbackManager.isArmed(app))
    assertEquals(0, guard.getInt("boot_attempts", -1))
    assertEquals("9.9.9", ota.getString("rolled_back_from", null))
  }
}
