/*
 * Runs one hourly statistics tick on the IO dispatcher, in a fixed order: it logs the start, feeds
 * the daily aggregator, asks the uploader to close the period if the day has ended, then ticks the
 * screen keepalive. Any Exception from a step skips the steps after it, is passed to
 * ExceptionHandler, and turns the run into FAILURE.
 */
package com.tallevo.android.command.impl

import com.tallevo.android.TallevoApplication
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.stats.Bx5DailyUploader
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ScreenKeepalive
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hourly device-local tick: feeds the daily aggregator, closes the upload
 * period once the day has ended, and ticks the screen keepalive.
 */
class HourlyStatCommand(
    private val metadata: CommandMetadata
) : Command {
    companion object {
        private const val TAG = "HourlyStatCommand"
    }

    private val cancelled = AtomicBoolean(false)

    override fun cancel() {
        cancelled.set(true)
    }

    override fun isCancelled(): Boolean = cancelled.get()

    /**
     * withContext moves the whole body, including the catch, onto Dispatchers.IO, so these calls
     * do not run on the caller's thread.
     */
    override suspend fun execute(): Command.Result = withContext(Dispatchers.IO) {
        val ctx = TallevoApplication.appContext
        try {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "hourly_stat_tick_start",
                mapOf("trigger" to "cron")
            )
            // If this throws, neither the period close nor the keepalive tick runs this hour.
            Bx5DailyAggregator.onHourlyTick(ctx)
            Bx5DailyUploader.closePeriodIfDayEnded(ctx)
            ScreenKeepalive.tick(ctx, "hourly")
            Command.Result.SUCCESS
        } catch (e: Exception) {
            ExceptionHandler.handle(ctx, TAG, "hourly stat tick", e)
            Command.Result.FAILURE
        }
    }
}
