/*
 * Hands a scheduled daily upload to WorkManager: execute queues one LogUploadWorker run with
 * manual set to false and with_stats set to true. It returns SUCCESS once the work is queued, not
 * when the upload finishes. Cancellation is checked only before queuing, and errors go to
 * ExceptionHandler and give FAILURE.
 */
package com.tallevo.android.command.impl

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.tallevo.android.command.Command
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.worker.LogUploadWorker
import java.util.concurrent.atomic.AtomicBoolean

class SendDailyCommand(
    private val context: Context
) : Command {
    
    private val cancelled = AtomicBoolean(false)
    
    override fun cancel() {
        cancelled.set(true)
    }
    
    override fun isCancelled(): Boolean = cancelled.get()
    
    override suspend fun execute(): Command.Result {
        return try {
            if (isCancelled()) {
                return Command.Result.CANCELLED
            }

            // Each run builds a new one-time request with no constraints and no unique name, so
            // repeated runs queue separate uploads.
            val workRequest = OneTimeWorkRequestBuilder<LogUploadWorker>()
                .setInputData(Data.Builder().put("manual", false).put("with_stats", true).build())
                .build()
            
            WorkManager.getInstance(context).enqueue(workRequest)
            Command.Result.SUCCESS
        } catch (e: Exception) {
            ExceptionHandler.handle(context, "SendDailyCommand", "enqueue daily upload work", e)
            Command.Result.FAILURE
        }
    }
}
