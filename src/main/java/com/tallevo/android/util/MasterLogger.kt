/*
 * Writes app log entries to logcat and to an append-only file in the external files directory,
 * with a CSV metrics file beside it, after a profile may downgrade chatty events and a configured
 * level filters them. init() must run first: it merges saved preferences into the config, sets the
 * file paths, rotates oversized files and sets the initialized flag, and log() drops every call
 * until that flag is set. All convenience methods end up in log(), which passes WARN-and-above
 * events to Bx5DailyAggregator, builds an "event=… | op=… | key=value" body, appends it and
 * updates per-component counters read by the dashboard and stats. The remaining functions read the
 * file back (tail export, chunked export, recent lines) or shrink it (clear, post-upload cleanup,
 * rotation, and the midnight move into a bounded pending queue in internal storage). File appends,
 * metric appends and the day-close rename all synchronize on the singleton, so a rename cannot
 * interleave with a write.
 */
package com.tallevo.android.util

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import com.tallevo.android.stats.Bx5DailyAggregator
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Master Logging System - verbose logging for TALLEVO Android
 * 
 * Features:
 * - Real-time structured logging with verbose output
 * - Component-based organization with visual indicators
 * - Performance metrics and system health monitoring
 * - Colored output for visual clarity
 * - Automatic log rotation and management
 * - Thread-safe operations
 */
object MasterLogger {
    
    /**
     * Used only for logcat reports about the logger's own failures; those paths call Log directly
     * instead of log(), so a failure inside logging cannot call back into itself.
     */
    private const val TAG_PREFIX = "TALLEVO_MASTER"
    /**
     * Name of the live log inside master_logs; rotated backups get ".1", ".2" and so on, and
     * cleanupOldLogFiles finds them by the "tallevo_master.log." prefix with its trailing dot.
     */
    private const val LOG_FILE = "tallevo_master.log"
    /**
     * Receives one CSV line per timed operation from recordPerformanceMetric; it is rotated and
     * aged out by the same suffix rules as the log file.
     */
    private const val METRICS_FILE = "tallevo_master_metrics.log"

    /**
     * Lives under internal filesDir, not the external master_logs directory, and holds the
     * closed-day files produced by closeDayToPending.
     */
    private const val PENDING_LOG_DIR = "bx5_pending_logs"
    /**
     * After each day close, the oldest pending names beyond this count are deleted; nine files
     * leave seven.
     */
    private const val MAX_PENDING_LOG_FILES = 7
    
    // Logging Levels with visual indicators
    enum class Level(val priority: Int, val tag: String, val color: String) {
        /**
         * priority drives both the config.level gate in log() and the WARN threshold for the daily
         * aggregator; color is an ANSI escape put before the body when enableColors is on, and
         * RESET closes it.
         */
        TRACE(0, "TRACE", "\u001B[90m"),      // Dark Gray
        DEBUG(1, "DEBUG", "\u001B[34m"),      // Blue  
        INFO(2, "INFO", "\u001B[32m"),        // Green
        WARN(3, "WARN", "\u001B[33m"),        // Yellow
        ERROR(4, "ERROR", "\u001B[31m"),      // Red
        CRITICAL(5, "CRITICAL", "\u001B[91m") // Bright Red
    }
    
    // Component identification with emojis
    enum class Component(val displayName: String, val emoji: String) {
        /**
         * displayName is the logcat tag and the tag field of each file line, and emoji is prefixed
         * to every body; the enum constant name, not displayName, goes to the aggregator and to
         * the metrics CSV.
         */
        SMS_RECEIVER("SMS_RECEIVER", "📱"),
        COMMAND_MANAGER("COMMAND_MANAGER", "🔄"),
        CAMERA_SERVICE("CAMERA_SERVICE", "📷"),
        MOTION("MOTION", "▦"),
        IMAGE_PROCESSOR("IMAGE_PROCESSOR", "🎨"),
        UPLOAD_SERVICE("UPLOAD_SERVICE", "🌐"),
        CRON_SCHEDULER("CRON_SCHEDULER", "⏰"),
        SYSTEM_HEALTH("SYSTEM_HEALTH", "🔧"),
        NETWORK("NETWORK", "🌍"),
        DATABASE("DATABASE", "💾"),
        UI("UI", "🖥️"),
        SECURITY("SECURITY", "🔒"),
        FILE_MANAGER("FILE_MANAGER", "📁"),
        CAPTURE_ENGINE("CAPTURE_ENGINE", "📸"),
        BOOT_RECEIVER("BOOT_RECEIVER", "🚀"),
        CONFIG_MANAGER("CONFIG_MANAGER", "⚙️"),
        WORKER("WORKER", "👷"),
        WIRED_COMMISSIONING("WIRED_COMMISSIONING", "🔌")
    }
    
    // Logging Profiles
    enum class LoggingProfile(val description: String, val verbosePatterns: Map<String, Level>) {
        /**
         * Each key is a case-insensitive substring that getEffectiveLevel matches against both the
         * operation and the message; a matching INFO-or-higher event is rewritten to DEBUG, so
         * with config.level INFO it is dropped, while with the default config.level DEBUG it still
         * appears, but as DEBUG.
         */
        PRODUCTION("Minimal logging for production deployment - aggressive reduction (~70%)", mapOf(
            "device_admin_diagnostics_start" to Level.DEBUG,
            "active_device_admins" to Level.DEBUG,
            "device_admin_found" to Level.DEBUG,
            "camera_policy_check" to Level.DEBUG,
            "camera_already_enabled" to Level.DEBUG,
            "camera_enable_verification" to Level.DEBUG,
            "camera_provider_request" to Level.DEBUG,
            "camera_provider_listener" to Level.DEBUG,
            "camera_provider_get" to Level.DEBUG,
            "camera_provider_obtained" to Level.DEBUG,
            "camera_id_specified" to Level.DEBUG,
            "camera_selected" to Level.DEBUG,
            "resolution_selected" to Level.DEBUG,
            "target_resolution_set" to Level.DEBUG,
            "rotation_handling" to Level.DEBUG,
            "capture_mode_set" to Level.DEBUG,
            "image_capture_configured" to Level.DEBUG,
            "previous_bindings_released" to Level.DEBUG,
            "bind_to_lifecycle_attempt" to Level.DEBUG,
            "camera_filter_match" to Level.DEBUG,
            "bind_to_lifecycle_success" to Level.DEBUG,
            "focus_mode_set" to Level.DEBUG,
            "noise_reduction_set" to Level.DEBUG,
            "edge_enhancement_set" to Level.DEBUG,
            "white_balance_set" to Level.DEBUG,
            "take_picture_call" to Level.DEBUG,
            "take_picture_called" to Level.DEBUG,
            "timeout_watchdog_start" to Level.DEBUG,
            "applying_physical_rotation" to Level.DEBUG,
            "rotation_applied" to Level.DEBUG,
            "upscaling_required" to Level.DEBUG,
            "upscale_start" to Level.DEBUG,
            "target_dimensions_calculated" to Level.DEBUG,
            "upscale_method_start" to Level.DEBUG,
            "bitmap_created" to Level.DEBUG,
            "upscale_canvas_complete" to Level.DEBUG,
            "post_processing_disabled" to Level.DEBUG,
            "parse_command_start" to Level.DEBUG,
            "parse_size" to Level.DEBUG,
            "parse_camera" to Level.DEBUG,
            "parse_post_action" to Level.DEBUG,
            "parse_command_complete" to Level.DEBUG,
            "camera_wide_selected" to Level.DEBUG,
            "convert_to_capture_settings" to Level.DEBUG,
            "command_parse_start" to Level.DEBUG,
            "command_parse_success" to Level.DEBUG,
            "command_enqueue" to Level.DEBUG,
            "command_enqueued" to Level.DEBUG,
            "command_received" to Level.DEBUG,
            "command_execute_start" to Level.DEBUG,
            "Starting execution" to Level.DEBUG,
            "http_request_headers" to Level.DEBUG,
            "http_request_method" to Level.DEBUG,
            "http_client_creation" to Level.DEBUG,
            "http_request_created" to Level.DEBUG,
            "intent_extras" to Level.DEBUG,
            "intent_action" to Level.DEBUG,
            "command_source_set" to Level.DEBUG,
            "default_timeout_used" to Level.DEBUG,
            "grace_period_start" to Level.DEBUG,
            "service_created" to Level.DEBUG,
            "start_command_called" to Level.DEBUG,
            "command_found" to Level.DEBUG,
            "timeout_configured" to Level.DEBUG,
            "command_manager_get" to Level.DEBUG,
            "command_manager_health_check" to Level.DEBUG,
            "execute_command_call" to Level.DEBUG,
            "execute_command_call_completed" to Level.DEBUG,
            "unbind_camera_before_stop" to Level.DEBUG,
            "line_comparison_attempt" to Level.DEBUG,
            "scheduling_cron_task" to Level.DEBUG,
            "constraints_satisfied" to Level.DEBUG,
            "unbind_camera_start" to Level.DEBUG,
            "unbinding_all" to Level.DEBUG,
            "unbind_camera_success" to Level.DEBUG,
            "image_file_read" to Level.DEBUG,
            "temp_file_created" to Level.DEBUG,
            "upload_enqueued" to Level.DEBUG,
            "upload_queued_async" to Level.DEBUG,
            "photo_upload_worker_start" to Level.DEBUG
        )),
        /**
         * The default profile in LoggingConfig; it downgrades only the device admin diagnostics
         * and line comparison events.
         */
        DEVELOPMENT("Balanced logging for development and testing", mapOf(
            "device_admin_diagnostics_start" to Level.DEBUG,
            "active_device_admins" to Level.DEBUG,
            "device_admin_found" to Level.DEBUG,
            "line_comparison_attempt" to Level.DEBUG
        )),
        /**
         * With no patterns and an early return in getEffectiveLevel, this profile never rewrites a
         * level.
         */
        DEBUG("Full verbose logging for debugging", emptyMap())
    }
    
    // Configuration for performance tuning
    data class LoggingConfig(
        val enabled: Boolean = true,
        val level: Level = Level.DEBUG,
        val enableColors: Boolean = true,
        val enableFileLogging: Boolean = true,
        val enableStructuredFormat: Boolean = true,
        val maxFileSizeMb: Int = 10,
        val maxBackupFiles: Int = 3,
        val enableMetrics: Boolean = true,
        val enableSystemHealth: Boolean = true,
        val maxExportSizeMb: Int = 10,
        val bufferMaxLines: Int = 1000,
        val autoCleanupAfterUpload: Boolean = true,  // Auto-reset after successful upload
        val retainDays: Int = 3,  // Days to retain old log files
        val enableChunking: Boolean = false,  // Enable chunked export for large files
        val enableCompression: Boolean = true,  // Enable compression
        val compressionLevel: Int = 6,  // Compression level
        val profile: LoggingProfile = LoggingProfile.DEVELOPMENT  // Logging profile for verbosity control
    )
    
    /**
     * Holds the application context taken in init rather than the caller's context.
     */
    private var appContext: Context? = null
    /**
     * Set true only after both file paths are assigned and checked for rotation; a disabled
     * config, or an exception before that point, leaves it false and log() returns at once.
     */
    private var initialized = false
    /**
     * Null until init builds the paths; several methods dereference it with !!, and their own
     * catch blocks absorb the exception when init has not run.
     */
    private var logFile: File? = null
    private var metricsFile: File? = null
    /**
     * Replaced as a whole by init, updateConfig, switchProfile and forceRotationAndCleanup, each
     * assigning a new immutable copy; readers use whichever instance was assigned last.
     */
    private var config = LoggingConfig()
    /**
     * Fixed for the life of the process as "ML_<epoch millis>_<four digits>"; getLogStats parses
     * the millis back out to compute uptime.
     */
    private val sessionId = generateSessionId()
    /**
     * Feeds generateOperationId; it starts at 0, so the first id uses 1.
     */
    private val operationCounter = AtomicLong(0)
    /**
     * Kept to the newest 1000 entries by recordPerformanceMetric, which locks on this list itself
     * rather than on the object.
     */
    private val performanceMetrics = mutableListOf<PerformanceMetric>()
    /**
     * Entries are created on the first counted log for a component and updated under a lock on the
     * ComponentStats instance, because its fields are plain vars.
     */
    private val componentStats = ConcurrentHashMap<Component, ComponentStats>()
    
    /**
     * timestamp defaults to construction time, which in withTiming is just after the timed block
     * returns.
     */
    data class PerformanceMetric(
        val component: Component,
        val operation: String,
        val executionTimeMs: Long,
        val timestamp: Long = System.currentTimeMillis()
    )
    
    /**
     * Counts only entries that passed the level gate, judged by their effective level; the
     * dashboard divides totalExecutionTime by totalOperations for its average.
     */
    private data class ComponentStats(
        var totalOperations: Long = 0,
        var totalExecutionTime: Long = 0,
        var errorCount: Long = 0,
        var lastActivity: Long = System.currentTimeMillis()
    )
    
    /**
     * Value holder that systemHealth turns into metadata keys; the defaults let a caller fill in
     * only what it measured.
     */
    data class SystemMetrics(
        val memoryUsageMb: Long = 0,
        val batteryLevel: Int = 0,
        val networkStatus: String = "UNKNOWN",
        val activeThreads: Int = 0,
        val queueSize: Int = 0,
        val successRate: Float = 0f
    )
    
    /**
     * Initialize the master logging system with configuration
     */
    fun init(context: Context, initialConfig: LoggingConfig = LoggingConfig()) {
        // Keeps the application context, so the singleton holds no reference to a shorter-lived
        // caller context.
        appContext = context.applicationContext
        // Saved preferences override six fields of initialConfig, so a value stored by
        // updateConfig or switchProfile wins over the argument on later launches.
        config = loadConfigFromPreferences(context, initialConfig)
        
        // With logging disabled no paths are set and no files are touched, so every later log(),
        // export and cleanup finds nothing to do.
        if (!config.enabled) {
            initialized = false
            return
        }
        
        try {
            // Initialize log file in external files directory
            val logDir = File(context.getExternalFilesDir(null), "master_logs")
            // If the directory cannot be created, the failure appears later as a caught exception
            // in writeToFile, reported only to logcat.
            if (!logDir.exists()) {
                logDir.mkdirs()
            }
            // These are paths only; the first append creates a missing file, because
            // FileOutputStream in append mode creates it.
            logFile = File(logDir, LOG_FILE)
            metricsFile = File(logDir, METRICS_FILE)
            
            // Initialize files and rotate if needed
            rotateFileIfNeeded(logFile!!)
            // Rotation runs once at start-up against maxFileSizeMb; a 12 MB log with the default
            // 10 MB limit becomes tallevo_master.log.1 and a new empty file takes its name.
            rotateFileIfNeeded(metricsFile!!)
            
            // Must be set before the log() calls below, or the initialized check would drop them.
            initialized = true
            
            // Log initialization with system info
            log(Level.INFO, Component.SYSTEM_HEALTH, "INIT", "Master logging system initialized", 
                mapOf("session_id" to sessionId, "config" to config.toString()))
            
            // Log system information
            logSystemInfo(context)
            
        } catch (e: Exception) {
            // Uses Log directly, since log() is not usable when init did not finish.
            Log.e(TAG_PREFIX, "Failed to initialize master logging", e)
            ExceptionHandler.handle(context, "MasterLogger", "init", e, 
                "Master logging initialization failed")
        }
    }
    
    /**
     * Core logging method - ALL logging must go through this method
     */
    fun log(
        level: Level,
        component: Component,
        operation: String,
        message: String,
        metadata: Map<String, Any> = emptyMap(),
        throwable: Throwable? = null
    ) {
        // Nothing happens before a successful init, not even the aggregator call below.
        if (!initialized) return

        // Stats are recorded from the original level, before the profile downgrade
        // and the configured level gate
        if (level.priority >= Level.WARN.priority) {
            // Only WARN, ERROR and CRITICAL reach the aggregator; TRACE, DEBUG and INFO never do,
            // whatever the profile.
            try {
                // Gets the enum constant name and the raw message and metadata, not the formatted
                // body with emoji and key=value pairs.
                Bx5DailyAggregator.recordLogEvent(level.tag, component.name, message, metadata, throwable)
            } catch (_: Exception) {
                // stats must never break logging
            }
        }

        // Any exception from formatting or output is caught and reported to logcat, so a logging
        // failure never reaches the caller.
        try {
            // Apply profile-based verbosity control
            val effectiveLevel = getEffectiveLevel(level, operation, message)

            // Check if log level is allowed
            if (effectiveLevel.priority < config.level.priority) return
            
            // A new SimpleDateFormat per call means no formatter instance is shared between
            // threads; the default locale decides the digits.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                .format(Date())
            
            // Create structured log message (state, not narrative pattern)
            val structuredMessage = buildStructuredMessage(operation, message, metadata)
            // Example body: "📷 event=Captured | op=CAPTURE | width=4000 | height=3000".
            val emojiMessage = "${component.emoji} $structuredMessage"
            
            // Write to file if enabled
            if (config.enableFileLogging) {
                // With file logging off, the entry still goes to logcat and still counts in the
                // component stats.
                writeToFile(timestamp, effectiveLevel, component, emojiMessage, throwable)
            }
            
            // Write to logcat
            writeToLogcat(effectiveLevel, component, emojiMessage, throwable)
            
            // Update component statistics
            updateComponentStats(component, effectiveLevel)
            
        } catch (e: Exception) {
            // Reported with TAG_PREFIX directly, since calling log() here could fail the same way
            // again.
            Log.e(TAG_PREFIX, "Error in master logging", e)
        }
    }
    
    /**
     * Log with timing measurement for performance monitoring
     */
    fun <T> withTiming(
        component: Component,
        operation: String,
        message: String,
        metadata: Map<String, Any> = emptyMap(),
        block: () -> T
    ): T {
        // If block throws, the exception propagates before any log entry or metric is written.
        val startTime = System.currentTimeMillis()
        val result = block()
        val executionTime = System.currentTimeMillis() - startTime
        
        val metadataWithTiming = metadata.toMutableMap()
        // The duration appears twice in the entry, as a message suffix and as this key; a caller
        // key with the same name is overwritten, and the caller's map is left as it was because
        // this is a copy.
        metadataWithTiming["execution_time_ms"] = executionTime
        
        // Always logged at INFO, so a profile pattern that matches the operation or message
        // downgrades it like any other entry.
        log(Level.INFO, component, operation, "$message (${executionTime}ms)", metadataWithTiming)
        
        if (config.enableMetrics) {
            // The metric is recorded even when the level gate filtered the log entry out.
            recordPerformanceMetric(PerformanceMetric(component, operation, executionTime))
        }
        
        return result
    }
    
    /**
     * Convenience methods for common logging scenarios
     */
    fun sms(level: Level, operation: String, message: String, commandId: String? = null, metadata: Map<String, Any> = emptyMap()) {
        // A given commandId overrides any command_id key already in metadata; the copy leaves the
        // caller's map unchanged.
        val finalMetadata = metadata.toMutableMap()
        if (commandId != null) finalMetadata["command_id"] = commandId
        log(level, Component.SMS_RECEIVER, operation, message, finalMetadata)
    }
    
    /**
     * Same command_id merge as sms, tagged COMMAND_MANAGER.
     */
    fun command(level: Level, operation: String, message: String, commandId: String? = null, metadata: Map<String, Any> = emptyMap()) {
        val finalMetadata = metadata.toMutableMap()
        if (commandId != null) finalMetadata["command_id"] = commandId
        log(level, Component.COMMAND_MANAGER, operation, message, finalMetadata)
    }
    
    /**
     * settings is flattened with toString(), so that class's toString decides what reaches the
     * log.
     */
    fun camera(level: Level, operation: String, message: String, settings: Any? = null, metadata: Map<String, Any> = emptyMap()) {
        val finalMetadata = metadata.toMutableMap()
        if (settings != null) finalMetadata["settings"] = settings.toString()
        log(level, Component.CAMERA_SERVICE, operation, message, finalMetadata)
    }
    
    /**
     * This and the wrappers below only fix the Component; the caller's level is still open to
     * profile downgrade and the level gate.
     */
    fun upload(level: Level, operation: String, message: String, metadata: Map<String, Any> = emptyMap()) {
        log(level, Component.UPLOAD_SERVICE, operation, message, metadata)
    }
    
    fun cron(level: Level, operation: String, message: String, metadata: Map<String, Any> = emptyMap()) {
        log(level, Component.CRON_SCHEDULER, operation, message, metadata)
    }
    
    fun network(level: Level, operation: String, message: String, metadata: Map<String, Any> = emptyMap()) {
        log(level, Component.NETWORK, operation, message, metadata)
    }
    
    fun ui(level: Level, operation: String, message: String, metadata: Map<String, Any> = emptyMap()) {
        log(level, Component.UI, operation, message, metadata)
    }
    
    fun worker(level: Level, operation: String, message: String, metadata: Map<String, Any> = emptyMap()) {
        log(level, Component.WORKER, operation, message, metadata)
    }
    
    /**
     * System health monitoring
     */
    fun systemHealth(operation: String, message: String, metrics: SystemMetrics? = null) {
        // Null metrics gives an entry with no metadata.
        val metadata = if (metrics != null) {
            mapOf(
                "memory_mb" to metrics.memoryUsageMb,
                "battery_level" to metrics.batteryLevel,
                "network_status" to metrics.networkStatus,
                "active_threads" to metrics.activeThreads,
                "queue_size" to metrics.queueSize,
                "success_rate" to metrics.successRate
            )
        } else emptyMap()
        
        // Fixed at INFO, so config.level WARN or higher hides it.
        log(Level.INFO, Component.SYSTEM_HEALTH, operation, message, metadata)
    }
    
    /**
     * Success tracking with emphasis
     */
    fun success(component: Component, operation: String, message: String, metadata: Map<String, Any> = emptyMap()) {
        // The ✅ prefix is part of the message, so it appears after event= in the file and logcat
        // bodies and is also part of what profile patterns are matched against.
        log(Level.INFO, component, operation, "✅ $message", metadata)
    }
    
    /**
     * Failure tracking with emphasis
     */
    fun failure(component: Component, operation: String, message: String, throwable: Throwable? = null, metadata: Map<String, Any> = emptyMap()) {
        // ERROR reaches the aggregator and, if it passes the gate, raises the component's
        // errorCount, unless a profile pattern matches and rewrites it to DEBUG.
        log(Level.ERROR, component, operation, "❌ $message", metadata, throwable)
    }
    
    /**
     * Progress tracking
     */
    fun progress(component: Component, operation: String, message: String, metadata: Map<String, Any> = emptyMap()) {
        // Logged at INFO with a 🔄 prefix in the message.
        log(Level.INFO, component, operation, "🔄 $message", metadata)
    }
    
    /**
     * Generate operation ID for tracking
     */
    fun generateOperationId(): String {
        // The third call in a process returns "OP_3_<current millis>"; the counter resets only
        // when the process restarts.
        val counter = operationCounter.incrementAndGet()
        return "OP_${counter}_${System.currentTimeMillis()}"
    }
    
    /**
     * Get system health dashboard
     */
    fun getSystemHealthDashboard(): String {
        val stats = componentStats.values
        val totalOps = stats.sumOf { it.totalOperations }
        val totalErrors = stats.sumOf { it.errorCount }
        // With 200 counted entries and 10 of them ERROR or CRITICAL, this gives (190*100)/200 =
        // 95.0%; with no entries it reports 0 rather than dividing by zero.
        val successRate = if (totalOps > 0) ((totalOps - totalErrors) * 100f / totalOps) else 0f
        
        return buildString {
            appendLine("📊 MASTER LOGGER DASHBOARD")
            // Uses the private String.times operator defined below to draw a line of 50 "="
            // characters.
            appendLine("=" * 50)
            appendLine("Session ID: $sessionId")
            appendLine("Total Operations: $totalOps")
            appendLine("Success Rate: ${String.format("%.1f", successRate)}%")
            appendLine("Active Components: ${componentStats.size}")
            appendLine("Config: $config")
            appendLine()
            appendLine("📈 COMPONENT STATISTICS:")
            
            // Each row's average is integer division of totalExecutionTime by totalOperations, so
            // 250 ms over 3 entries prints 83ms; a component that has never logged has no row.
            componentStats.forEach { (component, stats) ->
                val avgTime = if (stats.totalOperations > 0) stats.totalExecutionTime / stats.totalOperations else 0
                appendLine("${component.emoji} ${component.displayName}:")
                appendLine("  Operations: ${stats.totalOperations}")
                appendLine("  Avg Time: ${avgTime}ms")
                appendLine("  Errors: ${stats.errorCount}")
                // Shows only the HH:mm:ss of the last counted entry, with no date.
                appendLine("  Last Activity: ${formatTimestamp(stats.lastActivity)}")
            }
        }
    }
    
    /**
     * Export master logs with size limit
     */
    fun exportLogs(): String {
        // Delegates with the 1 MiB default limit.
        return exportLogsWithLimit()  // Use limited export to avoid memory overflow
    }
    
    /**
     * Export master logs with size limit - reads only the most recent portion
     * @param maxSizeBytes Maximum bytes to export (default: 1MB)
     * @return String containing the most recent logs up to the size limit
     */
    fun exportLogsWithLimit(maxSizeBytes: Int = 1_048_576): String {
        // Returns the whole file when it fits, otherwise its tail starting after the first newline
        // and headed by a truncation notice; a missing file or path gives a fixed message, and a
        // read error returns an error string instead of throwing.
        return try {
            logFile?.let { file ->
                if (file.exists()) {
                    val fileSize = file.length()
                    
                    // Limit and size are both in bytes, so a file of exactly maxSizeBytes is
                    // returned whole.
                    if (fileSize <= maxSizeBytes) {
                        // File is small enough, read it all
                        file.readText()
                    } else {
                        // File is too large, read only the last maxSizeBytes
                        log(Level.INFO, Component.SYSTEM_HEALTH, "EXPORT_LOGS_LIMITED", 
                            "Log file exceeds limit, truncating", 
                            mapOf(
                                "file_size" to fileSize,
                                "limit_bytes" to maxSizeBytes,
                                "percentage_kept" to "%.1f%%".format(maxSizeBytes.toDouble() / fileSize * 100)
                            ))
                        
                        // Use RandomAccessFile to read only the most recent data
                        RandomAccessFile(file, "r").use { raf ->
                            val buffer = ByteArray(maxSizeBytes)
                            // A 3,000,000-byte file with the 1,048,576 limit seeks to 1,951,424
                            // and reads the last 1,048,576 bytes; percentage_kept above reports
                            // "35.0%".
                            val startPosition = (fileSize - maxSizeBytes).coerceAtLeast(0)
                            
                            raf.seek(startPosition)
                            // read may return fewer bytes than asked for; bytesRead bounds the
                            // decoded String, so unfilled buffer bytes are left out.
                            val bytesRead = raf.read(buffer, 0, maxSizeBytes)
                            
                            // Find the first newline to avoid partial lines
                            var content = String(buffer, 0, bytesRead, Charsets.UTF_8)
                            val firstNewline = content.indexOf('\n')
                            // With no newline, or one at index 0, the text stays as it is;
                            // otherwise everything up to and including the first newline, which is
                            // likely a partial line, is dropped.
                            if (firstNewline > 0) {
                                content = content.substring(firstNewline + 1)
                            }
                            
                            // Add truncation notice at the beginning
                            "=== LOG TRUNCATED - Showing most recent ${content.length} bytes of $fileSize total ===\n$content"
                        }
                    }
                } else {
                    "No master logs available"
                }
            } ?: "No master logs available"
        } catch (e: Exception) {
            // The error goes through log() itself, so it lands in the same file that could not be
            // read.
            log(Level.ERROR, Component.SYSTEM_HEALTH, "EXPORT_LOGS_ERROR", 
                "Error reading master logs", 
                mapOf("error" to (e.message ?: "Unknown error")), e)
            "Error reading master logs: ${e.message}"
        }
    }
    
    /**
     * Clear master logs
     */
    fun clearLogs() {
        // Only files that exist are deleted and recreated; a missing one stays missing until the
        // next append creates it.
        try {
            logFile?.let { file ->
                if (file.exists()) {
                    file.delete()
                    file.createNewFile()
                }
            }
            metricsFile?.let { file ->
                if (file.exists()) {
                    file.delete()
                    file.createNewFile()
                }
            }
            // In-memory metrics and component stats are reset too, so the dashboard starts again
            // from zero.
            performanceMetrics.clear()
            componentStats.clear()
            
            // Written after the clearing, so it becomes the first line of the empty log and the
            // first count in componentStats.
            log(Level.INFO, Component.SYSTEM_HEALTH, "CLEAR_LOGS", "All master logs cleared")
        } catch (e: Exception) {
            Log.e(TAG_PREFIX, "Error clearing master logs", e)
        }
    }
    
    /**
     * Update configuration dynamically
     */
    fun updateConfig(context: Context, newConfig: LoggingConfig) {
        // Takes effect at the next log() call; log() checks initialized, not config.enabled, so a
        // changed enabled flag acts through the saved preference at the next init.
        config = newConfig
        // Only the six preference-backed fields survive a restart; the rest fall back to the
        // initialConfig passed to init on the next launch.
        saveConfigToPreferences(context, config)
        // Written under the new config, so a higher level can hide this very entry.
        log(Level.INFO, Component.SYSTEM_HEALTH, "CONFIG_UPDATE", "Configuration updated", 
            mapOf("new_config" to newConfig.toString()))
    }

    /**
     * Switch logging profile dynamically
     */
    fun switchProfile(context: Context, newProfile: LoggingProfile) {
        val oldProfile = config.profile
        // Only the profile changes; level, colors and every other field keep their current values.
        config = config.copy(profile = newProfile)
        saveConfigToPreferences(context, config)

        // downgraded_events is the number of patterns in the new profile, 4 for DEVELOPMENT, not a
        // count of events already downgraded.
        log(Level.INFO, Component.SYSTEM_HEALTH, "PROFILE_SWITCHED", "Logging profile changed",
            mapOf(
                "old_profile" to oldProfile.name,
                "new_profile" to newProfile.name,
                "description" to newProfile.description,
                "downgraded_events" to newProfile.verbosePatterns.size
            ))
    }

    /**
     * Get information about current logging profile
     */
    fun getProfileInfo(): Map<String, Any> {
        // available_profiles lists all three enum names in declaration order.
        return mapOf(
            "current_profile" to config.profile.name,
            "description" to config.profile.description,
            "downgraded_events" to config.profile.verbosePatterns.size,
            "available_profiles" to LoggingProfile.values().map { it.name }
        )
    }

    /**
     * Get recent logs for pre-upload buffering with line limit
     * Returns only the most recent logs up to maxLines
     */
    fun getRecentLogs(maxLines: Int = config.bufferMaxLines): String {
        return try {
            logFile?.let { file ->
                if (file.exists()) {
                    // Read all lines and take only the most recent ones
                    val lines = file.readLines().takeLast(maxLines)
                    val totalLines = file.readLines().size
                    
                    val header = if (totalLines > maxLines) {
                        "=== RECENT LOGS - Showing last $maxLines lines of $totalLines total ===\n"
                    } else {
                        "=== ALL LOGS - $totalLines lines ===\n"
                    }
                    
                    // This DEBUG entry is appended after the read, so it is not in the returned
                    // text.
                    log(Level.DEBUG, Component.SYSTEM_HEALTH, "GET_RECENT_LOGS", "Retrieved recent logs",
                        mapOf("requested_lines" to maxLines, "returned_lines" to lines.size, "total_lines" to totalLines))
                    
                    header + lines.joinToString("\n")
                } else {
                    "No logs available"
                }
            } ?: "No logs available"
        } catch (e: Exception) {
            log(Level.ERROR, Component.SYSTEM_HEALTH, "GET_RECENT_LOGS_ERROR", "Error reading recent logs",
                mapOf("error" to (e.message ?: "Unknown error")), e)
            "Error reading recent logs: ${e.message}"
        }
    }
    
    /**
     * Get logging statistics
     */
    fun getLogStats(): Map<String, Any> {
        // Any exception, including a failed read, turns the whole result into a single error
        // entry.
        return try {
            val file = logFile
            val fileSize = if (file?.exists() == true) file.length() else 0
            val metricsFileSize = if (metricsFile?.exists() == true) metricsFile!!.length() else 0
            // The line count comes from reading every line of the log file into memory.
            val lineCount = if (file?.exists() == true) file.readLines().size else 0
            
            // uptime_ms parses the millis between "ML_" and the next "_" of sessionId, so uptime
            // counts from the first use of this object, not from init.
            mapOf(
                "session_id" to sessionId,
                "initialized" to initialized,
                "config" to config,
                "file_size_bytes" to fileSize,
                "file_size_mb" to String.format("%.2f", fileSize / (1024.0 * 1024.0)),
                "metrics_size_bytes" to metricsFileSize,
                "line_count" to lineCount,
                "component_count" to componentStats.size,
                "performance_metrics_count" to performanceMetrics.size,
                "total_operations" to componentStats.values.sumOf { it.totalOperations },
                "total_errors" to componentStats.values.sumOf { it.errorCount },
                "uptime_ms" to (System.currentTimeMillis() - sessionId.substringAfter("ML_").substringBefore("_").toLongOrNull()!!)
            )
        } catch (e: Exception) {
            mapOf("error" to (e.message ?: "Unknown error"))
        }
    }
    
    /**
     * Perform cleanup after successful upload
     * Implements complete deletion approach for maximum space savings
     */
    fun performPostUploadCleanup() {
        // Does nothing unless auto-cleanup is on and init has succeeded.
        if (!config.autoCleanupAfterUpload || !initialized) return
        
        try {
            // This start entry is appended before the deletion and is removed along with
            // everything else.
            log(Level.INFO, Component.SYSTEM_HEALTH, "POST_UPLOAD_CLEANUP", 
                "Starting post-upload cleanup - complete deletion", 
                mapOf("config" to config.toString()))
            
            // Complete deletion approach
            logFile?.let { file ->
                val sizeBeforeCleanup = if (file.exists()) file.length() else 0L
                
                // A missing or empty log is left alone, and no success entry is written.
                if (file.exists() && sizeBeforeCleanup > 0) {
                    // Complete deletion and recreation
                    file.delete()
                    // After recreation the success entry below becomes the first line of the new
                    // file; before_size_mb and space_freed_mb always carry the same value.
                    file.createNewFile()
                    
                    val savedMb = sizeBeforeCleanup / (1024.0 * 1024.0)
                    log(Level.INFO, Component.SYSTEM_HEALTH, "POST_UPLOAD_CLEANUP_SUCCESS", 
                        "Log file completely deleted and recreated", 
                        mapOf(
                            "before_size_bytes" to sizeBeforeCleanup,
                            "before_size_mb" to "%.2f".format(savedMb),
                            "after_size_bytes" to 0,
                            "space_freed_mb" to "%.2f".format(savedMb)
                        ))
                }
            }
            
            // Clean up old log files if retention is configured
            if (config.retainDays > 0) {
                // Deletes rotated backups older than retainDays; the live files never match,
                // because their names lack the trailing dot of the backup prefix.
                cleanupOldLogFiles()
            }
            
        } catch (e: Exception) {
            log(Level.ERROR, Component.SYSTEM_HEALTH, "POST_UPLOAD_CLEANUP_ERROR", 
                "Error during post-upload cleanup", 
                mapOf("error" to (e.message ?: "unknown")), e)
        }
    }
    
    /**
     * Clean up old log files based on retention policy
     */
    private fun cleanupOldLogFiles() {
        // Also guards direct callers such as forceRotationAndCleanup; zero or a negative value
        // turns age-based deletion off.
        if (config.retainDays <= 0) return
        
        try {
            val dir = logFile?.parentFile ?: return
            // retainDays 3 puts the cutoff 259,200,000 ms before now, and only backups last
            // modified before it are chosen; a listFiles failure gives an empty array, so nothing
            // is deleted.
            val cutoffTime = System.currentTimeMillis() - (config.retainDays * 24 * 60 * 60 * 1000L)
            
            // Clean up old rotated files
            val oldFiles = dir.listFiles { file ->
                file.isFile && (file.name.startsWith("$LOG_FILE.") || 
                               file.name.startsWith("$METRICS_FILE.")) &&
                file.lastModified() < cutoffTime
            } ?: emptyArray()
            
            var deletedCount = 0
            var deletedBytes = 0L
            
            // Sizes are summed before each delete, so deletedBytes includes files whose delete()
            // failed, while deletedCount does not.
            oldFiles.forEach { file ->
                deletedBytes += file.length()
                if (file.delete()) {
                    deletedCount++
                }
            }
            
            // Nothing is logged when no file qualified or none could be deleted.
            if (deletedCount > 0) {
                log(Level.INFO, Component.SYSTEM_HEALTH, "OLD_FILES_CLEANUP", 
                    "Cleaned up old log files", 
                    mapOf(
                        "files_deleted" to deletedCount,
                        "size_freed_bytes" to deletedBytes,
                        "size_freed_mb" to "%.2f".format(deletedBytes / (1024.0 * 1024.0)),
                        "retention_days" to config.retainDays
                    ))
            }
            
        } catch (e: Exception) {
            log(Level.ERROR, Component.SYSTEM_HEALTH, "OLD_FILES_CLEANUP_ERROR", 
                "Error cleaning up old files", 
                mapOf("error" to (e.message ?: "Unknown error")), e)
        }
    }
    
    /**
     * Force log rotation and cleanup
     * Useful for manual maintenance or automatic scheduling
     */
    fun forceRotationAndCleanup() {
        try {
            // Written before rotation, so this entry ends up in the backup, not in the new live
            // file.
            log(Level.INFO, Component.SYSTEM_HEALTH, "FORCE_ROTATION", 
                "Manual rotation requested")
            
            // Temporarily disable size check to force rotation
            val oldMaxSize = config.maxFileSizeMb
            // With the limit at 0 bytes, rotateFileIfNeeded rotates any file longer than zero; an
            // empty file is left where it is.
            config = config.copy(maxFileSizeMb = 0)
            
            // The finally block restores the limit even when a !! on an unset path throws, so a
            // caught error does not leave maxFileSizeMb at 0.
            try {
                // Rotate both files
                rotateFileIfNeeded(logFile!!)
                rotateFileIfNeeded(metricsFile!!)
            } finally {
                // Restore original config
                config = config.copy(maxFileSizeMb = oldMaxSize)
            }
            
            // Perform old file cleanup
            cleanupOldLogFiles()
            
            // Goes to the fresh live file, so it is usually its first line.
            log(Level.INFO, Component.SYSTEM_HEALTH, "FORCE_ROTATION_SUCCESS", 
                "Manual rotation completed")
                
        } catch (e: Exception) {
            log(Level.ERROR, Component.SYSTEM_HEALTH, "FORCE_ROTATION_ERROR", 
                "Error during forced rotation", 
                mapOf("error" to (e.message ?: "Unknown error")), e)
        }
    }
    
    /**
     * Export logs in chunks for large files
     * Returns a list of log chunks, each under the specified max size
     * @param maxChunkSizeBytes Maximum size per chunk (default: 4MB)
     * @return List of log chunks as strings
     */
    fun exportInChunks(maxChunkSizeBytes: Int = 4_194_304): List<String> {
        // A log within the limit comes back as one element with no header; a larger one is split
        // along line boundaries by chunkText, each piece headed "=== LOG CHUNK n"; a missing file
        // or an error gives a one-element list holding a message.
        return try {
            logFile?.let { file ->
                if (file.exists()) {
                    val fileSize = file.length()
                    
                    if (fileSize <= maxChunkSizeBytes) {
                        // File fits in single chunk
                        log(Level.DEBUG, Component.SYSTEM_HEALTH, "EXPORT_CHUNKS",
                            "File within limit, single chunk",
                            mapOf("file_size" to fileSize, "max_chunk_size" to maxChunkSizeBytes, "chunks" to 1))
                        // Only this single-chunk path returns the text with no chunk header.
                        listOf(file.readText())
                    } else {
                        // Need to split into chunks
                        val chunks = chunkText(file.readText(), maxChunkSizeBytes)
                        
                        log(Level.INFO, Component.SYSTEM_HEALTH, "EXPORT_CHUNKS_SUCCESS",
                            "Logs split into chunks",
                            mapOf(
                                "total_size_bytes" to fileSize,
                                "total_size_mb" to "%.2f".format(fileSize / (1024.0 * 1024.0)),
                                "chunk_count" to chunks.size,
                                "max_chunk_size_mb" to "%.2f".format(maxChunkSizeBytes / (1024.0 * 1024.0))
                            ))
                        
                        chunks
                    }
                } else {
                    listOf("No master logs available")
                }
            } ?: listOf("No master logs available")
        } catch (e: Exception) {
            log(Level.ERROR, Component.SYSTEM_HEALTH, "EXPORT_CHUNKS_ERROR",
                "Error splitting logs into chunks",
                mapOf("error" to (e.message ?: "Unknown error")), e)
            listOf("Error reading master logs: ${e.message}")
        }
    }
    
    /**
     * Split text content into chunks of maximum size
     * Ensures chunks don't split in the middle of a line
     */
    fun chunkText(content: String, maxChunkSizeBytes: Int): List<String> {
        // Size is measured in UTF-8 bytes, so multi-byte characters such as the component emojis
        // count as several bytes each.
        val bytes = content.toByteArray(Charsets.UTF_8)
        if (bytes.size <= maxChunkSizeBytes) {
            // Empty content gives an empty list; any other content within the limit comes back
            // unchanged, without a header.
            return if (content.isEmpty()) emptyList() else listOf(content)
        }
        
        val chunks = mutableListOf<String>()
        val currentChunk = StringBuilder()
        var currentSize = 0
        var chunkNumber = 1
        
        // With a limit of 10, "aaaa\nbbbb\ncc" (12 bytes) yields chunk 1 "aaaa\nbbbb\n" (5+5 = 10,
        // not over the limit) and chunk 2 "cc\n", each with its own header; headers do not count
        // against the limit.
        content.lineSequence().forEach { line ->
            val lineBytes = (line + "\n").toByteArray(Charsets.UTF_8).size
            
            // Because a chunk must be non-empty before it is closed, a single line longer than the
            // limit still forms a chunk on its own and is neither split nor dropped.
            if (currentSize + lineBytes > maxChunkSizeBytes && currentChunk.isNotEmpty()) {
                // Start new chunk
                val chunkHeader = "=== LOG CHUNK $chunkNumber - ${currentChunk.length} bytes ===\n"
                chunks.add(chunkHeader + currentChunk.toString())
                currentChunk.clear()
                currentSize = 0
                chunkNumber++
            }
            
            // Each line is ended with "\n" again; lineSequence splits on "\r\n" as well, so such
            // endings come out as "\n".
            currentChunk.append(line).append("\n")
            currentSize += lineBytes
        }
        
        // Add the last chunk if it has content
        if (currentChunk.isNotEmpty()) {
            // Lines left after the last overflow form the final chunk, and chunkNumber then equals
            // the size of the list.
            val chunkHeader = "=== LOG CHUNK $chunkNumber - ${currentChunk.length} bytes ===\n"
            chunks.add(chunkHeader + currentChunk.toString())
        }
        
        return chunks
    }
    
    /**
     * Get the live log file (current day).
     */
    fun liveLogFile(context: Context): File =
        File(File(context.getExternalFilesDir(null), "master_logs"), LOG_FILE)

    /**
     * Pending (closed-day) log files, oldest first. Names are zero-padded
     * timestamps so lexicographic order is chronological order.
     */
    fun pendingLogFiles(context: Context): List<File> =
        File(context.filesDir, PENDING_LOG_DIR).listFiles()
            ?.filter { it.isFile }
            ?.sortedBy { it.name }
            ?: emptyList()

    /**
     * Midnight day-close: move the current day's log to the durable pending
     * queue and start a fresh day.
     *
     * The live file is renamed (atomic on the same filesystem) and a fresh
     * empty file is created for the new day. If the rename fails the content
     * is copied to the pending queue instead, so a close can never lose data.
     *
     * Retention: pending files beyond MAX_PENDING_LOG_FILES (≈7 days) drop the
     * OLDEST first — a bounded queue, never a flood.
     *
     * @return true if a day was closed, false if nothing to close or error
     */
    fun closeDayToPending(context: Context): Boolean {
        // The return false statements inside synchronized return from the whole function, so no
        // trimming and no log entry happen when there is nothing to close.
        return try {
            // Holding the object lock blocks appends from writeToFile and recordPerformanceMetric
            // while the live file is moved and recreated, so no entry lands in a file mid-move.
            synchronized(this) {
                val live = logFile ?: return false
                // An empty live file is not queued, so a day with no entries adds no pending file.
                if (!live.exists() || live.length() == 0L) return false

                val pendingDir = File(context.filesDir, PENDING_LOG_DIR).apply { mkdirs() }
                // The name is the close time as 14 digits, yyyyMMddHHmmss, plus ".log", which is
                // what lets pendingLogFiles sort by name.
                val name = "${SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                    .format(Date())}.log"
                val pending = File(pendingDir, name)

                // renameTo reports failure by returning false rather than throwing; the live file
                // is in external storage and the queue in internal filesDir, which can be separate
                // filesystems, and then the copy path runs.
                if (!live.renameTo(pending)) {
                    // Fallback: copy, then clear the live file. Never lose data.
                    pending.writeText(live.readText())
                    live.delete()
                }
                // Fresh day
                live.createNewFile()
            }

            // Bounded retention — drop oldest beyond the cap
            val pendingFiles = pendingLogFiles(context)
            // Nine pending files give toDrop 2, so the two lexicographically smallest, and
            // therefore oldest, names are deleted.
            var toDrop = pendingFiles.size - MAX_PENDING_LOG_FILES
            for (old in pendingFiles) {
                if (toDrop <= 0) break
                // Logged at WARN, so each trimmed file is also reported to the aggregator.
                log(
                    Level.WARN, Component.SYSTEM_HEALTH, "LOG_MIDNIGHT_CLOSE",
                    "pending_log_trimmed", mapOf("dropped" to old.name)
                )
                old.delete()
                toDrop--
            }

            // Written after createNewFile, so the new day's file opens with this entry; queued is
            // the count left after trimming.
            log(
                Level.INFO, Component.SYSTEM_HEALTH, "LOG_MIDNIGHT_CLOSE",
                "log_day_closed", mapOf("queued" to pendingLogFiles(context).size.toString())
            )
            true
        } catch (e: Exception) {
            // No throwable is passed, so no stack trace is written for this error.
            log(
                Level.ERROR, Component.SYSTEM_HEALTH, "LOG_MIDNIGHT_CLOSE",
                "log_day_close_failed", mapOf("error" to (e.message ?: "unknown"))
            )
            false
        }
    }

    /**
     * Apply profile-based level downgrades
     * If profile is not DEBUG, events matching the profile's verbose patterns
     * are logged at the level mapped to the pattern
     */
    private fun getEffectiveLevel(requestedLevel: Level, operation: String, message: String): Level {
        // If profile is DEBUG, no downgrades
        if (config.profile == LoggingProfile.DEBUG) {
            return requestedLevel
        }

        // Only events above DEBUG are downgraded
        if (requestedLevel.priority <= Level.DEBUG.priority) {
            // INFO, WARN, ERROR and CRITICAL all go through the pattern search below, so even an
            // ERROR whose operation contains a pattern is rewritten.
            return requestedLevel
        }

        // Check if this operation/message matches verbose patterns
        val downgradedLevel = config.profile.verbosePatterns.entries.firstOrNull { (pattern, _) ->
            operation.contains(pattern, ignoreCase = true) ||
                    message.contains(pattern, ignoreCase = true)
        }

        // The first matching entry in declaration order wins; under PRODUCTION the operation
        // "camera_selected_back" matches "camera_selected" and comes back as DEBUG, while an
        // operation that matches nothing keeps its requested level.
        return downgradedLevel?.value ?: requestedLevel
    }

    // Private helper methods
    
    private fun generateSessionId(): String {
        // Four random digits tell apart IDs created in the same millisecond by separate process
        // starts.
        return "ML_${System.currentTimeMillis()}_${(1000..9999).random()}"
    }
    
    private fun buildStructuredMessage(operation: String, message: String, metadata: Map<String, Any>): String {
        // The message comes first, then the operation, then metadata in the map's iteration order,
        // all joined by " | "; values use toString(), so nested maps or lists appear in their
        // default string form.
        val event = "event=$message"
        val op = "op=$operation"

        return if (metadata.isNotEmpty()) {
            val metaString = metadata.entries.joinToString(" | ") { "${it.key}=${it.value}" }
            "$event | $op | $metaString"
        } else {
            "$event | $op"
        }
    }

    private fun writeToFile(timestamp: String, level: Level, component: Component, message: String, throwable: Throwable?) {
        // Any I/O failure here is reported only to logcat, so file output can stop while logcat
        // output goes on.
        try {
            // Logcat-Format: YYYY-MM-DD HH:MM:SS.mmm PID TID L Tag: msg
            val pid = android.os.Process.myPid()
            val tid = android.os.Process.myTid()
            // TRACE maps to D like DEBUG and CRITICAL to E like ERROR, matching the single-letter
            // priorities logcat uses.
            val levelChar = when (level) {
                Level.TRACE, Level.DEBUG -> "D"
                Level.INFO               -> "I"
                Level.WARN               -> "W"
                Level.ERROR, Level.CRITICAL -> "E"
            }
            // With colors on, the file itself holds the raw ANSI escape bytes around the body.
            val body = if (config.enableColors) "${level.color}$message$RESET" else message
            // Example line: "<timestamp>  1234  1250 I CAMERA_SERVICE: 📷 event=… | op=…".
            val logEntry = "$timestamp  $pid  $tid $levelChar ${component.displayName}: $body\n"

            // Synchronized file writing for thread safety
            synchronized(this) {
                // The stream is opened in append mode for each entry, which creates the file again
                // if a rotation, clear or day close removed it.
                FileOutputStream(logFile!!, true).use { fos ->
                    fos.write(logEntry.toByteArray())
                    if (throwable != null) {
                        // The stack trace follows the entry on its own lines, with no timestamp or
                        // tag prefixes.
                        fos.write((Log.getStackTraceString(throwable) + "\n").toByteArray())
                    }
                    fos.flush()
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG_PREFIX, "Error writing to master log file", e)
        }
    }
    
    private fun writeToLogcat(level: Level, component: Component, message: String, throwable: Throwable?) {
        // The logcat tag is the component name alone, not TAG_PREFIX, so logcat can be filtered by
        // component.
        val tag = component.displayName
        val logMessage = if (config.enableColors) "${level.color}$message$RESET" else message
        
        when (level) {
            // The Log overloads that take a throwable accept null, so one call per level covers
            // both cases.
            Level.TRACE, Level.DEBUG -> Log.d(tag, logMessage, throwable)
            Level.INFO -> Log.i(tag, logMessage, throwable)
            Level.WARN -> Log.w(tag, logMessage, throwable)
            Level.ERROR, Level.CRITICAL -> Log.e(tag, logMessage, throwable)
        }
    }
    
    private fun updateComponentStats(component: Component, level: Level) {
        // ConcurrentMap.getOrPut returns the instance held in the map, so concurrent first calls
        // for a component share one ComponentStats.
        val stats = componentStats.getOrPut(component) { ComponentStats() }
        synchronized(stats) {
            stats.totalOperations++
            stats.lastActivity = System.currentTimeMillis()
            // errorCount uses the effective level, so an ERROR that a profile downgraded counts as
            // an ordinary operation.
            if (level == Level.ERROR || level == Level.CRITICAL) {
                stats.errorCount++
            }
        }
    }
    
    private fun recordPerformanceMetric(metric: PerformanceMetric) {
        synchronized(performanceMetrics) {
            performanceMetrics.add(metric)
            // Keep only last 1000 metrics to prevent memory issues
            if (performanceMetrics.size > 1000) {
                // The oldest metric is dropped once the list reaches 1001 entries, keeping exactly
                // the newest 1000.
                performanceMetrics.removeAt(0)
            }
        }
        
        try {
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                .format(Date(metric.timestamp))
            
            // CSV fields are timestamp, component enum name, operation and milliseconds, with no
            // quoting applied.
            val metricEntry = "$timestamp,${metric.component.name},${metric.operation},${metric.executionTimeMs}"
            
            // Uses the same object lock as writeToFile and closeDayToPending.
            synchronized(this) {
                // metricsFile!! throws when init has not set the path; the catch reports this to
                // logcat, while the in-memory metric above is already stored.
                FileOutputStream(metricsFile!!, true).use { fos ->
                    fos.write("$metricEntry\n".toByteArray())
                    fos.flush()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG_PREFIX, "Error writing performance metrics", e)
        }
    }
    
    private fun rotateFileIfNeeded(file: File) {
        // The default 10 MB gives 10,485,760 bytes; the check is strictly greater, so a file of
        // exactly that size is not rotated.
        val maxSizeBytes = config.maxFileSizeMb * 1024 * 1024
        if (file.exists() && file.length() > maxSizeBytes) {
            // Rotate existing backup files
            for (i in config.maxBackupFiles downTo 1) {
                val oldBackup = File(file.parentFile, "${file.name}.$i")
                val newBackup = File(file.parentFile, "${file.name}.${i + 1}")
                
                if (oldBackup.exists()) {
                    // With maxBackupFiles 3, .3 is deleted, .2 becomes .3 and .1 becomes .2;
                    // counting down means each rename targets a name that was already moved or
                    // deleted.
                    if (i == config.maxBackupFiles) {
                        oldBackup.delete()
                    } else {
                        oldBackup.renameTo(newBackup)
                    }
                }
            }
            
            // Rename current file to .1
            val backup1 = File(file.parentFile, "${file.name}.1")
            // The live file becomes .1, and an empty file then takes its name.
            file.renameTo(backup1)
            
            // Create new file
            file.createNewFile()
        }
    }
    
    private fun logSystemInfo(context: Context) {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val runtime = Runtime.getRuntime()
            
            // One INFO entry with app version, device and memory figures in MB by integer
            // division; a 536,870,912-byte max heap shows as 512.
            log(Level.INFO, Component.SYSTEM_HEALTH, "SYSTEM_INFO", "System information logged", mapOf(
                "app_version" to packageInfo.versionName,
                "version_code" to packageInfo.longVersionCode,
                "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
                "android_version" to Build.VERSION.RELEASE,
                "sdk_int" to Build.VERSION.SDK_INT,
                "max_memory_mb" to runtime.maxMemory() / 1024 / 1024,
                "total_memory_mb" to runtime.totalMemory() / 1024 / 1024,
                "free_memory_mb" to runtime.freeMemory() / 1024 / 1024
            ))
        } catch (e: Exception) {
            // Logged at ERROR with the exception, so it also reaches the aggregator.
            log(Level.ERROR, Component.SYSTEM_HEALTH, "SYSTEM_INFO_ERROR", "Failed to log system information", throwable = e)
        }
    }
    
    /**
     * Called only from init, before the enabled check, so a saved disabled flag stops
     * initialization.
     */
    private fun loadConfigFromPreferences(context: Context, defaultConfig: LoggingConfig): LoggingConfig {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // Only six fields come from preferences. enableStructuredFormat, maxBackupFiles,
        // enableMetrics and enableSystemHealth are taken from defaultConfig. Every other field
        // is also kept as defaultConfig holds it.
        return defaultConfig.copy(
            enabled = prefs.getBoolean(PREF_LOGGING_ENABLED, defaultConfig.enabled),
            level = Level.values().find { it.name == prefs.getString(PREF_LOG_LEVEL, defaultConfig.level.name) } ?: defaultConfig.level,
            enableColors = prefs.getBoolean(PREF_COLORS_ENABLED, defaultConfig.enableColors),
            enableFileLogging = prefs.getBoolean(PREF_FILE_LOGGING, defaultConfig.enableFileLogging),
            enableStructuredFormat = defaultConfig.enableStructuredFormat,
            maxFileSizeMb = prefs.getInt(PREF_MAX_FILE_SIZE, defaultConfig.maxFileSizeMb),
            maxBackupFiles = defaultConfig.maxBackupFiles,
            enableMetrics = defaultConfig.enableMetrics,
            enableSystemHealth = defaultConfig.enableSystemHealth,
            profile = LoggingProfile.values().find {
                // A missing or unknown saved name falls back to the default's value because find
                // returns null; the level lookup above works the same way.
                it.name == prefs.getString(PREF_LOGGING_PROFILE, defaultConfig.profile.name)
            } ?: defaultConfig.profile
        )
    }
    
    /**
     * Called by updateConfig and switchProfile; it writes exactly the six keys that
     * loadConfigFromPreferences reads.
     */
    private fun saveConfigToPreferences(context: Context, config: LoggingConfig) {
        // apply() makes the new values visible to the next read in this process at once and writes
        // them to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
            putBoolean(PREF_LOGGING_ENABLED, config.enabled)
            putString(PREF_LOG_LEVEL, config.level.name)
            putBoolean(PREF_COLORS_ENABLED, config.enableColors)
            putBoolean(PREF_FILE_LOGGING, config.enableFileLogging)
            putInt(PREF_MAX_FILE_SIZE, config.maxFileSizeMb)
            putString(PREF_LOGGING_PROFILE, config.profile.name)
            apply()
        }
    }
    
    private fun formatTimestamp(timestamp: Long): String {
        // Time of day only, in the default time zone.
        return SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timestamp))
    }
    
    /**
     * Lets the dashboard write "=" * 50; being private, it is visible only inside this object.
     */
    private operator fun String.times(n: Int): String {
        return this.repeat(n)
    }
    
    // SharedPreferences keys
    private const val PREF_LOGGING_ENABLED = "master_logging_enabled"
    /**
     * Keys in the app's default SharedPreferences; renaming one leaves values saved under the old
     * key unread, so defaults apply.
     */
    private const val PREF_LOG_LEVEL = "master_log_level"
    private const val PREF_COLORS_ENABLED = "master_colors_enabled"
    private const val PREF_FILE_LOGGING = "master_file_logging"
    private const val PREF_MAX_FILE_SIZE = "master_max_file_size_mb"
    private const val PREF_LOGGING_PROFILE = "master_logging_profile"
    
    // ANSI color reset
    private const val RESET = "\u001B[0m"
    
    /**
     * Check if master logging is initialized and ready to use
     */
    fun isInitialized(): Boolean {
        // True only once init got past setting both file paths with logging enabled.
        return initialized
    }
}
