/*
 * Resets the stored configuration through ConfManager, then enqueues two HIGH-priority system
 * commands on CommandManager: a SendConfCommand tagged "reset conf" and a RefreshConfCommand. The
 * reset happens before either enqueue, so the queued upload is created only after local values are
 * back to defaults. If any step throws, the error goes to ExceptionHandler, and a SendConfCommand
 * carrying the error text is executed directly, not queued, before FAILURE is returned.
 */
package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandPriority
import com.tallevo.android.command.CommandSource
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reset Configuration Command
 * 
 * Resets local configuration to default values, then queues sending the
 * reset config and a refresh from the server.
 */
class ResetConfCommand(
    private val context: Context
) : Command {
    companion object {
        private const val TAG = "ResetConfCommand"
    }
    
    private val cancelled = AtomicBoolean(false)
    
    override fun cancel() {
        cancelled.set(true)
    }
    
    override fun isCancelled(): Boolean = cancelled.get()
    
    override suspend fun execute(): Command.Result {
        return try {
            MasterLogger.log(
                level = MasterLogger.Level.INFO,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "execute",
                message = "config_reset_start",
                metadata = mapOf("action" to "reset_to_defaults")
            )
            
            // Use ConfManager to reset all values
            ConfManager.getInstance(context).reset()
            
            MasterLogger.log(
                level = MasterLogger.Level.INFO,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "execute",
                message = "config_reset_success",
                metadata = mapOf("status" to "success")
            )
            
            // Queue SendConfCommand to upload the reset config
            val commandManager = CommandManager.getInstance(context)
            // Each queued command gets its own metadata instance, and the same object is passed
            // both to the command and to enqueueCommand so the two agree.
            val sendConfMetadata = CommandMetadata(CommandSource.SYSTEM, CommandPriority.HIGH)
            commandManager.enqueueCommand(
                SendConfCommand(context, sendConfMetadata, cause = "reset conf"),
                sendConfMetadata
            )
            
            MasterLogger.log(
                level = MasterLogger.Level.INFO,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "execute",
                message = "send_conf_queued",
                metadata = mapOf("action" to "upload_reset_config")
            )
            
            // Queue RefreshConfCommand to sync with server
            val refreshMetadata = CommandMetadata(CommandSource.SYSTEM, CommandPriority.HIGH)
            // Enqueued after the upload; whether it also runs after it depends on how
            // CommandManager orders commands of equal priority.
            commandManager.enqueueCommand(
                RefreshConfCommand(context, refreshMetadata),
                refreshMetadata
            )
            
            MasterLogger.log(
                level = MasterLogger.Level.INFO,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "execute",
                message = "refresh_queued",
                metadata = mapOf("action" to "sync_with_server")
            )
            
            Command.Result.SUCCESS
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "reset configuration", e)
            // Reached for a failure in any step, so FAILURE can be returned even when the reset
            // itself already succeeded and only an enqueue threw.
            try {
                // Report the failure via SendConfCommand
                val sendConfCommand = SendConfCommand(
                    context,
                    CommandMetadata(CommandSource.SYSTEM),
                    cause = "reset conf",
                    error = e.message ?: e.javaClass.simpleName
                )
                // The error text falls back to the exception class name when the message is null;
                // for example, a NullPointerException with no message is sent as
                // "NullPointerException". The call runs inline, and the catch below takes any
                // Throwable, so reporting never changes the FAILURE result.
                sendConfCommand.execute()
            } catch (sendError: Throwable) {
                // Fail silently if we can't send the error
            }
            Command.Result.FAILURE
        }
    }
}
