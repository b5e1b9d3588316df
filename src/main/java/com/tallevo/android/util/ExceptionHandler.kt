package com.tallevo.android.util

import android.content.Context
import android.util.Log
import com.tallevo.android.stats.Bx5DailyAggregator
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONException

/**
 * Centralized exception handling utility.
 * This ensures consistent exception handling and logging across the entire app.
 */
object ExceptionHandler {

    private const val TAG = "ExceptionHandler"

    /**
     * Exception categories for better error handling
     */
    enum class ExceptionCategory {
        NETWORK_RETRYABLE,      // Network issues that should be retried
        NETWORK_NON_RETRYABLE,  // Network issues that shouldn't be retried
        IO_ERROR,               // File system or storage errors
        CONFIGURATION_ERROR,    // App configuration problems
        SECURITY_ERROR,         // Permission or security issues
        PARSING_ERROR,          // JSON and number parsing errors
        SYSTEM_ERROR,           // System-level errors
        UNKNOWN_ERROR          // Unclassified errors
    }

    /**
     * Exception handling result containing processing information
     */
    data class ExceptionResult(
        val category: ExceptionCategory,
        val isRetryable: Boolean,
        val userMessage: String,
        val technicalMessage: String,
        val shouldLog: Boolean = true
    )

    /**
     * Handle exception with automatic categorization and appropriate logging
     */
    fun handle(
        context: Context,
        tag: String,
        operation: String,
        exception: Exception,
        customMessage: String? = null
    ): ExceptionResult {
        val result = categorizeException(exception)

        /**
         * Only InterruptedException sets shouldLog to false. It is still counted by the aggregator
         * below.
         */
        if (result.shouldLog) {
            logException(tag, operation, exception, result, customMessage)
        }

        // Feed every exception's category into the daily BX5 aggregator.
        // Failures there are swallowed so they can never break caller-side
        // exception handling.
        try {
            // This runs regardless of shouldLog, so every handled exception is counted once per
            // handle() call.
            Bx5DailyAggregator.recordError(result.category)
        } catch (e: Exception) {
        }

        return result
    }

    /**
     * Log exception through MasterLogger. Level is chosen from retryability
     * so that transient noise stays at WARN while structural failures
     * surface at ERROR.
     */
    private fun logException(
        tag: String,
        operation: String,
        exception: Exception,
        result: ExceptionResult,
        customMessage: String?
    ) {
        // Retryable network faults log at WARN. Everything else, including IO_ERROR and
        // UNKNOWN_ERROR, logs at ERROR.
        val level = if (result.isRetryable) MasterLogger.Level.WARN else MasterLogger.Level.ERROR
        val fields = mutableMapOf<String, String>(
            "tag" to tag,
            "category" to result.category.name,
            "retryable" to result.isRetryable.toString(),
            "exception" to exception.javaClass.name,
            "message" to (exception.message ?: "none")
        )
        // Walk the cause chain so the log contains the root cause.
        // Capped at 5 levels and 200 chars per cause.
        describeCauseChain(exception)?.let { fields["caused_by"] = it }
        if (customMessage != null) fields["detail"] = customMessage

        MasterLogger.log(
            level,
            MasterLogger.Component.SYSTEM_HEALTH,
            operation,
            "exception_handled",
            fields,
            exception
        )

        // Mirror to logcat when MasterLogger isn't initialized.
        if (!MasterLogger.isInitialized()) {
            // The logcat priority mirrors the MasterLogger level chosen above.
            val priority = if (level == MasterLogger.Level.ERROR) Log.ERROR else Log.WARN
            Log.println(
                priority, TAG, buildLogMessage(operation, result, customMessage)
            )
        }
    }

    /**
     * Render the exception cause chain as "Cause1 > Cause2 > ..." for
     * inclusion in a single log field. Returns null when the top-level
     * exception has no cause. Stops at depth 5 or when a cause's
     * [Throwable.getCause] is itself (loop guard).
     */
    private fun describeCauseChain(exception: Exception): String? {
        val sb = StringBuilder()
        // The chain starts at the cause, so the top-level exception is never repeated here. An
        // exception caused by IOException("x"), itself caused by SocketException("y"), renders
        // "IOException: x > SocketException: y".
        var current: Throwable? = exception.cause
        var depth = 0
        while (current != null && depth < 5) {
            // This only catches a cause that points to itself. Longer cycles such as A > B > A are
            // bounded by the depth limit of 5 instead.
            if (current === current.cause) break
            if (sb.isNotEmpty()) sb.append(" > ")
            sb.append(current.javaClass.simpleName)
            val msg = current.message
            if (msg != null) {
                sb.append(": ").append(msg.take(200))
            }
            current = current.cause
            depth++
        }
        // No causes means an empty builder, which becomes null so the caller skips the "caused_by"
        // field.
        return sb.toString().ifEmpty { null }
    }

    /**
     * Handle exception silently (for background operations)
     */
    fun handleSilent(
        context: Context,
        tag: String,
        operation: String,
        exception: Exception
    ): ExceptionResult {
        val result = categorizeException(exception)
        val message = buildLogMessage(operation, result, null)
        // Unlike handle(), this always logs at WARN, ignores shouldLog, passes no throwable, and
        // does not feed the aggregator.
        MasterLogger.log(
            MasterLogger.Level.WARN,
            MasterLogger.Component.SYSTEM_HEALTH,
            "handle_silent",
            "exception_handled_silent",
            mapOf(
                "tag" to tag,
                "category" to result.category.toString(),
                "message" to message
            )
        )

        return result
    }

    /**
     * Handle exception and return boolean (for operations that return success/failure)
     */
    fun handleAndReturnBoolean(
        context: Context,
        tag: String,
        operation: String,
        exception: Exception,
        defaultValue: Boolean = false
    ): Boolean {
        // The categorization result is discarded. The caller always gets defaultValue, whatever
        // the exception was.
        handle(context, tag, operation, exception)
        return defaultValue
    }

    /**
     * Handle exception and return string (for operations that return strings)
     */
    fun handleAndReturnString(
        context: Context,
        tag: String,
        operation: String,
        exception: Exception,
        defaultValue: String = "Error: ${exception.message}"
    ): String {
        handle(context, tag, operation, exception)
        // The default is built from the exception parameter, so a null message yields "Error:
        // null".
        return defaultValue
    }

    /**
     * Categorize exceptions into appropriate categories
     */
    private fun categorizeException(exception: Exception): ExceptionResult {
        // Order matters here. SocketTimeoutException, ConnectException and UnknownHostException
        // are all IOExceptions, so they must stay above the IOException branch or they would be
        // classified by message text instead. Likewise NumberFormatException extends
        // IllegalArgumentException and must stay above it to count as PARSING_ERROR rather than
        // CONFIGURATION_ERROR.
        return when (exception) {
            // Network-related exceptions
            is SocketTimeoutException -> ExceptionResult(
                category = ExceptionCategory.NETWORK_RETRYABLE,
                isRetryable = true,
                userMessage = "Network timeout occurred. Please try again.",
                technicalMessage = "Socket timeout: ${exception.message}"
            )

            is ConnectException -> ExceptionResult(
                category = ExceptionCategory.NETWORK_RETRYABLE,
                isRetryable = true,
                userMessage = "Connection failed. Please check your network.",
                technicalMessage = "Connection error: ${exception.message}"
            )

            is UnknownHostException -> ExceptionResult(
                category = ExceptionCategory.NETWORK_NON_RETRYABLE,
                isRetryable = false,
                userMessage = "Server not found. Please check the server address.",
                technicalMessage = "Unknown host: ${exception.message}"
            )

            // Network IOException — retryable only when the message names the fault.
            // Other IOExceptions (file permission, disk full, etc.) are NOT retryable.
            is IOException -> {
                // A null message becomes "", which matches none of the keywords, so an IOException
                // without a message is always IO_ERROR. Matching is a case-insensitive substring
                // test: "Connection reset" is retryable, "No space left on device" is not.
                val msg = exception.message?.lowercase() ?: ""
                val isNetworkFault = msg.contains("timeout") || msg.contains("connection") ||
                    msg.contains("network") || msg.contains("socket closed")
                if (isNetworkFault) {
                    ExceptionResult(
                        category = ExceptionCategory.NETWORK_RETRYABLE,
                        isRetryable = true,
                        userMessage = "Network error occurred. Retrying...",
                        technicalMessage = "Network I/O error: ${exception.message}"
                    )
                } else {
                    ExceptionResult(
                        category = ExceptionCategory.IO_ERROR,
                        isRetryable = false,
                        userMessage = "File operation failed.",
                        technicalMessage = "I/O error: ${exception.message}"
                    )
                }
            }

            // Security exceptions
            is SecurityException -> ExceptionResult(
                category = ExceptionCategory.SECURITY_ERROR,
                isRetryable = false,
                userMessage = "Permission denied. Please check app permissions.",
                technicalMessage = "Security error: ${exception.message}"
            )

            // System exceptions
            is IllegalStateException -> ExceptionResult(
                category = ExceptionCategory.SYSTEM_ERROR,
                isRetryable = false,
                userMessage = "System state error occurred.",
                technicalMessage = "Illegal state: ${exception.message}"
            )

            // Parsing exceptions
            is JSONException -> ExceptionResult(
                category = ExceptionCategory.PARSING_ERROR,
                isRetryable = false,
                userMessage = "Data format error occurred.",
                technicalMessage = "JSON parsing error: ${exception.message}"
            )

            is NumberFormatException -> ExceptionResult(
                category = ExceptionCategory.PARSING_ERROR,
                isRetryable = false,
                userMessage = "Invalid number format.",
                technicalMessage = "Number format error: ${exception.message}"
            )

            // Configuration exceptions
            is IllegalArgumentException -> ExceptionResult(
                category = ExceptionCategory.CONFIGURATION_ERROR,
                isRetryable = false,
                userMessage = "Invalid configuration detected.",
                technicalMessage = "Invalid argument: ${exception.message}"
            )

            // Interrupted exceptions are not logged
            is InterruptedException -> ExceptionResult(
                category = ExceptionCategory.SYSTEM_ERROR,
                isRetryable = false,
                userMessage = "Operation was interrupted.",
                technicalMessage = "Thread interrupted: ${exception.message}",
                shouldLog = false
            )

            // Default case
            else -> ExceptionResult(
                category = ExceptionCategory.UNKNOWN_ERROR,
                isRetryable = false,
                userMessage = "An unexpected error occurred.",
                technicalMessage = "Unknown error (${exception.javaClass.simpleName}): ${exception.message}"
            )
        }
    }

    /**
     * Build appropriate log message based on category
     */
    private fun buildLogMessage(operation: String, result: ExceptionResult, customMessage: String?): String {
        val emoji = when (result.category) {
            ExceptionCategory.NETWORK_RETRYABLE -> "🔄"
            ExceptionCategory.NETWORK_NON_RETRYABLE -> "🌐"
            ExceptionCategory.IO_ERROR -> "📁"
            ExceptionCategory.CONFIGURATION_ERROR -> "⚙️"
            ExceptionCategory.SECURITY_ERROR -> "🔒"
            ExceptionCategory.PARSING_ERROR -> "📝"
            ExceptionCategory.SYSTEM_ERROR -> "⚠️"
            ExceptionCategory.UNKNOWN_ERROR -> "❌"
        }

        val retryInfo = if (result.isRetryable) "[RETRYABLE]" else "[NON-RETRYABLE]"

        // The if-expression is appended as a whole. For example: "🔄 sync failed [RETRYABLE]:
        // Socket timeout: Read timed out - retry 2". Without a custom message, the string ends
        // after the technical message.
        return "$emoji $operation failed $retryInfo: ${result.technicalMessage}" +
               if (customMessage != null) " - $customMessage" else ""
    }

    /**
     * Check if an exception is worth retrying
     */
    fun isRetryable(exception: Exception): Boolean {
        // This only categorizes the exception. Nothing is logged or recorded, so it is cheap to
        // call repeatedly.
        return categorizeException(exception).isRetryable
    }

    /**
     * Get user-friendly message for display in UI
     */
    fun getUserMessage(exception: Exception): String {
        // This does not log or record anything. Each call re-runs the categorization.
        return categorizeException(exception).userMessage
    }

    /**
     * Get technical message for debugging
     */
    fun getTechnicalMessage(exception: Exception): String {
        // This is the same text used in the logcat fallback message, without the emoji or retry
        // marker.
        return categorizeException(exception).technicalMessage
    }
}
