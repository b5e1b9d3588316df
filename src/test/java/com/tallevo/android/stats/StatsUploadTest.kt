package com.tallevo.android.stats

import com.tallevo.android.bindCommandAndConfSingletons
import android.content.Context
import android.os.Looper
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tallevo.android.TallevoApplication
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.core.StandIn
import com.tallevo.android.local.FramingController
import com.tallevo.android.local.LocalApiServer
import com.tallevo.android.local.LocalCommandJournal
import com.tallevo.android.local.LocalSessionManager
import com.tallevo.android.rebindWorkManager
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.worker.LogUploadWorker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.tukaani.xz.LZMAInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Issue 9: the daily close, `send daily|log|stat`, `reset logs`, MasterLogger's rules, statistics read back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TallevoApplication::class)
class StatsUploadTest {

  private val context: Context = RuntimeEnvironment.getApplication()

  /** The singletons outlive the test's application (its files and prefs); bind them to this one. */
  @Before
  fun bindSingletonsToThisApplication() {
    bindCommandAndConfSingletons()
    rebindWorkManager(context)
  }

  private fun run(raw: String, source: CommandSource = CommandSource.APP): Command.Result {
    val done = LinkedBlockingQueue<Command.Result>()
    CommandManager.getInstance(context).submit(raw, CommandMetadata(source)) { done.add(it) }
    return done.poll(90, TimeUnit.SECONDS)!!
  }

  /** Runs the main looper until every work tagged [tag] has finished; returns their final states. */
  private fun uploadWorkStates(tag: String = LogUploadWorker::class.java.name): List<WorkInfo.State> {
    val wm = WorkManager.getInstance(context)
    var infos = wm.getWorkInfosByTag(tag).get()
    repeat(300) {
      if (infos.isEmpty() || infos.any { !it.state.isFinished }) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        infos = wm.getWorkInfosByTag(tag).get()
      }
    }
    return infos.map { it.state }
  }

  private fun received(server: StandIn) = File(server.folder, "received/log").walk().filter { it.isFile && !it.name.endsWith(".query") }.toList()

  private fun pointAt(server: StandIn) = ConfManager.getInstance(context).apply {
    set("log_host", server.host)
    set("api_host", server.host)
  }

  @Test
  fun logStatClosesTheDayAndSendDailyUploadsItsDocumentAndLog() {
    // A period that began yesterday: the next hourly tick closes it.
    File(context.filesDir, "bx5_daily_state.json").writeText(
      JSONObject().put("periodStart", LocalDateTime.now().minusDays(1).withNano(0).toString())
        .put("hourly", org.json.JSONArray()).put("agg", JSONObject()).toString()
    )
    Bx5DailyAggregator.init(context)
    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "test", "day_entry")
    StandIn().use { server ->
      pointAt(server)
      assertEquals(Command.Result.SUCCESS, run("log stat", CommandSource.CRON))
      assertFalse(Bx5DailyAggregator.periodCoversPreviousDay())
      val stats = File(context.filesDir, "bx5_pending_stats").listFiles()!!.single()
      assertTrue(JSONObject(stats.readText()).toString().contains("dailyReport"))
      assertTrue(MasterLogger.pendingLogFiles(context).isNotEmpty())

      assertEquals(Command.Result.SUCCESS, run("send daily", CommandSource.CRON))
      assertEquals(listOf(WorkInfo.State.SUCCEEDED), uploadWorkStates())
      val names = received(server).map { it.name }
      assertTrue(names.toString(), stats.name in names && names.any { it.endsWith(".log") })
      assertTrue(MasterLogger.pendingLogFiles(context).isEmpty())
      assertFalse(stats.exists())
    }
  }

  @Test
  fun theHourlyWorkerTicksInPlaceOfAnOverdueCronTick() {
    File(context.filesDir, "bx5_daily_state.json").delete()
    Bx5DailyAggregator.init(context)
    // The application's periodic work waits its first delay; this run stands for one of its wake-ups.
    WorkManager.getInstance(context).enqueue(OneTimeWorkRequestBuilder<Bx5HourlyStatsWorker>().addTag("wake").build())
    assertEquals(listOf(WorkInfo.State.SUCCEEDED), uploadWorkStates("wake"))
    assertEquals(1, Bx5DailyAggregator.hourlyEntryCount())
  }

  @Test
  fun sendLogClosesTheLiveLogAndUploadsItCompressed() {
    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "test", "before_send_log")
    StandIn().use { server ->
      pointAt(server).set("log_compression", "enabled")
      assertEquals(Command.Result.SUCCESS, run("send log"))
      assertEquals(listOf(WorkInfo.State.SUCCEEDED), uploadWorkStates())
      // LogCompressor's form: the .lzma header with the size, then the LZMA data.
      val sent = received(server).single { it.name.endsWith(".log.lzma") }
      assertTrue("before_send_log" in String(LZMAInputStream(sent.inputStream()).readBytes()))
    }
  }

  @Test
  fun sendStatUploadsTheInstantDocumentOrQueuesIt() {
    StandIn().use { server ->
      pointAt(server)
      assertEquals(Command.Result.SUCCESS, run("send stat"))
      val doc = received(server).single { it.name.endsWith(".stats") }
      assertTrue(JSONObject(doc.readText()).getJSONObject("stats").has("instantReport"))
    }
    // A port nothing listens on: the document waits in the queue under its instant name.
    ConfManager.getInstance(context).set("log_host", "localhost:1")
    assertEquals(Command.Result.FAILURE, run("send stat"))
    assertTrue(File(context.filesDir, "bx5_pending_stats").listFiles()!!.any { it.name.endsWith(".instant.stats") })
  }

  @Test
  fun resetLogsEmptiesTheLiveLog() {
    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "test", "old_entry")
    assertEquals(Command.Result.SUCCESS, run("reset logs"))
    assertFalse("old_entry" in MasterLogger.liveLogFile(context).readText())
  }

  @Test
  fun loggerFiltersByProfileAndLevelRotatesAndClosesTheDay() {
    val live = MasterLogger.liveLogFile(context)
    MasterLogger.updateConfig(context, MasterLogger.LoggingConfig(level = MasterLogger.Level.INFO))
    MasterLogger.switchProfile(context, MasterLogger.LoggingProfile.PRODUCTION)
    try {
      // PRODUCTION downgrades camera_selected to DEBUG, under the INFO gate; a WARN passes and is counted.
      MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.CAMERA_SERVICE, "select", "camera_selected")
      MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.CAMERA_SERVICE, "select", "camera_busy")
      assertFalse("camera_selected" in live.readText())
      assertTrue("camera_busy" in live.readText())
      assertTrue(Bx5DailyAggregator.snapshot().getJSONObject("agg").getJSONObject("events").getLong("warnCount") > 0)

      MasterLogger.forceRotationAndCleanup()
      assertTrue(File(live.parentFile, "${live.name}.1").readText().contains("camera_busy"))
      assertTrue(MasterLogger.closeDayToPending(context))
      assertTrue(MasterLogger.pendingLogFiles(context).last().readText().contains("FORCE_ROTATION_SUCCESS"))
    } finally {
      MasterLogger.updateConfig(context, MasterLogger.LoggingConfig())
    }
  }

  @Test
  fun commandsCountedByTheRecorderShowInTheLocalApi() {
    Bx5DailyAggregator.init(context)
    val before = Bx5DailyAggregator.snapshot().optJSONObject("agg")?.optJSONObject("act")
      ?.optJSONObject("commands")?.optInt("user") ?: 0
    assertEquals(Command.Result.SUCCESS, run("reset depth", CommandSource.LOCAL))
    val sessions = LocalSessionManager()
    val api = LocalApiServer(context, 0, sessions, LocalCommandJournal(context), FramingController(context))
    api.start()
    try {
      fun get(path: String) = (URL("http://localhost:${api.listeningPort}$path").openConnection() as HttpURLConnection)
        .apply { setRequestProperty("Authorization", "Bearer " + sessions.open("tech1", "account").token) }
        .inputStream.bufferedReader().readText()
      val events = JSONObject(get("/api/v1/status")).getJSONObject("tiles").getJSONObject("events")
      assertTrue(events.toString(), events.getString("detail").contains("${before + 1} cmds"))
      assertTrue(JSONObject(get("/api/v1/files/stats")).getJSONObject("stats").has("instantReport"))
    } finally {
      api.stop()
    }
  }
}
