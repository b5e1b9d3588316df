/*
 * Builds a JSON configuration document with ConfDocument, posts it with OkHttp to a URL from
 * ServerUrlBuilder, and records the outcome in two files under the app's files directory. The
 * companion's queued flag lets enqueue keep at most one pending upload in the CommandManager
 * queue. execute clears that flag first, so triggers that arrive during a run queue one more
 * upload. Pending refusals from ConfRefusals go into every document but are acknowledged only
 * after a successful SEND_CONF upload. On success it writes the confirmation file and deletes any
 * error file; on a non-2xx reply or an exception it writes the error file and returns FAILURE.
 */
package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandPriority
import com.tallevo.android.command.CommandSource
import com.tallevo.android.util.ConfDocument
import com.tallevo.android.util.ConfRefusals
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerUrlBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [request] is not read anywhere except the document build and the content log, where a null
 * becomes an empty string.
 */
class SendConfCommand(
    private val context: Context,
    private val metadata: CommandMetadata,
    /** What triggered the upload; only [SEND_CONF] acknowledges pending refusals. */
    private val cause: String = SEND_CONF,
    /** Refusal detail, passed to the document and noted in the confirmation file. */
    private val error: String? = null,
    private val request: String? = null
) : Command {

    companion object {
        private const val TAG = "SendConfCommand"
        const val SEND_CONF = "send conf"

        /**
         * Single-flight gate: set while an upload is queued and cleared
         * when a run starts, so enqueues in between are coalesced.
         */
        private val queued = AtomicBoolean(false)

        /**
         * Enqueues an upload of the configuration document built by
         * ConfDocument, unless one is already queued.
         */
        fun enqueue(
            context: Context,
            cause: String,
            priority: CommandPriority = CommandPriority.NORMAL
        ) {
            // compareAndSet makes the check and the set one atomic step, so when two callers race
            // only one sees false and enqueues a command.
            if (!queued.compareAndSet(false, true)) {
                MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, "enqueue",
                    "config_upload_coalesced", mapOf("cause" to cause))
                // A coalesced call's cause is dropped, and the already queued command keeps the
                // cause of the call that queued it.
                return
            }
            // Uploads queued this way are always marked with SYSTEM as their source, and the
            // priority defaults to NORMAL.
            val metadata = CommandMetadata(CommandSource.SYSTEM, priority)
            CommandManager.getInstance(context)
                .enqueueCommand(SendConfCommand(context, metadata, cause), metadata)
        }

        // Accepted form of the request token, the third word of the raw command.
        private val REQUEST_TOKEN = Regex("^[A-Za-z0-9_-]{1,32}$")

        /** Returns the third word of [rawCommand] (before any ';') if it is a valid request token. */
        fun requestToken(rawCommand: String): String? {
            // For example, " send conf ab_12 ; x" is trimmed, cut at the first ';' and split on
            // whitespace into [send, conf, ab_12], which gives "ab_12".
            val tokens = rawCommand.trim().substringBefore(';').trim().split(Regex("\\s+"))
            // A missing third word gives null, and so does a word over 32 characters or one with
            // any character outside letters, digits, '_' and '-'; any words after the third are
            // ignored.
            return tokens.getOrNull(2)?.takeIf { REQUEST_TOKEN.matches(it) }
        }
    }

    private val cancelled = AtomicBoolean(false)

    override fun cancel() {
        cancelled.set(true)
    }

    override fun isCancelled(): Boolean = cancelled.get()

    override suspend fun execute(): Command.Result {
        // The flag is cleared before the document is built, so a change that calls enqueue after
        // this point still gets its own later upload, even if this run already picks it up.
        queued.set(false) // run started: arrivals from now coalesce into the NEXT upload
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "execute", "config_upload_start",
            mapOf("source" to metadata.source.toString(), "cause" to cause, "error" to (error ?: "")))

        // Both file names are fixed, so each run overwrites the previous text. A success deletes
        // the error file, but a failure leaves an older confirmation file in place.
        val confirmationFile = File(context.filesDir, "tallevo.conf.sent")
        val errorFile = File(context.filesDir, "tallevo.conf.send.err")

        return try {
            // Embed pending refusals; they are acknowledged only after a
            // successful upload, so a failed one keeps them for the next attempt.
            val pendingRefusals = ConfRefusals.pending(context)
            // The refusal list is fetched once and that same list is later acknowledged, so
            // refusals recorded after this line stay pending for the next upload.
            val content = ConfDocument.build(context, cause, error, pendingRefusals, request).toString()
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "execute", "config_content_read",
                mapOf("status" to "ready_for_upload",
                    "content_length" to content.length.toString(), "format" to "json",
                    "refusals" to pendingRefusals.size.toString(), "request" to (request ?: "")))

            // A new client is built for each run. A connect, read or write timeout surfaces as an
            // exception and ends in the catch block.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            // An exception from building the URL also lands in the catch block, before any request
            // is sent.
            val url = buildUrl()
            val requestBuilder = Request.Builder()
                .url(url)
                .post(content.toRequestBody("application/json".toMediaTypeOrNull()))
                .addHeader("User-Agent", "TalleVo-Android/${getAppVersion()}")

            val httpRequest = requestBuilder.build()
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "execute", "config_sending",
                mapOf("url" to url, "content_type" to "application/json",
                    "content_length" to content.length.toString(), "timeout" to "30s"))

            // execute() is OkHttp's blocking call, so it holds the calling thread for up to the
            // timeouts. use closes the response, and the block's Result becomes the result of the
            // try.
            client.newCall(httpRequest).execute().use { response ->
                if (response.isSuccessful) {
                    // The body can be read only once. It is logged and written to the confirmation
                    // file, and the fallback text stands in when the body is null.
                    val responseBody = response.body?.string() ?: "No response body"
                    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "execute",
                        "config_sent_success", mapOf("response" to responseBody, "cause" to cause))

                    // The confirmation is written before refusals are acknowledged.
                    // createConfirmationFile catches its own failures, so a write error does not
                    // change the SUCCESS result.
                    createConfirmationFile(confirmationFile, responseBody)
                    // Only SEND_CONF acknowledges pending refusals; other
                    // causes leave them pending.
                    if (cause == SEND_CONF) ConfRefusals.acknowledge(context, pendingRefusals)

                    // Removing the error file leaves the confirmation file as the only record,
                    // which shows the last attempt succeeded.
                    if (errorFile.exists()) {
                        errorFile.delete()
                    }

                    Command.Result.SUCCESS
                } else {
                    val responseBody = response.body?.string() ?: "No response body"
                    // For example, a 500 reply with message "Internal Server Error" and body "x"
                    // gives "Server returned error: 500 Internal Server Error - Body: x".
                    val errorMessage = "Server returned error: ${response.code} ${response.message} - Body: $responseBody"

                    MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "execute",
                        "config_send_error", mapOf(
                            "error" to errorMessage,
                            "http_code" to response.code.toString(),
                            "http_message" to response.message,
                            "response_body" to responseBody))

                    createErrorFile(errorFile, errorMessage)
                    // Acknowledge is skipped on this path, so the embedded refusals stay pending
                    // for the next attempt.
                    Command.Result.FAILURE
                }
            }
        } catch (e: Exception) {
            // A null exception message appears as the text "null" in both strings. The short form
            // goes to ExceptionHandler and the detailed one goes to the error file.
            val errorMessage = "Error sending configuration: ${e.message}"
            val detailedError = "Exception details: ${e.javaClass.simpleName} - ${e.message} - Cause: ${e.cause?.message}"

            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "execute",
                "config_send_exception", mapOf(
                    "exception" to e.javaClass.simpleName,
                    "message" to (e.message ?: "unknown"),
                    "cause" to (e.cause?.message ?: "none"),
                    "stack_trace" to e.stackTrace.take(5).joinToString(" | ")))

            ExceptionHandler.handle(context, TAG, "send configuration", e, errorMessage)
            // createErrorFile catches its own failures, so a failed write cannot throw out of this
            // catch block and FAILURE is still returned.
            createErrorFile(errorFile, detailedError)
            Command.Result.FAILURE
        }
    }

    /**
     * The first line reads "Configuration sent successfully at <time> (<cause>)", with " —
     * refused: <error>" added inside the parentheses when [error] is set. The time uses the
     * device's default locale and time zone.
     */
    private fun createConfirmationFile(confirmationFile: File, serverResponse: String) {
        try {
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            confirmationFile.writeText(
                "Configuration sent successfully at $timestamp ($cause${error?.let { " \u2014 refused: $it" } ?: ""})\n" +
                "Server response: $serverResponse"
            )

            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "createConfirmationFile",
                "confirmation_file_created", mapOf("path" to confirmationFile.absolutePath))
        } catch (e: Exception) {
            // The error is reported and not rethrown, so the upload still counts as a success.
            ExceptionHandler.handle(context, TAG, "create confirmation file", e)
        }
    }

    /**
     * Overwrites the whole file with two lines, the failure time and the message, using the same
     * time format as the confirmation file.
     */
    private fun createErrorFile(errorFile: File, errorMessage: String) {
        try {
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            errorFile.writeText(
                "Configuration send failed at $timestamp\n" +
                "Error: $errorMessage"
            )

            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "createErrorFile",
                "error_file_created", mapOf(
                    "path" to errorFile.absolutePath,
                    "error_content" to errorMessage))
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "create error file", e)
        }
    }

    /**
     * A filename is generated on each call and passed with the fixed path pieces to buildLogUrl.
     * The URL and filename are logged only at DEBUG level.
     */
    private fun buildUrl(): String {
        val filename = ServerUrlBuilder.generateTimestampFilename("conf")
        val url = ServerUrlBuilder.buildLogUrl(
            context,
            "Remote/LogFlush",
            filename,
            "/prod/box/log"
        ).toString()

        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, "buildUrl", "url_generated",
            mapOf("url" to url, "filename" to filename))
        return url
    }

    /**
     * getPackageInfo can throw when the package is not found and versionName can be null. Either
     * case gives UNKNOWN_VERSION in the User-Agent header.
     */
    private fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "UNKNOWN_VERSION"
        } catch (e: Exception) {
            "UNKNOWN_VERSION"
        }
    }
}
