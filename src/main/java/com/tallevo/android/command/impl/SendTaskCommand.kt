package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerDefaults
import com.tallevo.android.util.ServerUrlBuilder
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * `send task`: uploads the crontab as it stands, as a `<yyyyMMddHHmmss>.tasks` text file on the
 * log host (`Remote/LogFlush`), the same file the local API serves under /api/v1/files/tasks.
 */
class SendTaskCommand(
    private val context: Context,
    private val metadata: CommandMetadata
) : Command {

    companion object {
        private const val TAG = "SendTaskCommand"
    }

    private val cancelled = AtomicBoolean(false)

    override fun cancel() { cancelled.set(true) }
    override fun isCancelled(): Boolean = cancelled.get()

    override suspend fun execute(): Command.Result {
        if (cancelled.get()) return Command.Result.CANCELLED
        return try {
            val crontab = CronManager(context).getCrontab()
            val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
            val url = ServerUrlBuilder.buildLogUrl(
                context, ServerDefaults.UPLOAD_PGL, "$stamp.tasks", ServerDefaults.LOG_UPLOAD_PATH
            )
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(url)
                .post(crontab.toRequestBody("text/plain".toMediaTypeOrNull()))
                .build()
            client.newCall(request).execute().use { response ->
                MasterLogger.log(
                    if (response.isSuccessful) MasterLogger.Level.INFO else MasterLogger.Level.ERROR,
                    MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    if (response.isSuccessful) "tasks_sent" else "tasks_send_error",
                    mapOf("http_code" to response.code.toString(), "lines" to crontab.lines().count { it.isNotBlank() }.toString(),
                        "source" to metadata.source.toString())
                )
                if (response.isSuccessful) Command.Result.SUCCESS else Command.Result.FAILURE
            }
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, TAG, "tasks_send_failed",
                mapOf("error" to (e.message ?: e.javaClass.simpleName)), e)
            Command.Result.NETWORK_ERROR
        }
    }

    override fun toString(): String = "send task"
}
