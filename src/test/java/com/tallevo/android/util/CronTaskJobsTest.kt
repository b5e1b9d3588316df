package com.tallevo.android.util

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.local.FramingController
import com.tallevo.android.local.LocalApiServer
import com.tallevo.android.local.LocalCommandJournal
import com.tallevo.android.local.LocalSessionManager
import com.tallevo.android.service.TallevoService
import com.tallevo.android.worker.CronHealthWatchdogWorker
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
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Issue 5, jobs 2 to 5: managed lines, task commands, cron on/off and its watchdog, cron state shown. */
@RunWith(RobolectricTestRunner::class)
class CronTaskJobsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val scheduler get() = CronScheduler.getInstance(context)

    @Before
    fun bindToThisTestsApplication() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The singletons outlive the test's application; bind them to this one.
        listOf(CronScheduler::class.java, CommandManager::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    private fun run(command: String): Command.Result {
        val done = LinkedBlockingQueue<Command.Result>()
        CommandManager.getInstance(context).submit(command, CommandMetadata(CommandSource.SMS)) { done.add(it) }
        return done.poll(30, TimeUnit.SECONDS)!!
    }

    private fun crontab() = File(context.filesDir, "crontab").readLines().map { it.trim() }.filter { it.isNotEmpty() }

    /** The commands of the alarms armed in the AlarmManager for crontab lines. */
    private fun armedCronLines() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .map { shadowOf(it.operation).savedIntent }
        .filter { it.action == CronScheduler.ACTION_CRON_ALARM }
        .map { it.getStringExtra(CronScheduler.EXTRA_CRON_LINE) }

    @Test
    fun bootKeepsTheServersDailyUploadScheduleAndAddsTheStatLine() {
        File(context.filesDir, "crontab").writeText("15 2 * * * send log\n")
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("15 2 * * * send daily", CronManager.HOURLY_STAT_CRON_LINE), crontab())
    }

    @Test
    fun addTaskSavesTheLineAndArmsItOrRecordsTheRefusal() {
        assertEquals(Command.Result.SUCCESS, run("add task 0 6 * * * capture image send"))
        assertTrue("0 6 * * * capture image send" in crontab())
        assertTrue(scheduler.loadPersistedAlarms().any { it.command == "capture image send" && it.cronExpression == "0 6 * * *" })
        assertTrue("0 6 * * * capture image send" in armedCronLines())

        assertEquals(Command.Result.FAILURE, run("add task 0 6 * * *"))
        assertTrue(ConfRefusals.pending(context).any { it.command == "add task" })
    }

    @Test
    fun setTasksReplacesTheUserLinesAndResetTaskKeepsOnlyTheManagedOnes() {
        val daily = CronManager(context).getExistingDailyUploadLine()!!
        assertEquals(Command.Result.SUCCESS, run("set tasks 2 0 7 * * * capture image send;30 * * * * log stat"))
        assertEquals(listOf(daily, "0 7 * * * capture image send", CronManager.HOURLY_STAT_CRON_LINE), crontab())
        assertEquals(listOf("send daily", "capture image send", "log stat"), scheduler.loadPersistedAlarms().map { it.command })

        assertEquals(Command.Result.SUCCESS, run("reset task"))
        assertEquals(listOf(daily, CronManager.HOURLY_STAT_CRON_LINE), crontab())
        assertEquals(listOf("send daily", "log stat"), scheduler.loadPersistedAlarms().map { it.command })
    }

    @Test
    fun serviceStopCronDropsTheAlarmsAndStartCronArmsThemAgain() {
        CronManager(context).saveCrontab("0 6 * * * capture image send\n", "test")
        scheduler.start()
        val service = Robolectric.buildService(TallevoService::class.java,
            Intent(context, TallevoService::class.java).setAction(TallevoService.ACTION_STOP_CRON)).create().startCommand(0, 1)
        assertFalse(scheduler.isRunning)
        assertTrue(armedCronLines().isEmpty())

        service.withIntent(Intent(context, TallevoService::class.java).setAction(TallevoService.ACTION_START_CRON)).startCommand(0, 2)
        assertTrue(scheduler.isRunning)
        assertEquals(listOf("0 6 * * * capture image send"), armedCronLines())
    }

    @Test
    fun watchdogRestartsASchedulerThatLostItsAlarms() {
        CronManager(context).saveCrontab("0 6 * * * capture image send\n", "test")
        scheduler.stop()
        val wm = WorkManagerImpl.getInstance(context)
        val enqueued = wm.getWorkInfosForUniqueWork("CronHealthWatchdog").get().single()
        val params = WorkerParameters(enqueued.id, Data.EMPTY, enqueued.tags, WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() })
        val worker = wm.configuration.workerFactory.createWorkerWithDefaultFallback(
            context, CronHealthWatchdogWorker::class.java.name, params) as CronHealthWatchdogWorker

        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertTrue(scheduler.isRunning)
        assertEquals(listOf("0 6 * * * capture image send"), armedCronLines())
    }

    @Test
    fun localApiShowsEachTaskWithItsNextAlarm() {
        CronManager(context).saveCrontab("0 6 * * * capture image send\n#0 3 * * * capture image send\n", "test")
        scheduler.start()
        val next = scheduler.loadPersistedAlarms().single().nextTriggerMs
        val sessions = LocalSessionManager()
        val api = LocalApiServer(context, 0, sessions, LocalCommandJournal(context), FramingController(context))
        api.start()
        try {
            val http = URL("http://localhost:${api.listeningPort}/api/v1/tasks").openConnection() as HttpURLConnection
            http.setRequestProperty("Authorization", "Bearer " + sessions.open("tech1", "account").token)
            val body = JSONObject(http.inputStream.bufferedReader().readText())
            val tasks = body.getJSONArray("tasks")
            assertEquals(2, tasks.length())
            assertEquals(next, tasks.getJSONObject(0).getLong("nextExecutionMs"))
            assertFalse(tasks.getJSONObject(1).getBoolean("enabled"))
            assertTrue(tasks.getJSONObject(1).isNull("nextExecutionMs"))
        } finally {
            api.stop()
        }
    }
}
