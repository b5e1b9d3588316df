package com.tallevo.android.command

import com.tallevo.android.bindCommandAndConfSingletons
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.work.WorkManager
import com.tallevo.android.TallevoApplication
import com.tallevo.stubs.phone.MediaStoreStandIn
import com.tallevo.android.command.impl.CaptureGrammar
import com.tallevo.android.command.impl.ResetConfCommand
import com.tallevo.android.core.StandIn
import com.tallevo.android.motion.MotionControlCommand
import com.tallevo.android.motion.MotionTestCommand
import com.tallevo.android.rebindWorkManager
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import com.tallevo.android.service.PhotoPipeline
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfigDefaults
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.OsUpdateManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The command kinds no other test runs, each given as text to the CommandManager (CommandFactory
 * builds it) and followed to its effect; the device ones to the reason the code gives here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TallevoApplication::class)
class CommandKindsTest {

  private val context: Context = RuntimeEnvironment.getApplication()
  private val conf get() = ConfManager.getInstance(context)

  /** The singletons outlive the test's application (its files and prefs); bind them to this one. */
  @Before
  fun bindSingletonsToThisApplication() {
    bindCommandAndConfSingletons()
  }

  /** Submits [raw] and runs the main looper (which some commands wait on) until its result reached the listeners. */
  private fun run(raw: String, advance: Duration = Duration.ZERO): Pair<Command, CommandMetadata> {
    val results = LinkedBlockingQueue<Triple<Command, Command.Result, CommandMetadata>>()
    val manager = CommandManager.getInstance(context)
    manager.addListener(object : CommandManager.CommandListener {
      override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
        results.add(Triple(command, result, metadata))
      }
    })
    val submitted = manager.submit(raw, CommandMetadata(CommandSource.APP))!!
    repeat(900) {
      val next = results.poll(100, TimeUnit.MILLISECONDS)
      if (next?.first === submitted) return next.first to next.third.copy(additionalData = next.third.additionalData + ("result" to next.second))
      shadowOf(Looper.getMainLooper()).idleFor(advance)
    }
    error("no result for $raw")
  }

  private fun result(raw: String) = run(raw).second.additionalData["result"]

  private fun log() = MasterLogger.liveLogFile(context).readText()

  private fun received(server: StandIn, suffix: String) =
    File(server.folder, "received/log").walk().filter { it.name.endsWith(suffix) }.toList()

  @Test
  fun motionOnArmsAndMotionTestIsHandedToTheCaptureService() {
    val (on, metadata) = run("motion on")
    assertEquals(Command.Result.SUCCESS, metadata.additionalData["result"])
    assertTrue(JSONObject((on as MotionControlCommand).resultData["motion"] as String).getBoolean("armed"))

    // The capture service is only started here (Robolectric runs no service by itself): its watchdog reports.
    val (test, outcome) = run("motion test", advance = Duration.ofSeconds(1))
    assertTrue(test is MotionTestCommand)
    assertEquals(MotionTestCommand.ACTION, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.action)
    assertEquals(Command.Result.FAILURE, outcome.additionalData["result"])
    assertEquals("foregroundStartTimeout", outcome.additionalData["reason"])
  }

  @Test
  fun captureAndRebootNeedTheDeviceAndSayWhy() {
    assertEquals(Command.Result.FAILURE, result("capture image send"))
    assertTrue(log().lines().any { "image_capture_failed" in it && "No available camera" in it })

    assertEquals(Command.Result.FAILURE, result("reboot"))
    assertTrue("REBOOT_NO_PRIVILEGES" in log())
    val dpm = context.getSystemService(DevicePolicyManager::class.java)
    shadowOf(dpm).setDeviceOwner(ComponentName(context, TallevoDeviceAdminReceiver::class.java))
    assertEquals(Command.Result.SUCCESS, result("reboot"))
  }

  @Test
  fun updatesReadTheirManifestsFromTheStandIn() {
    StandIn().use { server ->
      conf.set("update_host", server.host)
      val os = File(server.folder, "update/${OsUpdateManager.productId()}").apply { mkdirs() }
      File(os, "ota.zip").writeBytes(ByteArray(2048) { it.toByte() })
      File(os, "latest.json").writeText("""{"version":"OS_9.9","url":"ota.zip"}""")
      assertEquals(Command.Result.SUCCESS, result("update os check"))
      val ota = context.getSharedPreferences("os_update_state", Context.MODE_PRIVATE)
      assertEquals("available" to "OS_9.9", ota.getString("last_check_result", null) to ota.getString("last_check_available", null))

      val core = File(server.folder, "update/tallevo-core5").apply { mkdirs() }
      File(core, "app.apk").writeBytes(ByteArray(4096) { (it * 31).toByte() })
      File(core, "dev.json").writeText("""{"version":"9.9.9-dev","versionCode":100000,"url":"app.apk"}""")
      assertEquals(Command.Result.SUCCESS, result("update dev"))
      assertEquals("9.9.9-dev", context.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE).getString("pending_version", null))

      // No PW-BE provisioned here: `update pwbe` stops, and `update all` stops with it before the core.
      assertEquals(Command.Result.DEVICE_ERROR, result("update pwbe"))
      assertEquals(Command.Result.DEVICE_ERROR, result("update all"))
      assertTrue(log().lines().any { "aborted_pwbe_failed" in it && "pwbe_result=DEVICE_ERROR" in it })
    }
  }

  @Test
  fun confAndTaskCommandsExchangeTheirFilesWithTheStandIn() {
    StandIn().use { server ->
      conf.set("log_host", server.host)
      conf.set("api_host", server.host)
      // The operator's registration of this box carries its task set.
      File(server.folder, "conf").mkdirs()
      File(server.folder, "conf/${com.tallevo.android.util.IdUtils.getDeviceId(context)}.conf").writeText(
        """{"conf":{"configuration":{"tasks":{"jobs":[{"cron":"0 5 * * *","command":"capture image send"}]}}}}"""
      )
      assertEquals(Command.Result.SUCCESS, result("refresh task"))
      assertTrue("0 5 * * * capture image send" in CronManager(context).getCrontab())
      assertEquals(Command.Result.SUCCESS, result("send task"))
      assertTrue(received(server, ".tasks").single().readText().contains("0 5 * * * capture image send"))

      assertEquals(Command.Result.SUCCESS, result("send conf"))
      assertTrue(JSONObject(received(server, ".conf").single().readText()).length() > 0)

      // A conf server that can't be reached: refused, and the refusal is reported with the conf, which the stand-in took.
      conf.set("api_host", "localhost:1")
      assertEquals(Command.Result.FAILURE, result("refresh conf"))
      assertTrue(File(context.filesDir, "tallevo.conf.sent").readText().contains("(refresh conf \u2014 refused: "))
    }
  }

  @Test
  fun aConfBatchAndZonesAreStoredAndTheResetsUndoThem() {
    assertEquals(Command.Result.SUCCESS, result("set conf 2 jpeg_quality=70;log_compression=enabled"))
    assertEquals("70" to "enabled", conf["jpeg_quality"] to conf["log_compression"])

    assertEquals(Command.Result.SUCCESS, result("set zones wide 100,100 900,100 900,900 100,900"))
    assertEquals(1, JSONObject(conf["motion_zones"]!!).optInt("revision"))

    // The send/refresh conf that reset conf requeues would reach the schema's fixed hosts: a closed loopback port stands in.
    CommandManager.getInstance(context).addListener(object : CommandManager.CommandListener {
      override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
        if (command is ResetConfCommand) listOf("api_host", "upload_host", "log_host", "update_host").forEach { conf.set(it, "localhost:1") }
      }
    })
    assertEquals(Command.Result.SUCCESS, result("reset conf"))
    assertEquals(ConfigDefaults.getDefaults(context)["jpeg_quality"], conf["jpeg_quality"])
    val depth = File(context.filesDir, "smart_depth.json").apply { writeText("{}") }
    assertEquals(Command.Result.SUCCESS, result("reset depth"))
    assertFalse(depth.exists())
  }

  @Test
  fun sendPendingQueuesTheHeldPhotosForUpload() {
    Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    rebindWorkManager(context)
    val jpeg = ByteArrayOutputStream().also {
      android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
    runBlocking {
      PhotoPipeline.deliver(context, PhotoPipeline.Photo(
        jpeg, "TALLEVO_P.jpg", System.currentTimeMillis(), CaptureGrammar.PostAction.Pending,
        CaptureGrammar.SizeOption.Exact(64, 48), null, "BACK", CommandSource.SMS, "capture image pending", null, 1, 1,
      ))
    }
    assertEquals(Command.Result.SUCCESS, result("send pending"))
    assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag("photo_upload").get().size)
    WorkManager.getInstance(context).cancelAllWork().result.get()   // its upload would touch the next test's store
  }
}
