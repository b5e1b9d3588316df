/*
 * Reads conf.err from the app's files directory and sends its text as a plain-text POST to a log
 * server, then removes the local file once the server accepts it. execute works through the steps
 * in order: a missing or empty file fails before any network work, then it builds an OkHttp
 * client, gets a URL from buildUrl and posts the content. Only a successful response leads to
 * deletion, and a failed delete still returns SUCCESS. Any exception thrown before the delete step
 * is passed to ExceptionHandler and turns into FAILURE.
 */
package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.IdUtils
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerUrlBuilder
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Command to upload conf.err file to remote log server
 * 
 * It performs the following steps:
 * 1. Checks if conf.err file exists and is not empty
 * 2. Reads the full content of conf.err
 * 3. Generates a timestamped remote filename
 * 4. Uploads the file to the remote log server via HTTPS POST
 * 5. Deletes the local conf.err file on successful upload
 * 
 * @property context Android application context
 * @property metadata Command metadata for logging and tracing
 */
class SendConfErrorCommand(
    private val context: Context,
    private val metadata: CommandMetadata
) : Command {
    
    /**
     * Atomic so that a cancel() call from another thread is seen by isCancelled().
     */
    private val cancelled = AtomicBoolean(false)
    
    companion object {
        // Resolved against context.filesDir, so the file is always looked up in the app's private
        // storage.
        private const val CONF_ERROR_FILE = "conf.err"
        private const val TAG = "SendConfErrorCommand"
    }
    
    override fun cancel() {
        cancelled.set(true)
    }
    
    override fun isCancelled(): Boolean {
        return cancelled.get()
    }
    
    override suspend fun execute(): Command.Result {
        try {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "execute",
                "error_file_upload_start",
                mapOf("source" to metadata.source.toString())
            )

            // 1. Check file existence
            val errorFile = File(context.filesDir, CONF_ERROR_FILE)
            
            // A missing file counts as FAILURE, not as a no-op SUCCESS.
            if (!errorFile.exists()) {
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "execute",
                    "error_file_not_found",
                    mapOf("file" to "conf.err")
                )
                return Command.Result.FAILURE
            }
            // 2. Read full file content (before deletion)
            val content = errorFile.readText()
            
            // The whole file is read into memory, so the request body holds a copy of the text
            // even after the file is deleted further down. A file that exists but holds zero
            // characters fails here.
            if (content.isEmpty()) {
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "execute",
                    "error_file_empty",
                    mapOf("file" to "conf.err")
                )
                return Command.Result.FAILURE
            }
            
            // 3. Configure HTTP client
            val timeoutSeconds = ConfigHelper.getCommandTimeoutSeconds(context)
            // All three timeouts share the one configured value. For example, 30 seconds allows up
            // to 30 s each for connecting, writing the body and reading the reply.
            val client = OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
                .build()
            
            // 4. Build remote URL
            val url = buildUrl()
            
            // 5. Create HTTP POST request with file content
            val requestBody = content.toRequestBody("text/plain".toMediaTypeOrNull())
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()
            
            // 6. Execute upload
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "execute",
                "error_file_sending",
                mapOf("url" to "<redacted>")
            )
            
            // Because use is inline, the return inside the lambda leaves execute directly. The
            // response is still closed on that path, and deletion is skipped.
            client.newCall(request).execute().use { response ->
            
                if (!response.isSuccessful) {
                    // In OkHttp, isSuccessful is true only for 2xx codes, so redirects and errors
                    // all end up here. The file is kept for a later attempt.
                    MasterLogger.log(
                        MasterLogger.Level.ERROR,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "execute",
                        "error_file_upload_failed",
                        mapOf("error" to "<redacted>")
                    )
                    return Command.Result.FAILURE
                }
            
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "execute",
                    "error_file_uploaded_success",
                    mapOf("response" to "<redacted>")
                )
            }
            
            // 7. Delete conf.err after successful send
            try {
                // Deletion happens only after a 2xx reply. If it returns false, the same content
                // is uploaded again on the next run under a new timestamped name.
                val deleted = errorFile.delete()
                if (deleted) {
                    MasterLogger.log(
                        MasterLogger.Level.INFO,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "execute",
                        "error_file_deleted",
                        mapOf("status" to "success")
                    )
                } else {
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "execute",
                        "error_file_delete_failed",
                        mapOf("status" to "failed")
                    )
                    // Don't fail the command if delete fails
                }
            } catch (de: Exception) {
                // Catching exceptions locally keeps a delete error from reaching the outer catch,
                // which would turn an upload that already succeeded into FAILURE.
                ExceptionHandler.handle(
                    context = context,
                    tag = TAG,
                    operation = "execute",
                    exception = de,
                    customMessage = "Error deleting configuration error file"
                )
                // Don't fail the command if delete fails
            }
            
            return Command.Result.SUCCESS
            
        } catch (e: Exception) {
            // Catches failures in reading the file, in building the URL and from the network call,
            // such as timeouts or unreachable hosts.
            ExceptionHandler.handle(
                context = context,
                tag = TAG,
                operation = "execute",
                exception = e,
                customMessage = "Exception during configuration error file upload"
            )
            return Command.Result.FAILURE
        }
    }
    
    /**
     * Build remote server URL for configuration error upload
     */
    private fun buildUrl(): String {
        // The host comes from runtime configuration, so the target server can change without a
        // rebuild. A built-in default is used when log_host is unset.
        val confManager = ConfManager.getInstance(context)
        val host = confManager.get("log_host") ?: "log.example"
        val deviceId = IdUtils.getDeviceId(context)
        // getPackageInfo throws if the package lookup fails, and that case becomes "unknown". A
        // null versionName would appear as the text null in the query.
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            "unknown"
        }
        val dvpVersion = ConfigHelper.getProtocolVersion(context)
        
        // Generate timestamped filename: yyyyMMddHHmmss.conf.err
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        // No time zone is set, so the device's default zone is used. Locale.US keeps the digits
        // ASCII, so the stamp is always 14 characters and names sort in time order.
        val timeStamp = dateFormat.format(Date())
        // Resolution is one second, so two uploads within the same second produce the same remote
        // name.
        val remoteFilename = "$timeStamp.conf.err"
        
        // The remote name is 14 timestamp digits plus ".conf.err"; port 443 is written explicitly
        // unless the host names its own port.
        return "${ServerUrlBuilder.schemeFor(host)}://$host${if (':' in host) "" else ":443"}/prod/box/log?imei=$deviceId&sVer=$appVersion&DVP=$dvpVersion&pgl=Remote/LogFlush&sFileName=$remoteFilename"
    }
}
