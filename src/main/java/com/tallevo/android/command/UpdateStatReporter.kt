package com.tallevo.android.command

import android.content.Context
import com.tallevo.android.command.impl.PwbeUpdateCommand
import com.tallevo.android.command.impl.SendStatCommand
import com.tallevo.android.util.MasterLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sends a stat report right after an `update software` command has run,
 * without waiting for the next scheduled stat run.
 *
 * Fires after every executed [PwbeUpdateCommand], whatever its result;
 * the update result is logged alongside the stat outcome.
 */
class UpdateStatReporter(private val context: Context) : CommandManager.CommandListener {

    /**
     * SupervisorJob keeps one failed report from cancelling the scope, so later updates still
     * trigger their own report.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
        if (command !is PwbeUpdateCommand) return
        // Runs off the listener's thread so command dispatch is not held up by the stat upload; it
        // fires whether the update succeeded or failed.
        scope.launch {
            try {
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.COMMAND_MANAGER, TAG,
                    "auto_stat_start", mapOf("after" to command.javaClass.simpleName, "update_result" to result.name))
                // Reuses the update command's metadata, so the stat is attributed to the same
                // request.
                val statResult = SendStatCommand(metadata, "send stat").execute()
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.COMMAND_MANAGER, TAG,
                    "auto_stat_done", mapOf("stat_result" to statResult.name))
            } catch (e: Exception) {
                // Failures are only logged, never rethrown; a null message falls back to the
                // exception class name.
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.COMMAND_MANAGER, TAG,
                    "auto_stat_failed", mapOf("error" to (e.message ?: e.javaClass.simpleName)))
            }
        }
    }

    companion object {
        private const val TAG = "UpdateStatReporter"
    }
}
