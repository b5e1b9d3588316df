package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.CronScheduler
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Resets the crontab to the kept daily-upload line (see [keptDailyUploadLine]),
 * makes sure the hourly stat line is present and restarts the cron scheduler.
 */
class ResetTaskCommand(
    private val context: Context,
    private val metadata: CommandMetadata
) : Command {

  companion object {
    private const val TAG = "ResetTaskCommand"

    /**
     * Decides which daily-upload line survives a reset: none when auto log
     * upload is disabled, otherwise the line the crontab already has or a
     * built default. The second value names where the line came from.
     */
    fun keptDailyUploadLine(
        context: Context,
        cronManager: CronManager
    ): Pair<String?, String> = when {
      !ConfigHelper.isAutoLogUploadEnabled(context) -> null to "disabled"
      else -> {
        val local = cronManager.getExistingDailyUploadLine()
        if (local != null) {
          local to "local_preserved"
        } else {
          cronManager.buildDefaultDailyUploadLine() to "default_injected"
        }
      }
    }
  }
  private val cancelled = AtomicBoolean(false)

  override fun cancel() {
    cancelled.set(true)
  }

  override fun isCancelled(): Boolean = cancelled.get()

  override suspend fun execute(): Command.Result {
    return try {
      MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "execute", "task_reset_start",
          mapOf("source" to metadata.source.toString()))
      val cm = CronManager(context)
      val (dailyLine, dailySource) = keptDailyUploadLine(context, cm)
      // When auto upload is disabled no line is kept and an empty string is saved, so the crontab
      // is reset with no daily-upload line at all.
      cm.saveCrontab(dailyLine ?: "", "reset task")
      // Runs after the save so the hourly stat line is checked against the crontab just written.
      cm.ensureHourlyStatCronLine()
      // Restarted last, after both crontab changes, so the scheduler starts from the reset
      // crontab.
      CronScheduler.getInstance(context).forceRestart()
      MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "execute", "task_reset_complete",
          mapOf("status" to "success", "daily_upload_source" to dailySource))
      Command.Result.SUCCESS
    } catch (e: Exception) {
      // A failure at any step returns FAILURE without undoing earlier steps, so a saved crontab
      // may be left without a scheduler restart.
      ExceptionHandler.handle(context, TAG, "reset tasks", e)
      Command.Result.FAILURE
    }
  }
}
