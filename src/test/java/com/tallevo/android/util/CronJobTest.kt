package com.tallevo.android.util

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.SendTaskCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CronJobTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /** The scheduler's singleton outlives the test's application (its crontab, alarms); bind it to this one. */
    @Before
    fun bindSchedulerToThisApplication() {
        CronScheduler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun aCrontabLineFiresItsCommandAtItsTime() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // A port nothing listens on: the upload fails fast, its result still reaches the listener.
        ConfManager.getInstance(context).set("log_host", "localhost:1")
        CronManager(context).saveCrontab("*/5 * * * *   send task\n", "test")
        val seen = LinkedBlockingQueue<Pair<Command, CommandMetadata>>()
        CommandManager.getInstance(context).addListener(object : CommandManager.CommandListener {
            override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
                seen.add(command to metadata)
            }
        })
        val scheduler = CronScheduler.getInstance(context)
        scheduler.start()

        val armed = scheduler.loadPersistedAlarms().single()
        assertEquals(CronScheduler.ScheduledAlarm("send task", "*/5 * * * *", armed.nextTriggerMs), armed)
        val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
        val alarm = alarmManager.peekNextScheduledAlarm()!!
        assertEquals(armed.nextTriggerMs, alarm.triggerAtMs)

        alarmManager.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()

        val (command, metadata) = seen.poll(30, TimeUnit.SECONDS)!!
        assertTrue(command is SendTaskCommand)
        assertEquals(CommandSource.CRON, metadata.source)
        assertEquals("*/5 * * * * send task", metadata.additionalData["cronLine"])
        assertEquals(armed.nextTriggerMs + 5 * 60_000L, scheduler.loadPersistedAlarms().single().nextTriggerMs)
    }

    @Test
    fun nextTimeFollowsUnixCronFields() {
        val utc = ZoneId.of("UTC")
        val at = ZonedDateTime.of(2026, 3, 2, 10, 7, 30, 0, utc).toInstant().toEpochMilli()
        assertEquals(
            ZonedDateTime.of(2026, 3, 2, 10, 15, 0, 0, utc).toInstant().toEpochMilli(),
            CronScheduler.nextTrigger("*/15 * * * *", at, utc)
        )
        // Monday 2026-03-02 10:07 → the next Sunday at 00:05.
        assertEquals(
            ZonedDateTime.of(2026, 3, 8, 0, 5, 0, 0, utc).toInstant().toEpochMilli(),
            CronScheduler.nextTrigger("5 0 * * 0", at, utc)
        )
        assertNull(CronScheduler.nextTrigger("61 * * * *", at, utc))
    }

    @Test
    fun aStoppedSchedulerDropsItsAlarmsAndIgnoresLateOnes() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        CronManager(context).saveCrontab("0 * * * * log stat\n#0 3 * * * capture image send\n", "test")
        val scheduler = CronScheduler.getInstance(context)
        scheduler.start()
        assertEquals(listOf("log stat"), scheduler.loadPersistedAlarms().map { it.command })
        scheduler.stop()
        assertTrue(scheduler.loadPersistedAlarms().isEmpty())
        assertTrue(shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }
}
