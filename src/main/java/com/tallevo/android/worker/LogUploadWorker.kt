package com.tallevo.android.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.tallevo.android.stats.Bx5DailyUploader
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.LogCompressor
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerUrlBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Uploads the closed logs of `filesDir/bx5_pending_logs` (oldest first, each deleted once the
 * server took it; stops at the first failure) to the log host, pgl `Remote/LogFlush`.
 * Input: `manual` ("send log": the current day is closed first so it goes too) and `with_stats`
 * ("send daily": the pending daily statistics are closed and uploaded as well). With conf
 * `log_compression=enabled` a log goes LZMA-compressed as `<name>.lzma`.
 */
class LogUploadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "LogUploadWorker"
        private const val MAX_RUNS = 3
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        if (inputData.getBoolean("manual", false)) MasterLogger.closeDayToPending(ctx)
        val compress = ConfManager.getInstance(ctx).get("log_compression") == "enabled"
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
        var sent = 0
        var failed = false
        for (file in MasterLogger.pendingLogFiles(ctx)) {
            val ok = try {
                val (name, body) = if (compress) {
                    "${file.name}.lzma" to LogCompressor.compressLZMA(file.readText())
                        .toRequestBody("application/octet-stream".toMediaType())
                } else {
                    file.name to file.readBytes().toRequestBody("text/plain".toMediaType())
                }
                val request = Request.Builder()
                    .url(ServerUrlBuilder.buildLogUrl(ctx, "Remote/LogFlush", name))
                    .post(body)
                    .build()
                client.newCall(request).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.WORKER, TAG,
                    "log_upload_failed", mapOf("file" to file.name, "error" to (e.message ?: e.javaClass.simpleName)))
                false
            }
            if (!ok) { failed = true; break }
            file.delete()
            sent++
        }
        if (inputData.getBoolean("with_stats", false)) Bx5DailyUploader.closeAndUploadPending(ctx)
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.WORKER, TAG,
            "log_upload_done", mapOf("sent" to sent, "failed" to failed, "run" to runAttemptCount))
        return when {
            !failed -> Result.success()
            runAttemptCount + 1 < MAX_RUNS -> Result.retry()
            else -> Result.failure()
        }
    }
}
