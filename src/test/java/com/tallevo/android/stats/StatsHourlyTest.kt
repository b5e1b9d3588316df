package com.tallevo.android.stats

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.HourlyStatCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StatsHourlyTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun logStatFromCronRecordsAnHourlyEntryAndTheTaskStatus() {
        Bx5DailyAggregator.init(context)
        val before = Bx5DailyAggregator.hourlyEntryCount()
        val seen = LinkedBlockingQueue<Pair<Command, Command.Result>>()
        CommandManager.getInstance(context).addListener(object : CommandManager.CommandListener {
            override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
                seen.add(command to result)
            }
        })
        CommandManager.getInstance(context).submit(
            "log stat", CommandMetadata(CommandSource.CRON, additionalData = mapOf("cronLine" to "0 * * * * log stat"))
        )
        val (command, result) = seen.poll(60, TimeUnit.SECONDS)!!
        assertTrue(command is HourlyStatCommand)
        assertEquals(Command.Result.SUCCESS, result)
        assertEquals(before + 1, Bx5DailyAggregator.hourlyEntryCount())
        // Bx5ActivityRecorder (registered by the manager) counted the cron task's result.
        val job = Bx5DailyAggregator.snapshot().optJSONObject("agg")?.optJSONObject("jobs")
            ?.optJSONObject(Bx5DailyAggregator.taskStatusKey("0 * * * * log stat"))
        assertEquals(1, job?.optInt("executed"))
    }
}
