package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.util.ConfRefusals
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerDefaults
import com.tallevo.android.util.ServerTasksText
import com.tallevo.android.util.ServerUrlBuilder
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * `refresh task`: downloads the server's task set (`Remote/RefreshFile`, file `Tasks`, on the API
 * host), reads it with [ServerTasksText] and, when every line is valid, replaces the user lines of
 * the crontab as `set tasks` does ([SetTasksCommand.write]). A refused set changes nothing and is
 * recorded in [ConfRefusals].
 */
class RefreshTaskCommand(
    private val context: Context,
    private val metadata: CommandMetadata
) : Command {

    companion object {
        private const val TAG = "RefreshTaskCommand"
        private const val REFRESH_PGL = "Remote/RefreshFile"
        private const val TASKS_FILE = "Tasks"
    }

    private val cancelled = AtomicBoolean(false)

    override fun cancel() { cancelled.set(true) }
    override fun isCancelled(): Boolean = cancelled.get()

    override suspend fun execute(): Command.Result {
        val body = try {
            download()
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, TAG, "tasks_download_failed",
                mapOf("error" to (e.message ?: e.javaClass.simpleName)), e)
            return Command.Result.NETWORK_ERROR
        }
        if (cancelled.get()) return Command.Result.CANCELLED

        val lines = when (val parsed = ServerTasksText.parse(body)) {
            is ServerTasksText.Parsed.Refused -> return refuse(parsed.reason)
            is ServerTasksText.Parsed.Ok -> parsed.lines
        }
        val manager = CronManager(context)
        val userLines = SetTasksCommand.userLines(manager, lines)
        SetTasksCommand.refusal(userLines)?.let { return refuse(it) }
        val dailyUploadSource = SetTasksCommand.write(context, manager, userLines, "refresh task")
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG, "tasks_refreshed",
            mapOf("lines" to userLines.size.toString(), "daily_upload_source" to dailyUploadSource,
                "source" to metadata.source.toString()))
        return Command.Result.SUCCESS
    }

    private fun refuse(reason: String): Command.Result {
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "refresh_task_refused",
            mapOf("reason" to reason))
        ConfRefusals.record(context, "refresh task", reason)
        return Command.Result.FAILURE
    }

    private fun download(): String {
        val url = ServerUrlBuilder.buildApiUrl(
            context, REFRESH_PGL, ServerDefaults.API_PATH, mapOf("sFN" to TASKS_FILE)
        )
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw Exception("Server returned error: ${response.code} ${response.message}")
            return response.body?.string() ?: ""
        }
    }

    override fun toString(): String = "refresh task"
}
