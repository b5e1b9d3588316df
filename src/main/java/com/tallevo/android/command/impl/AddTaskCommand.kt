package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.util.ConfRefusals
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.CronScheduler
import com.tallevo.android.util.CrontabValidator
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implementation of `dvcmd add task <m> <h> <dom> <mon> <dow> <cmd>`.
 *
 * Appends one non-technical line to the crontab. The command is refused
 * if the line is one the box manages itself (daily upload or hourly stat),
 * or if the resulting user lines fail validation.
 *
 * On success: crontab persisted + cron scheduler restarted.
 */
class AddTaskCommand(
    private val context: Context,
    private val metadata: CommandMetadata,
    private val rawCommand: String
) : Command {

    private val cancelled = AtomicBoolean(false)

    companion object {
        private const val TAG = "AddTaskCommand"
    }

    override fun cancel() { cancelled.set(true) }
    override fun isCancelled(): Boolean = cancelled.get()

    override suspend fun execute(): Command.Result {
        try {
            // A cron line needs five schedule fields plus a command.
            val cronLine = extractCronLine(rawCommand)
                ?.takeIf { it.split(Regex("\\s+")).size >= 6 }
                ?: run {
                    // Reached when the prefix is absent, the tail is empty, or fewer than six
                    // tokens remain, e.g. "add task 0 3 * * *" has only five.
                    MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                        "add_task_malformed", mapOf("hint" to "usage: add task <m> <h> <dom> <mon> <dow> <command>"))
                    ConfRefusals.record(context, "add task", "expected add task <m> <h> <dom> <mon> <dow> <command>")
                    return Command.Result.FAILURE
                }

            val manager = CronManager(context)

            // Refuse to touch a technical line — but signal it in the logs.
            if (manager.isDailyUploadLine(cronLine) || manager.isHourlyStatLine(cronLine)) {
                val msg = "the box manages its own technical lines (send daily, log stat)"
                ConfRefusals.record(context, "add task", msg)
                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    "add_task_technical_line", mapOf("line" to cronLine))
                return Command.Result.FAILURE
            }

            // trimEnd drops trailing newlines so the append below does not leave a blank line.
            val current = manager.getCrontab()
            val existing = current.trimEnd()
            // Exact match after trimming each line; different inner spacing counts as a new line.
            // No save or restart happens here.
            if (existing.lines().any { it.trim() == cronLine }) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    "add_task_duplicate", mapOf("action" to "no_change"))
                return Command.Result.SUCCESS  // idempotent: already installed
            }

            // Avoids a leading newline when the crontab is empty.
            val updated = if (existing.isEmpty()) cronLine else "$existing\n$cronLine"

            // Validate the user lines only; technical lines are left out of the check.
            val managedLines = updated.lines().filter {
                it.isNotBlank() && !manager.isDailyUploadLine(it) && !manager.isHourlyStatLine(it)
            }
            val validation = CrontabValidator.validate(managedLines.joinToString("\n"))
            if (!validation.isValid) {
                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    "add_task_invalid", mapOf("errors" to validation.errorSummary.take(200)))
                ConfRefusals.record(context, "add task", validation.errorSummary.take(200))
                return Command.Result.FAILURE
            }

            // Saving comes before the restart so the scheduler reloads the new line; the file
            // always ends with one newline.
            // A crontab saved by another thread since it was read means starting over.
            if (!manager.compareAndSetCrontab(current, updated.trimEnd() + "\n", "add task")) return execute()
            CronScheduler.getInstance(context).forceRestart()

            // Counts technical lines too, not just user tasks.
            val taskCount = updated.lines().count { it.isNotBlank() }
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "task_added", mapOf("total_lines" to taskCount.toString()))
            return Command.Result.SUCCESS

        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "add task", e)
            return Command.Result.FAILURE
        }
    }

    /** Extract the <m> <h> <dom> <mon> <dow> <cmd> tail after `add task`. */
    private fun extractCronLine(raw: String): String? {
        // Only the "dvcmd " and "Dvcmd " spellings are stripped; "add task" itself is matched
        // case-insensitively.
        val t = raw.trim().removePrefix("dvcmd ").removePrefix("Dvcmd ").trim()
        if (!t.startsWith("add task", ignoreCase = true)) return null
        // 8 is the length of "add task"; the startsWith check above guarantees it is present.
        val tail = t.substring(8).trim()
        return if (tail.isNotEmpty()) tail else null
    }
}
