package com.tallevo.android.stats

import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource

/**
 * Observes each executed command through the command manager's listener and
 * records its source, plus the outcome of cron tasks, in [Bx5DailyAggregator].
 */
class Bx5ActivityRecorder : CommandManager.CommandListener {
    /**
     * Every command is counted. The cron status is recorded only when "cronLine" holds a String,
     * and any result other than SUCCESS counts as an error.
     */
    override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
        // Every command counts as activity and records its source.
        Bx5DailyAggregator.recordCommand(metadata.source)

        // For cron commands, the cron line in the metadata gets the success/error status.
        if (metadata.source == CommandSource.CRON) {
            (metadata.additionalData["cronLine"] as? String)?.let { cronLine ->
                Bx5DailyAggregator.recordTaskStatus(cronLine, result == Command.Result.SUCCESS)
            }
        }
    }
}
