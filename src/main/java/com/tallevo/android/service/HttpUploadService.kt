/*
 * Uploads JPEG images and text files as multipart POST requests and turns the server's XML or JSON
 * reply into a success flag and message. uploadImage runs on the IO dispatcher and first checks
 * that a validated network is present. It then logs a DNS lookup of the configured host as a
 * diagnostic, slims the JPEG, and posts it up to MAX_RETRY_ATTEMPTS times, stopping early on 4xx
 * codes or non-retryable exceptions. uploadFile makes a single attempt with no retry. Both
 * requests get a new OkHttpClient from createHttpClient, and both replies go through
 * parseServerResponse.
 */
package com.tallevo.android.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.PhotoEventSegments
import com.tallevo.android.util.ServerUrlBuilder
import java.io.IOException
import java.io.StringReader
import java.net.ConnectException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class HttpUploadService private constructor(private val context: Context) {

    // Builds a fresh OkHttpClient for each upload so that the timeouts
    // follow the size of the body being sent.
    //
    // Pool: 12 idle connections, 5 minute keep-alive. The dispatcher
    // allows up to 12 concurrent requests, also per host.
    private fun createHttpClient(bodyBytes: Long): OkHttpClient {
        // UploadTimeouts.forBody supplies the four values that are logged and applied below, so
        // the client's timeouts come from the body size passed in.
        val timeouts = UploadTimeouts.forBody(bodyBytes)
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE,
            "createHttpClient", "http_client_creation", mapOf(
                "body_bytes" to bodyBytes.toString(),
                "connect_timeout" to "${timeouts.connectSec}s",
                "write_timeout" to "${timeouts.writeSec}s",
                "read_timeout" to "${timeouts.readSec}s",
                "call_timeout" to "${timeouts.callSec}s"
            )
        )
        return OkHttpClient.Builder()
            .connectTimeout(timeouts.connectSec, TimeUnit.SECONDS)
            .writeTimeout(timeouts.writeSec, TimeUnit.SECONDS)
            .readTimeout(timeouts.readSec, TimeUnit.SECONDS)
            .callTimeout(timeouts.callSec, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(12, 5, TimeUnit.MINUTES))
            .dispatcher(Dispatcher().apply {
                // Each call builds its own Dispatcher and ConnectionPool, so these limits apply
                // per client and are never shared between two uploads.
                maxRequests = 12
                maxRequestsPerHost = 12
            })
            .retryOnConnectionFailure(true)
            .build()
    }

    companion object {
        private const val TAG = "HttpUploadService"
        private const val API_PATH = "/dv/dv.php5"

        const val WRITE_TIMEOUT_SEC = 45L // For sending body
        const val READ_TIMEOUT_SEC = 90L  // For waiting for server response
        const val CONNECT_TIMEOUT_SEC = 15L

        /**
         * One first try plus one retry; the loop in uploadImage waits RETRY_DELAY_MS only between
         * attempts, never after the last one.
         */
        const val MAX_RETRY_ATTEMPTS = 2
        const val RETRY_DELAY_MS = 2000L

        /**
         * Written under the lock and read outside it, so the volatile write makes the finished
         * instance visible to threads that skip synchronized.
         */
        @Volatile
        private var instance: HttpUploadService? = null

        fun getInstance(context: Context): HttpUploadService {
            // Double-checked locking: the second null check inside synchronized stops two threads
            // that both saw null from each creating an instance.
            return instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds on to a
                // shorter-lived context such as an Activity.
                instance ?: HttpUploadService(context.applicationContext).also { instance = it }
            }
        }
    }

    fun getUploadHost(): String {
        val conf = ConfManager.getInstance(context)
        val host = conf.get("upload_host")
        // A missing key and an empty string both fall back to the built-in default host.
        return if (host.isNullOrEmpty()) {
            "new-image.devisubox.com"
        } else {
            host
        }
    }

    private fun isIpAddress(host: String): Boolean {
        return try {
            val address = InetAddress.getByName(host)
            address is Inet4Address || address is Inet6Address
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "IP address validation", e, "Failed to validate IP address: $host")
            false
        }
    }

    /**
     * Returns false when there is no active network, when its capabilities cannot be read, or when
     * it has internet capability but has not been validated as reaching it.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false

        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Internal result class for DNS check with timing information.
     */
    private data class DnsCheckResult(
        val success: Boolean,
        val hostname: String,
        val resolvedIps: List<String>,
        val elapsedMs: Long,
        val errorType: String?,
        val errorMessage: String?
    )

    /**
     * Check DNS resolution BEFORE attempting upload.
     * Returns detailed info about what IPs were resolved (if any).
     * Non-blocking diagnostic - does not prevent upload attempt.
     */
    private fun checkDnsResolution(hostname: String): DnsCheckResult {
        /**
         * The lookup blocks the calling thread; uploadImage calls this inside its IO-dispatcher
         * block, so elapsedMs measures real resolver time.
         */
        val startTime = System.currentTimeMillis()
        return try {
            // Returns every A and AAAA record, so resolvedIps can hold both IPv4 and IPv6
            // addresses.
            val addresses = InetAddress.getAllByName(hostname)
            val elapsed = System.currentTimeMillis() - startTime
            DnsCheckResult(
                success = true,
                hostname = hostname,
                resolvedIps = addresses.map { it.hostAddress ?: "unknown" },
                elapsedMs = elapsed,
                errorType = null,
                errorMessage = null
            )
        } catch (e: UnknownHostException) {
            // A host that cannot be resolved gets its own errorType name; the generic branch below
            // reports the exception class name instead.
            val elapsed = System.currentTimeMillis() - startTime
            DnsCheckResult(
                success = false,
                hostname = hostname,
                resolvedIps = emptyList(),
                elapsedMs = elapsed,
                errorType = "UnknownHostException",
                errorMessage = e.message
            )
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - startTime
            DnsCheckResult(
                success = false,
                hostname = hostname,
                resolvedIps = emptyList(),
                elapsedMs = elapsed,
                errorType = e.javaClass.simpleName,
                errorMessage = e.message
            )
        }
    }

    private fun getUploadUrl(queryParams: String): String {
        val baseUrl = ServerUrlBuilder.buildUploadBaseUrl(context, getUploadPath())
        // An empty query string gives the bare base URL with no trailing question mark.
        return if (queryParams.isNotEmpty()) "$baseUrl?$queryParams" else baseUrl
    }

    /**
     * responseCode stays -1 when no HTTP response was received, for example when there is no
     * network or a non-retryable exception occurs.
     */
    data class UploadResult(
        val success: Boolean,
        val responseCode: Int = -1,
        val responseId: String? = null,
        val message: String
    )

    /**
     * Determines if an exception is retryable.
     * Retryable: socket timeouts, connection failures, unknown hosts, and IOExceptions
     * whose message mentions a timeout, connection, network or closed socket.
     * Everything else fails fast. Client errors (4xx) are handled separately in the
     * response code check.
     */
    private fun isRetryableError(exception: Exception): Boolean {
        /**
         * The three named types are IOException subclasses, so they must be matched before the
         * generic IOException branch, which only looks at the message.
         */
        return when (exception) {
            is SocketTimeoutException -> true
            is ConnectException -> true
            is UnknownHostException -> true
            is IOException -> {
                // The match is case-insensitive and works on substrings, so "Socket closed" and
                // "Connection reset" retry, while an IOException with a null message or
                // "unexpected end of stream" fails at once.
                val message = exception.message?.lowercase() ?: ""
                message.contains("timeout") ||
                message.contains("connection") ||
                message.contains("network") ||
                message.contains("socket closed")
            }
            else -> false
        }
    }

    /**
     * Returns an UploadResult for every outcome that this method catches; only the 2xx path
     * returns the parsed server verdict, and a 2xx whose body says failure is returned as is, not
     * retried.
     */
    suspend fun uploadImage(
        imageData: ByteArray,
        filenameInMultipart: String,
        actualFilenameForLog: String,
        queryParams: String
    ): UploadResult = withContext(Dispatchers.IO) {
        // Check network connectivity before attempting upload
        if (!isNetworkAvailable()) {
            // Checked once before any DNS or HTTP work, so an offline device fails at once with
            // responseCode -1.
            val error = "No network connectivity available"
            ExceptionHandler.handle(context, TAG, "network connectivity check", RuntimeException(error), error)
            return@withContext UploadResult(false, message = error)
        }

        // --- Diagnostic: Check DNS resolution BEFORE attempting upload ---
        // This does NOT prevent upload - just provides detailed diagnostics.
        // We attempt upload regardless, letting OkHttp handle any DNS errors.
        val uploadUrl = getUploadUrl(queryParams)
        val uploadHost = getUploadHost()
        // The outcome is only logged; a failed lookup never stops the upload, and OkHttp resolves
        // the host again when it connects.
        val dnsCheck = checkDnsResolution(uploadHost)
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE,
            "uploadImage", "dns_preflight_check", mapOf(
                "hostname" to uploadHost,
                "dns_success" to dnsCheck.success.toString(),
                "dns_elapsed_ms" to dnsCheck.elapsedMs.toString(),
                "resolved_ips" to dnsCheck.resolvedIps.joinToString(",").ifEmpty { "none" },
                "dns_error_type" to (dnsCheck.errorType ?: "none"),
                "dns_error_message" to (dnsCheck.errorMessage?.take(100) ?: "none")
            )
        )
        if (!dnsCheck.success) {
            MasterLogger.log(
                MasterLogger.Level.WARN, MasterLogger.Component.UPLOAD_SERVICE,
                "uploadImage", "dns_preflight_failed", mapOf(
                    "hostname" to uploadHost,
                    "error_type" to (dnsCheck.errorType ?: "unknown"),
                    "elapsed_ms" to dnsCheck.elapsedMs.toString()
                )
            )
            // Continue with upload attempt
        }
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE, "uploadImage", "upload_start", mapOf("filename" to "<redacted>", "size_bytes" to imageData.size.toString(), "url" to uploadUrl))

        // Let PhotoEventSegments slim the JPEG before upload; if that fails,
        // the original bytes are sent.
        val bytes = runCatching { PhotoEventSegments.normalize(imageData) }
            .onSuccess { out ->
                if (out !== imageData) {
                    // An identity comparison: the log fires only when normalize returned a
                    // different array, not when it handed back the input unchanged.
                    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE, "uploadImage", "event_slimmed_before_upload", mapOf(
                        "bytes_before" to imageData.size.toString(),
                        "bytes_after" to out.size.toString()
                    ))
                }
            }
            .onFailure { e ->
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.UPLOAD_SERVICE, "uploadImage", "event_slim_failed", mapOf(
                    "error" to (e.message ?: e.javaClass.simpleName)
                ))
            }
            .getOrDefault(imageData)

        // lastResult keeps the most recent HTTP failure and lastException the most recent
        // retryable throw; the two together decide the final message and code after the loop.
        var lastException: Exception? = null
        var lastResult: UploadResult? = null

        // With two attempts: a 503, then a 2 s wait, a network re-check and a second try; if that
        // try throws SocketTimeoutException, the result carries the timeout message but still code
        // 503 from lastResult.
        for (attempt in 1..MAX_RETRY_ATTEMPTS) {
            try {
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE, "uploadImage", "upload_attempt", mapOf("attempt" to attempt.toString(), "max_attempts" to MAX_RETRY_ATTEMPTS.toString(), "filename" to "<redacted>"))

                // The same slimmed bytes are used on every attempt, so normalize runs only once
                // per upload.
                val requestBody = createMultipartRequestBody(bytes, filenameInMultipart)

                // Force the connection to close after the request
                val request = Request.Builder()
                    .url(uploadUrl)
                    .post(requestBody)
                    .header("Connection", "close")
                    .build()

                // REQUEST DETAILS LOGGING (BEFORE FIRING)
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE, "uploadImage", "http_request_created", mapOf("url" to uploadUrl))
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE, "uploadImage", "http_request_headers", mapOf("connection" to "close", "content_type" to request.body?.contentType().toString()))
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE, "uploadImage", "http_request_method", mapOf("method" to request.method, "body_size" to (request.body?.contentLength() ?: -1L).toString()))

                // contentLength includes the multipart boundaries and headers; if it is unknown
                // (-1) or 0, the original unslimmed image size is used for the timeouts.
                val bodyBytes = request.body?.contentLength()?.takeIf { it > 0 } ?: imageData.size.toLong()
                val response = createHttpClient(bodyBytes).newCall(request).execute()

                response.use { resp ->
                    if (resp.isSuccessful) {
                        // The body is read inside use, so the stream is consumed before the
                        // response is closed.
                        val responseBody = resp.body?.string()
                        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE, "uploadImage", "upload_success", mapOf("attempt" to attempt.toString(), "response" to "<redacted>"))

                        // A null body counts as failure even though the HTTP status was 2xx.
                        val (success, message) = responseBody?.let { parseServerResponse(it) } ?: Pair(false, "Empty response body")
                        return@withContext UploadResult(success, resp.code, null, message)
                    } else {
                        // Failing to read the error body does not abort the attempt; the handler's
                        // string takes the body's place in the message.
                        val errorBody = try { resp.body?.string() } catch (e: Exception) { ExceptionHandler.handleAndReturnString(context, TAG, "read error response body", e, "Error reading response body: ${e.message}") }
                        val errorMsg = "HTTP ${resp.code}: ${errorBody ?: "EMPTY_OR_NULL_BODY"}"
                        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.UPLOAD_SERVICE, "uploadImage", "upload_failed", mapOf("attempt" to attempt.toString(), "http_code" to resp.code.toString(), "error_body" to (errorBody?.take(200) ?: "EMPTY")))

                        lastResult = UploadResult(false, resp.code, message = errorMsg)
                        // Cleared so that a later HTTP failure makes its own message win over an
                        // exception from an earlier attempt.
                        lastException = null

                        // Don't retry client errors (400-499)
                        if (resp.code in 400..499) {
                            ExceptionHandler.handle(context, TAG, "HTTP client error", RuntimeException("Client error: ${resp.code}"), "Client error (${resp.code}), not retrying")
                            // 4xx returns at once without the retry delay; 5xx and other non-2xx
                            // codes fall through to the wait and the next attempt.
                            return@withContext lastResult!!
                        }
                    }
                }

            } catch (e: Exception) {
                // Catches exceptions from building the request, from execute and from reading the
                // body; parse errors are handled inside the parse methods.
                lastException = e
                val errorDetails = "${e.javaClass.simpleName}: ${e.message}"
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.UPLOAD_SERVICE, "uploadImage", "upload_exception", mapOf("attempt" to attempt.toString(), "error_type" to e.javaClass.simpleName, "error_message" to (e.message ?: "null"), "error_cause" to (e.cause?.javaClass?.simpleName ?: "none")))

                // Non-retryable exceptions return with code -1 at once, even when an earlier
                // attempt got an HTTP response.
                if (!isRetryableError(e)) {
                    ExceptionHandler.handle(context, TAG, "non-retryable upload error", e, "Non-retryable error, aborting: $errorDetails")
                    return@withContext UploadResult(false, message = "Non-retryable error: $errorDetails")
                }
            }

            // Wait before retry (except on last attempt)
            if (attempt < MAX_RETRY_ATTEMPTS) {
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE, "uploadImage", "retry_delay", mapOf("delay_ms" to RETRY_DELAY_MS.toString()))
                // Suspends instead of blocking, so the IO thread is free during the pause.
                delay(RETRY_DELAY_MS)

                // Re-check network before retry
                if (!isNetworkAvailable()) {
                    // Losing the network during the wait ends the upload with code -1, even if an
                    // earlier attempt got an HTTP code.
                    val error = "Network connectivity lost"
                    ExceptionHandler.handle(context, TAG, "network connectivity lost during retry", RuntimeException(error), "$error, aborting retries")
                    return@withContext UploadResult(false, message = "$error during retry")
                }
            }
        }

        // --- ALL RETRIES EXHAUSTED ---
        val finalError = lastException?.let { exception -> "Upload failed after $MAX_RETRY_ATTEMPTS attempts. Last error: ${exception.message}" } ?: lastResult?.message ?: "Upload failed after $MAX_RETRY_ATTEMPTS attempts"
        // finalError prefers the last exception's message, then the last HTTP failure message,
        // then a generic text; the returned code comes from lastResult whichever message was
        // chosen.
        ExceptionHandler.handle(context, TAG, "all retry attempts exhausted", RuntimeException(finalError), "🚫 All retry attempts exhausted for $actualFilenameForLog - $finalError")

        // Return a single UploadResult indicating failure
        UploadResult(success = false, responseCode = lastResult?.responseCode ?: -1, message = finalError)
    }

    /**
     * A single attempt: there is no network pre-check, DNS diagnostic, slimming or retry, and
     * every exception becomes a failed result with code -1.
     */
    suspend fun uploadFile(
        fileContent: String,
        filename: String,
        queryParams: String
    ): UploadResult = withContext(Dispatchers.IO) {
        // The content is sent as a "text/plain" form part named "file", the same field name that
        // image uploads use.
        try {
            val uploadUrl = getUploadUrl(queryParams)

            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE, "uploadFile", "file_upload_start", mapOf("filename" to "<redacted>", "url" to "<redacted>"))

            // Create multipart request for the file
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename, fileContent.toRequestBody("text/plain".toMediaTypeOrNull()))
                .build()

            // Force the connection to close after the request
            val request = Request.Builder()
                .url(uploadUrl)
                .post(requestBody)
                .header("Connection", "close")
                .build()

            // The fallback uses the string's character count, which can differ from its encoded
            // byte count for non-ASCII text.
            val bodyBytes = requestBody.contentLength().takeIf { it > 0 } ?: fileContent.length.toLong()
            val response = createHttpClient(bodyBytes).newCall(request).execute()

            // The lambda's last expression is the UploadResult, which use passes back as the value
            // of the try block.
            response.use { resp ->
                if (resp.isSuccessful) {
                    val responseBody = resp.body?.string()
                    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.UPLOAD_SERVICE, "uploadFile", "file_upload_success", mapOf("response" to "<redacted>"))

                    val (success, message) = responseBody?.let { parseServerResponse(it) } ?: Pair(false, "Empty response body")
                    UploadResult(success, resp.code, null, message)
                } else {
                    // A failure while reading the error body is turned into a string, so a non-2xx
                    // status still gives an HTTP-code result rather than an exception.
                    val errorBody = try { resp.body?.string() } catch (e: Exception) { ExceptionHandler.handleAndReturnString(context, TAG, "read file upload response body", e, "Error reading response body: ${e.message}") }
                    val errorMessage = "Upload failed: HTTP ${resp.code}. Server Response: [${errorBody ?: "EMPTY_OR_NULL_BODY"}]"
                    ExceptionHandler.handle(context, TAG, "file upload HTTP error", RuntimeException(errorMessage), errorMessage)
                    UploadResult(false, resp.code, message = errorMessage)
                }
            }

        } catch (e: IOException) {
            // IOException is caught first, so network failures get the "Network error" message and
            // anything else gets the generic one.
            val errorMessage = "Network error during file upload: ${e.message}"
            ExceptionHandler.handle(context, TAG, "file upload (IOException)", e)
            UploadResult(false, message = errorMessage)
        } catch (e: Exception) {
            val errorMessage = "Error during file upload: ${e.message}"
            ExceptionHandler.handle(context, TAG, "file upload", e)
            UploadResult(false, message = errorMessage)
        }
    }

    private fun getUploadPath(): String {
        val confManager = ConfManager.getInstance(context)
        val uploadPath = confManager.get("upload_path")
        // As with the host, an empty value falls back to the default path, which getUploadUrl
        // passes to ServerUrlBuilder.
        return if (uploadPath.isNullOrEmpty()) {
            "/image"
        } else {
            uploadPath
        }
    }

    private fun createMultipartRequestBody(
        imageData: ByteArray,
        filenameInMultipartOptions: String
    ): RequestBody {
        // Wraps the bytes as one "image/jpeg" form part named "file"; the filename given becomes
        // the part's filename.
        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                filenameInMultipartOptions,
                imageData.toRequestBody("image/jpeg".toMediaTypeOrNull())
            )
            .build()
    }

    /**
     * Parse the server response which can be XML or JSON format.
     * XML format example: <?xml version="1.0" ?> <DV ret="OK" id="2026" protocol="1.0" sDv_Message="stored" ></DV>
     * JSON format example: {"success": true, "message": "..."}
     */
    private fun parseServerResponse(responseBody: String): Pair<Boolean, String> {
        // Trimming first lets a reply with leading whitespace or newlines still be seen as XML.
        val trimmed = responseBody.trim()

        // Check if response is XML
        if (trimmed.startsWith("<?xml")) {
            // Only replies that start with an XML declaration go here; XML without one falls
            // through to JSON parsing, which fails and returns the raw body with success false.
            return parseXmlResponse(trimmed)
        }

        // Otherwise try JSON
        return parseJsonResponse(trimmed)
    }

    /**
     * Parse XML response format.
     * Extracts 'ret' attribute to determine success ("OK" = success)
     * Extracts 'sDv_Message' attribute for the message
     */
    private fun parseXmlResponse(xmlString: String): Pair<Boolean, String> {
        // Walks the events until the first start tag named exactly "DV" and reads its attributes;
        // any other elements before it are skipped.
        return try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xmlString))

            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name == "DV") {
                    val ret = parser.getAttributeValue(null, "ret") // null namespace means no prefix
                    val message = parser.getAttributeValue(null, "sDv_Message") ?: "No message"
                    // The comparison ignores case and is null-safe, so "ok" counts as success and
                    // a missing ret attribute counts as failure.
                    val success = "OK".equals(ret, ignoreCase = true)
                    return Pair(success, message)
                }
                eventType = parser.next()
            }

            // If we didn't find the DV tag, consider it an error
            Pair(false, "Invalid XML structure")
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "parse XML response", e, "Failed to parse XML response: $xmlString")
            Pair(false, "XML parsing error: ${e.message}")
        }
    }

    /**
     * Parse JSON response format (fallback for non-XML responses).
     */
    private fun parseJsonResponse(jsonString: String): Pair<Boolean, String> {
        // Anything that is not a JSON object, including a JSON array or plain text, throws here
        // and ends in the catch.
        return try {
            val json = JSONObject(jsonString)
            // Either field can mark success: {"success": true} works, and so does {"status":
            // "OK"}, but "ok" in status does not, because that comparison is case-sensitive.
            val success = json.optBoolean("success", false) || json.optString("status", "") == "OK"
            // Without a message field, the whole trimmed reply becomes the message.
            val message = json.optString("message", jsonString)
            Pair(success, message)
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.UPLOAD_SERVICE, "parseJsonResponse", "json_parse_failed", mapOf("response" to "<redacted>"))
            // Non-JSON replies are returned unchanged as the failure message, so callers still see
            // what the server sent.
            Pair(false, jsonString)
        }
    }
}
