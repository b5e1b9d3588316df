package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandBatch
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.util.ConfRefusals
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.CronScheduler
import com.tallevo.android.util.CrontabValidator
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.MasterLogger.Component
import com.tallevo.android.util.MasterLogger.Level
import java.util.concurrent.atomic.AtomicBoolean

/**
 * `set tasks ...`: replace the managed crontab with the given lines. Daily-upload and hourly
 * `stat` lines among them are dropped and duplicates removed; the kept daily-upload line is
 * written first, the user lines under it, and the hourly `stat` line is ensured afterwards.
 *
 * The user lines are checked with CrontabValidator; an invalid set is logged and recorded in
 * ConfRefusals, and nothing is written.
 */
class SetTasksCommand(
    private val context: Context,
    private val metadata: CommandMetadata,
    private val rawCommand: String
) : Command {

    private val cancelled = AtomicBoolean(false)

    override fun cancel() = cancelled.set(true)
    override fun isCancelled() = cancelled.get()

    override suspend fun execute(): Command.Result = try {
        // A refused parse returns from execute through refuse, so nothing is written and the
        // refusal is logged and recorded.
        val items = when (val parsed = CommandBatch.tasks(rawCommand)) {
            is CommandBatch.Parsed.Refused -> return refuse(parsed.reason)
            is CommandBatch.Parsed.Ok -> parsed.items
        }
        val manager = CronManager(context)
        // Daily-upload and hourly stat lines in the input are dropped here because write adds its
        // own kept daily-upload line and ensures the stat line, so they never appear twice.
        val lines = userLines(manager, items)
        // Validation runs before write, so an invalid set leaves the current crontab untouched.
        refusal(lines)?.let { return refuse(it) }
        val dailyUploadSource = write(context, manager, lines, "set tasks")
        MasterLogger.log(
            Level.INFO, Component.SYSTEM_HEALTH, TAG, "tasks_set",
            mapOf(
                "source" to metadata.source.toString(),
                "lines" to lines.size.toString(),
                "daily_upload_source" to dailyUploadSource
            )
        )
        Command.Result.SUCCESS
    } catch (e: Exception) {
        // Exceptions give FAILURE without a ConfRefusals entry; only refusals are recorded there.
        ExceptionHandler.handle(context, TAG, "set tasks", e)
        Command.Result.FAILURE
    }

    private fun refuse(reason: String): Command.Result {
        MasterLogger.log(
            Level.WARN, Component.SYSTEM_HEALTH, TAG, "set_tasks_refused",
            mapOf("reason" to reason)
        )
        ConfRefusals.record(context, "set tasks", reason)
        return Command.Result.FAILURE
    }

    companion object {
        private const val TAG = "SetTasksCommand"

        /** The given lines without daily-upload / hourly `stat` lines, duplicates removed. */
        fun userLines(cronManager: CronManager, lines: List<String>): List<String> =
            lines.filter { !cronManager.isDailyUploadLine(it) && !cronManager.isHourlyStatLine(it) }
                .distinct()

        /** The validator's error summary (at most 200 chars) if the lines are invalid, else null. */
        fun refusal(userLines: List<String>): String? {
            val result = CrontabValidator.validate(userLines.joinToString("\n"))
            // The 200-character cap bounds the reason that goes into the log and ConfRefusals.
            return result.takeIf { !it.isValid }?.errorSummary?.take(200)
        }

        /** Writes the kept daily-upload line plus the user lines; returns where the kept line came from. */
        fun write(context: Context, cronManager: CronManager, userLines: List<String>, trigger: String): String {
            val (kept, keptSource) = ResetTaskCommand.keptDailyUploadLine(context, cronManager)
            // The kept line goes first and is skipped when null; kept "K" with user lines a, b
            // gives "K\na\nb".
            val body = (listOfNotNull(kept) + userLines).joinToString("\n")
            // Crontab text needs a final newline, but an empty set is saved as "" rather than a
            // lone "\n".
            cronManager.saveCrontab(if (body.isEmpty()) "" else body + "\n", trigger)
            // The saved body never holds a stat line, so it has to be added back after saving.
            cronManager.ensureHourlyStatCronLine()
            // The restart makes the scheduler run from the newly saved crontab.
            CronScheduler.getInstance(context).forceRestart()
            return keptSource
        }
    }
}
