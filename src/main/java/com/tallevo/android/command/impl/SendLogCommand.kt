/*
 * Queues a LogUploadWorker run in WorkManager, passing the manual flag, which defaults to true, as
 * input data. Unlike the daily upload, it sets no with_stats key. SUCCESS means only that the work
 * was queued. A cancel is seen only before queuing, and errors are reported to ExceptionHandler
 * and return FAILURE.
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

class SendLogCommand(
    private val context: Context,
    private val manual: Boolean = true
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
                .setInputData(Data.Builder().put("manual", manual).build())
                .build()
            
            WorkManager.getInstance(context).enqueue(workRequest)
            Command.Result.SUCCESS
        } catch (e: Exception) {
            ExceptionHandler.handle(context, "SendLogCommand", "enqueue log upload work", e)
            Command.Result.FAILURE
        }
    }
}
