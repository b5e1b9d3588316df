package com.tallevo.android.util

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Centralized statistics tracking for TALLEVO.
 * 
 * Tracks events and metrics from all components (receivers, services, workers).
 * Data persisted in SharedPreferences.
 * Counter updates are serialized via synchronized methods.
 * 
 * ## Counters
 * - SMS received
 * - Watchdog resets
 * - Photos written
 * - Data sent (bytes)
 * - Upload retries
 * - PW BE attempts/success/fails
 * 
 * ## Power-related metrics
 * - Awake time
 * - Asleep time
 * - Modem usage time
 * 
 * ## Usage
 * ```kotlin
 * StatisticsTracker.init(context)
 * StatisticsTracker.incrementSmsReceived()
 * StatisticsTracker.recordDataSent(bytes)
 * 
 * val smsCount = StatisticsTracker.getSmsReceivedCount()
 * ```
 */
object StatisticsTracker {
    
    /**
     * Used only as a constant; log calls in this object pass the literal tag text instead.
     */
    private const val TAG = "StatisticsTracker"
    private const val PREFS_NAME = "StatisticsTracker"
    
    // Counter keys
    private const val KEY_SMS_RECEIVED = "sms_received_count"
    private const val KEY_WATCHDOG_RESET = "watchdog_reset_count"
    private const val KEY_LOG_ERROR = "log_error_count"
    private const val KEY_LOG_WARNING = "log_warning_count"
    private const val KEY_PHOTOS_WRITTEN = "photos_written_count"
    private const val KEY_DATA_SENT_BYTES = "data_sent_bytes"
    private const val KEY_UPLOAD_RETRIES = "upload_retries"
    private const val KEY_UPLOADS_DROPPED = "uploads_dropped"
    
    // Time tracking keys (milliseconds)
    private const val KEY_AWAKE_TIME_MS = "awake_time_ms"
    private const val KEY_ASLEEP_TIME_MS = "asleep_time_ms"
    private const val KEY_MODEM_TIME_MS = "modem_time_ms"
    private const val KEY_PHOTO_TIME_MS = "photo_time_ms"
    
    // Additional stats keys
    private const val KEY_POWER_ON_COUNT = "power_on_count"
    private const val KEY_CRON_ALARM_COUNT = "cron_alarm_count"
    private const val KEY_RESET_SOFT_COUNT = "reset_soft_count"
    private const val KEY_FWR_UPDATE_COUNT = "fwr_update_count"
    
    // PW BE reliability keys
    private const val KEY_PWBE_ATTEMPTS = "pwbe_attempts"
    private const val KEY_PWBE_SUCCESS = "pwbe_success"
    private const val KEY_PWBE_TIMEOUT = "pwbe_timeout"
    private const val KEY_PWBE_ERROR = "pwbe_error"
    private const val KEY_PWBE_LAST_OK = "pwbe_last_ok_iso"
    private const val KEY_PWBE_LAST_FAIL = "pwbe_last_fail_iso"
    private const val KEY_PWBE_LAST_ERROR_MSG = "pwbe_last_error_msg"
    
    // Statistics baseline date
    private const val KEY_LAST_STAT_DATE = "last_stat_date"
    
    // Photo tracking keys (per camera and type)
    private const val KEY_PREFIX_PHOTO_REQUESTED = "photo_requested_"
    private const val KEY_PREFIX_PHOTO_TOOK = "photo_took_"

    // Camera and photo types whose per-type counters are reset by resetAllCounters()
    val CAMERA_TYPES = listOf("front", "main", "wide")
    val PHOTO_TYPES = listOf("kept", "sent")
    
    /**
     * Volatile because getters are not synchronized and read this field from any thread; init()
     * still guards the write with the object lock.
     */
    @Volatile
    private var prefs: SharedPreferences? = null
    
    /**
     * Initialize tracker with Application context.
     */
    @Synchronized
    fun init(context: Context) {
        // Only the first call binds preferences; later calls, even with another context, change
        // nothing. The application context is kept so no Activity outlives its lifecycle through
        // this singleton.
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                "StatisticsTracker", "tracker_initialized",
                mapOf("status" to "success"))
        }
    }
    
    private fun getPrefs(): SharedPreferences {
        // Every read and write fails fast with IllegalStateException until init() has run.
        return prefs ?: throw IllegalStateException(
            "StatisticsTracker not initialized. Call init() first."
        )
    }
    
    /**
     * Record an SMS received event.
     */
    @Synchronized
    fun incrementSmsReceived() {
        // Read-modify-write under the object lock, so concurrent increments are not lost. apply()
        // writes to disk asynchronously but updates the in-memory map at once, so the next read
        // already sees the new value. Past Int.MAX_VALUE the sum wraps to a negative number.
        val current = getPrefs().getInt(KEY_SMS_RECEIVED, 0)
        getPrefs().edit().putInt(KEY_SMS_RECEIVED, current + 1).apply()
    }
    
    /**
     * Get total SMS received count.
     */
    fun getSmsReceivedCount(): Int {
        return getPrefs().getInt(KEY_SMS_RECEIVED, 0)
    }
    
    /**
     * Record a watchdog-triggered reset event.
     */
    @Synchronized
    fun incrementWatchdogReset() {
        val current = getPrefs().getInt(KEY_WATCHDOG_RESET, 0)
        getPrefs().edit().putInt(KEY_WATCHDOG_RESET, current + 1).apply()
    }
    
    /**
     * Get total watchdog reset count.
     */
    fun getWatchdogResetCount(): Int {
        return getPrefs().getInt(KEY_WATCHDOG_RESET, 0)
    }
    
    /**
     * Record an ERROR log event.
     */
    @Synchronized
    fun incrementLogError() {
        val current = getPrefs().getInt(KEY_LOG_ERROR, 0)
        getPrefs().edit().putInt(KEY_LOG_ERROR, current + 1).apply()
    }
    
    /**
     * Get total ERROR log count.
     */
    fun getLogErrorCount(): Int {
        return getPrefs().getInt(KEY_LOG_ERROR, 0)
    }
    
    /**
     * Record a WARNING log event.
     */
    @Synchronized
    fun incrementLogWarning() {
        val current = getPrefs().getInt(KEY_LOG_WARNING, 0)
        getPrefs().edit().putInt(KEY_LOG_WARNING, current + 1).apply()
    }
    
    /**
     * Get total WARNING log count.
     */
    fun getLogWarningCount(): Int {
        return getPrefs().getInt(KEY_LOG_WARNING, 0)
    }
    
    /**
     * Record a photo written to storage.
     */
    @Synchronized
    fun incrementPhotosWritten() {
        val current = getPrefs().getInt(KEY_PHOTOS_WRITTEN, 0)
        getPrefs().edit().putInt(KEY_PHOTOS_WRITTEN, current + 1).apply()
    }
    
    /**
     * Get total photos written count.
     */
    fun getPhotosWrittenCount(): Int {
        return getPrefs().getInt(KEY_PHOTOS_WRITTEN, 0)
    }
    
    /**
     * Record photo capture event (requested vs actually captured).
     * 
     * @param camera Camera type: "front", "main", "wide"
     * @param photoType Photo type: "kept", "sent"
     * @param success true if photo was successfully captured
     */
    @Synchronized
    fun recordPhotoCapture(camera: String, photoType: String, success: Boolean) {
        // Lowercasing makes "Front" and "front" share one key, e.g. "photo_requested_front_kept".
        val normalizedCamera = camera.lowercase()
        val normalizedPhotoType = photoType.lowercase()
        
        // Record request (always incremented)
        val requestKey = "${KEY_PREFIX_PHOTO_REQUESTED}${normalizedCamera}_${normalizedPhotoType}"
        // Any camera or type string is accepted; combinations outside CAMERA_TYPES x PHOTO_TYPES
        // get their own keys, which resetAllCounters never zeroes.
        val currentRequested = getPrefs().getInt(requestKey, 0)
        // Request, success and photos-written are three separate commits, so a crash between them
        // can leave requested ahead of took.
        getPrefs().edit().putInt(requestKey, currentRequested + 1).apply()
        
        // Record success (only if photo was taken)
        if (success) {
            val successKey = "${KEY_PREFIX_PHOTO_TOOK}${normalizedCamera}_${normalizedPhotoType}"
            val currentSuccess = getPrefs().getInt(successKey, 0)
            getPrefs().edit().putInt(successKey, currentSuccess + 1).apply()
            // Increment global photos written counter
            incrementPhotosWritten()
        }
        
        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
            "StatisticsTracker", "photo_capture_recorded",
            mapOf("camera" to normalizedCamera, "type" to normalizedPhotoType, "success" to success.toString()))
    }
    
    /**
     * Get photo capture statistics for a specific camera and type.
     * 
     * @param camera Camera type: "front", "main", "wide"
     * @param photoType Photo type: "kept", "sent"
     * @return Pair(requested, took) - number requested vs actually captured
     */
    fun getPhotoStats(camera: String, photoType: String): Pair<Int, Int> {
        // Must normalize exactly as recordPhotoCapture does or the keys will not match.
        val normalizedCamera = camera.lowercase()
        val normalizedPhotoType = photoType.lowercase()
        
        val requestKey = "${KEY_PREFIX_PHOTO_REQUESTED}${normalizedCamera}_${normalizedPhotoType}"
        val successKey = "${KEY_PREFIX_PHOTO_TOOK}${normalizedCamera}_${normalizedPhotoType}"
        
        val requested = getPrefs().getInt(requestKey, 0)
        val took = getPrefs().getInt(successKey, 0)
        
        return Pair(requested, took)
    }
    
    /**
     * Record data sent (for upload bandwidth calculation).
     * 
     * @param bytes Number of bytes sent
     */
    @Synchronized
    fun recordDataSent(bytes: Long) {
        // bytes is added as given, with no range check.
        val current = getPrefs().getLong(KEY_DATA_SENT_BYTES, 0)
        getPrefs().edit().putLong(KEY_DATA_SENT_BYTES, current + bytes).apply()
    }
    
    /**
     * Get total bytes sent.
     */
    fun getDataSentBytes(): Long {
        return getPrefs().getLong(KEY_DATA_SENT_BYTES, 0)
    }
    
    /**
     * Record an upload retry attempt.
     */
    @Synchronized
    fun incrementUploadRetry() {
        val current = getPrefs().getInt(KEY_UPLOAD_RETRIES, 0)
        getPrefs().edit().putInt(KEY_UPLOAD_RETRIES, current + 1).apply()
    }
    
    /**
     * Get total upload retry count.
     */
    fun getUploadRetries(): Int {
        return getPrefs().getInt(KEY_UPLOAD_RETRIES, 0)
    }
    
    /**
     * Record an upload dropped.
     */
    @Synchronized
    fun incrementUploadDropped() {
        val current = getPrefs().getInt(KEY_UPLOADS_DROPPED, 0)
        getPrefs().edit().putInt(KEY_UPLOADS_DROPPED, current + 1).apply()
    }
    
    /**
     * Get total uploads dropped count.
     */
    fun getUploadsDropped(): Int {
        return getPrefs().getInt(KEY_UPLOADS_DROPPED, 0)
    }
    
    /**
     * Add time to awake metrics (in milliseconds).
     */
    @Synchronized
    fun addAwakeTime(ms: Long) {
        val current = getPrefs().getLong(KEY_AWAKE_TIME_MS, 0)
        getPrefs().edit().putLong(KEY_AWAKE_TIME_MS, current + ms).apply()
    }
    
    /**
     * Get total awake time in seconds.
     */
    fun getAwakeTimeSeconds(): Long {
        // Integer division truncates: 2999 ms reports as 2 s.
        return getPrefs().getLong(KEY_AWAKE_TIME_MS, 0) / 1000
    }
    
    /**
     * Add time to asleep metrics (in milliseconds).
     */
    @Synchronized
    fun addAsleepTime(ms: Long) {
        val current = getPrefs().getLong(KEY_ASLEEP_TIME_MS, 0)
        getPrefs().edit().putLong(KEY_ASLEEP_TIME_MS, current + ms).apply()
    }
    
    /**
     * Get total asleep time in seconds.
     */
    fun getAsleepTimeSeconds(): Long {
        return getPrefs().getLong(KEY_ASLEEP_TIME_MS, 0) / 1000
    }
    
    /**
     * Add time to modem/upload metrics (in milliseconds).
     */
    @Synchronized
    fun addModemTime(ms: Long) {
        val current = getPrefs().getLong(KEY_MODEM_TIME_MS, 0)
        getPrefs().edit().putLong(KEY_MODEM_TIME_MS, current + ms).apply()
    }
    
    /**
     * Get total modem time in seconds.
     */
    fun getModemTimeSeconds(): Long {
        return getPrefs().getLong(KEY_MODEM_TIME_MS, 0) / 1000
    }
    
    /**
     * Add time to photo capture metrics (in milliseconds).
     */
    @Synchronized
    fun addPhotoTime(ms: Long) {
        val current = getPrefs().getLong(KEY_PHOTO_TIME_MS, 0)
        getPrefs().edit().putLong(KEY_PHOTO_TIME_MS, current + ms).apply()
    }
    
    /**
     * Get total photo capture time in seconds.
     */
    fun getPhotoTimeSeconds(): Long {
        return getPrefs().getLong(KEY_PHOTO_TIME_MS, 0) / 1000
    }
    
    /**
     * Record power-on event.
     */
    @Synchronized
    fun incrementPowerOn() {
        val current = getPrefs().getInt(KEY_POWER_ON_COUNT, 0)
        getPrefs().edit().putInt(KEY_POWER_ON_COUNT, current + 1).apply()
    }
    
    /**
     * Get total power-on count.
     */
    fun getPowerOnCount(): Int {
        return getPrefs().getInt(KEY_POWER_ON_COUNT, 0)
    }
    
    /**
     * Record cron alarm scheduled.
     */
    @Synchronized
    fun incrementCronAlarm() {
        val current = getPrefs().getInt(KEY_CRON_ALARM_COUNT, 0)
        getPrefs().edit().putInt(KEY_CRON_ALARM_COUNT, current + 1).apply()
    }
    
    /**
     * Get total cron alarm count.
     */
    fun getCronAlarmCount(): Int {
        return getPrefs().getInt(KEY_CRON_ALARM_COUNT, 0)
    }
    
    /**
     * Record soft reset event.
     */
    @Synchronized
    fun incrementResetSoft() {
        val current = getPrefs().getInt(KEY_RESET_SOFT_COUNT, 0)
        getPrefs().edit().putInt(KEY_RESET_SOFT_COUNT, current + 1).apply()
    }
    
    /**
     * Get total soft reset count.
     */
    fun getResetSoftCount(): Int {
        return getPrefs().getInt(KEY_RESET_SOFT_COUNT, 0)
    }
    
    /**
     * Record firmware update check.
     */
    @Synchronized
    fun incrementFwrUpdate() {
        val current = getPrefs().getInt(KEY_FWR_UPDATE_COUNT, 0)
        getPrefs().edit().putInt(KEY_FWR_UPDATE_COUNT, current + 1).apply()
    }
    
    /**
     * Get total firmware update count.
     */
    fun getFwrUpdateCount(): Int {
        return getPrefs().getInt(KEY_FWR_UPDATE_COUNT, 0)
    }
    
    /**
     * Get last reset date (baseline for statistics).
     * Returns ISO 8601 datetime string or empty if never set.
     */
    fun getLastStatDate(): String {
        // Empty string when markLastStatDate has never run.
        return getPrefs().getString(KEY_LAST_STAT_DATE, "") ?: ""
    }
    
    /**
     * Set the statistics baseline date to the current time (UTC).
     */
    @Synchronized
    fun markLastStatDate() {
        // ISO_LOCAL_DATE_TIME needs a zone to format an Instant, which withZone supplies. The text
        // carries no offset or "Z", so readers must know it is UTC. Fractional seconds appear only
        // when non-zero.
        val isoDate = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneOffset.UTC).format(Instant.now())
        getPrefs().edit().putString(KEY_LAST_STAT_DATE, isoDate).apply()
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            "StatisticsTracker", "last_stat_date_marked",
            mapOf("date" to isoDate))
    }
    
    /**
     * Get current date as ISO 8601 datetime string (UTC).
     */
    fun getCurrentDateISO(): String {
        return DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneOffset.UTC).format(Instant.now())
    }
    
    /**
     * Record a PW BE attempt.
     * "skipped" is ignored, "ok" counts as success, "timeout" as timeout, anything else as error.
     */
    @Synchronized
    fun recordPwBeAttempt(status: String, errorMsg: String? = null) {
        // Returns before any write, so a skipped run leaves attempts and timestamps untouched.
        if (status == "skipped") return // Do NOT count skipped as attempt
        
        val prefs = getPrefs()
        // One editor and one apply(), so attempts, the outcome counter and timestamps are
        // committed together.
        val editor = prefs.edit()
        
        // Always increment attempts
        val attempts = prefs.getInt(KEY_PWBE_ATTEMPTS, 0)
        editor.putInt(KEY_PWBE_ATTEMPTS, attempts + 1)
        
        val nowISO = getCurrentDateISO()
        // Matching is case-sensitive: "OK" or "Timeout" fall into the error branch.
        when (status) {
            "ok" -> {
                val success = prefs.getInt(KEY_PWBE_SUCCESS, 0)
                editor.putInt(KEY_PWBE_SUCCESS, success + 1)
                // A success does not clear the last error message or failure time.
                editor.putString(KEY_PWBE_LAST_OK, nowISO)
            }
            "timeout" -> {
                val timeout = prefs.getInt(KEY_PWBE_TIMEOUT, 0)
                editor.putInt(KEY_PWBE_TIMEOUT, timeout + 1)
                editor.putString(KEY_PWBE_LAST_FAIL, nowISO)
                // Message capped at 200 characters; a null message keeps the previous one.
                errorMsg?.let { editor.putString(KEY_PWBE_LAST_ERROR_MSG, it.take(200)) }
            }
            else -> {
                val error = prefs.getInt(KEY_PWBE_ERROR, 0)
                editor.putInt(KEY_PWBE_ERROR, error + 1)
                editor.putString(KEY_PWBE_LAST_FAIL, nowISO)
                errorMsg?.let { editor.putString(KEY_PWBE_LAST_ERROR_MSG, it.take(200)) }
            }
        }
        
        editor.apply()
    }
    
    /**
     * Get total PW BE attempts count.
     */
    fun getPwBeAttempts(): Int {
        return getPrefs().getInt(KEY_PWBE_ATTEMPTS, 0)
    }
    
    /**
     * Get PW BE success count.
     */
    fun getPwBeSuccess(): Int {
        return getPrefs().getInt(KEY_PWBE_SUCCESS, 0)
    }
    
    /**
     * Get PW BE timeout count.
     */
    fun getPwBeTimeout(): Int {
        return getPrefs().getInt(KEY_PWBE_TIMEOUT, 0)
    }
    
    /**
     * Get PW BE error count (non-timeout failures).
     */
    fun getPwBeError(): Int {
        return getPrefs().getInt(KEY_PWBE_ERROR, 0)
    }
    
    /**
     * Get last PWBE success timestamp (ISO 8601 or empty).
     */
    fun getPwBeLastOk(): String {
        return getPrefs().getString(KEY_PWBE_LAST_OK, "") ?: ""
    }
    
    /**
     * Get last PWBE failure timestamp (ISO 8601 or empty).
     */
    fun getPwBeLastFail(): String {
        return getPrefs().getString(KEY_PWBE_LAST_FAIL, "") ?: ""
    }
    
    /**
     * Get last PWBE error message for diagnostics.
     */
    fun getPwBeLastErrorMsg(): String {
        return getPrefs().getString(KEY_PWBE_LAST_ERROR_MSG, "") ?: ""
    }

    /**
     * Ratio of PW BE successes to attempts.
     * 
     * @return success / attempts, or -1.0 if there were no attempts
     */
    fun getPwBeReachRatio(): Double {
        val attempts = getPwBeAttempts()
        // -1.0 keeps "never tried" distinct from 0.0, "tried and never succeeded". Example: 3
        // successes of 4 attempts gives 0.75.
        if (attempts == 0) return -1.0
        return getPwBeSuccess().toDouble() / attempts
    }
    
    /**
     * Calculate upload bandwidth in MB/s.
     * (total bytes sent) / (total modem time in seconds)
     * 
     * @return Bandwidth in MB/s (0.0 if no data yet)
     */
    fun calculateUploadBandwidth(): Double {
        val modemSeconds = getModemTimeSeconds()
        // Modem time is truncated to whole seconds first, so under 1000 ms of modem time yields
        // 0.0 even if bytes were sent.
        if (modemSeconds <= 0) return 0.0
        val bytesSent = getDataSentBytes()
        // Decimal megabytes. Example: 5,000,000 bytes over 2500 ms is 5.0 MB / 2 s = 2.5 MB/s.
        val megabytes = bytesSent / 1_000_000.0
        return megabytes / modemSeconds.toDouble()
    }
    
    /**
     * Reset all counters to zero.
     */
    @Synchronized
    fun resetAllCounters() {
        // All zeroes go through one editor and one apply(), so readers never see a half-reset set.
        // Only keys listed here and the fixed camera/type grid are reset.
        getPrefs().edit().apply {
            putInt(KEY_SMS_RECEIVED, 0)
            putInt(KEY_WATCHDOG_RESET, 0)
            putInt(KEY_LOG_ERROR, 0)
            putInt(KEY_LOG_WARNING, 0)
            putInt(KEY_PHOTOS_WRITTEN, 0)
            putLong(KEY_DATA_SENT_BYTES, 0)
            putInt(KEY_UPLOAD_RETRIES, 0)
            putInt(KEY_UPLOADS_DROPPED, 0)
            putLong(KEY_AWAKE_TIME_MS, 0)
            putLong(KEY_ASLEEP_TIME_MS, 0)
            putLong(KEY_MODEM_TIME_MS, 0)
            putLong(KEY_PHOTO_TIME_MS, 0)
            putInt(KEY_POWER_ON_COUNT, 0)
            putInt(KEY_CRON_ALARM_COUNT, 0)
            putInt(KEY_RESET_SOFT_COUNT, 0)
            putInt(KEY_FWR_UPDATE_COUNT, 0)
            // NOTE: KEY_LAST_STAT_DATE is NOT cleared here - it's managed separately by markLastStatDate()
            
            // Reset PW BE reliability counters
            putInt(KEY_PWBE_ATTEMPTS, 0)
            putInt(KEY_PWBE_SUCCESS, 0)
            putInt(KEY_PWBE_TIMEOUT, 0)
            putInt(KEY_PWBE_ERROR, 0)
            // Note: PWBE timestamps (KEY_PWBE_LAST_OK, KEY_PWBE_LAST_FAIL, KEY_PWBE_LAST_ERROR_MSG)
            // are NOT cleared
            
            // Reset photo tracking counters
            for (camera in CAMERA_TYPES) {
                for (photoType in PHOTO_TYPES) {
                    // Keys built from the lists as written; these match recordPhotoCapture only
                    // because the list values are lowercase.
                    putInt("${KEY_PREFIX_PHOTO_REQUESTED}${camera}_${photoType}", 0)
                    putInt("${KEY_PREFIX_PHOTO_TOOK}${camera}_${photoType}", 0)
                }
            }
        }.apply()
        
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            "StatisticsTracker", "counters_reset",
            mapOf("status" to "all_counters_reset_to_zero"))
    }
}
