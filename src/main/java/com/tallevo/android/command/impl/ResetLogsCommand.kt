/*
 * Clears the logs held by MasterLogger, then deletes the logs folder under the app's files
 * directory. A missing folder, or a path that is not a directory, is skipped without error, and a
 * partial delete is logged as a warning. Neither case changes the SUCCESS result, which only an
 * Exception turns into FAILURE.
 */
package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reset Logs Command
 * 
 * Clears the logs held by MasterLogger and the log files on the device
 */
class ResetLogsCommand(
    private val context: Context
) : Command {
    companion object {
        private const val TAG = "ResetLogsCommand"
    }
    
    private val cancelled = AtomicBoolean(false)
    
    override fun cancel() {
        cancelled.set(true)
    }
    
    override fun isCancelled(): Boolean = cancelled.get()
    
    override suspend fun execute(): Command.Result {
        return try {
            MasterLogger.command(
                MasterLogger.Level.INFO,
                "RESET_LOGS_START",
                "Starting log reset operation"
            )
            
            // Clear logs held by MasterLogger
            MasterLogger.clearLogs()
            
            // Delete file-based logs
            val logsDir = File(context.filesDir, "logs")
            // Both exists() and isDirectory are checked, so a plain file named logs is left
            // untouched.
            if (logsDir.exists() && logsDir.isDirectory) {
                // deleteRecursively removes the folder itself along with its contents and keeps
                // going past files it cannot delete, returning false if anything remains; the
                // folder is not recreated here.
                val deleted = logsDir.deleteRecursively()
                if (deleted) {
                    MasterLogger.log(
                        level = MasterLogger.Level.INFO,
                        component = MasterLogger.Component.SYSTEM_HEALTH,
                        operation = "execute",
                        message = "log_directory_deleted",
                        metadata = mapOf("status" to "success")
                    )
                } else {
                    MasterLogger.log(
                        level = MasterLogger.Level.WARN,
                        component = MasterLogger.Component.SYSTEM_HEALTH,
                        operation = "execute",
                        message = "log_directory_delete_partial",
                        metadata = mapOf("status" to "partial")
                    )
                }
            }
            
            // Logged even when deletion was partial or the folder was absent, so this entry
            // confirms only that no exception was thrown.
            MasterLogger.log(
                level = MasterLogger.Level.INFO,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "execute",
                message = "logs_reset_complete",
                metadata = mapOf("status" to "success")
            )
            
            Command.Result.SUCCESS
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "reset logs", e)
            Command.Result.FAILURE
        }
    }
}
