package com.tallevo.android.stats

import android.content.Context
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerUrlBuilder
import com.tallevo.android.util.StatisticsTracker
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Closes the daily stats period into a document queue and uploads the queue to /prod/box/log.
 *
 *   Rollover: if the open period covers the previous day, [closePeriodIfDayEnded] builds one
 *     `.stats` document, persists it to the pending queue and resets the accumulators.
 *
 *   Upload ([uploadPending]): FIFO upload of every queued document, 2 attempts per file.
 *     Cap: 7 queued files; instant docs are dropped first, then the oldest daily docs.
 *
 * Queue = filesDir/bx5_pending_stats/.
 *
 * [mutex] serializes period close and queue drain, so a doc can never be uploaded twice.
 */
object Bx5DailyUploader {

    private const val TAG = "Bx5DailyUploader"
    private const val QUEUE_DIR = "bx5_pending_stats"
    private const val STATS_SUFFIX = ".stats"
    private const val INSTANT_SUFFIX = ".instant.stats"
    private const val MAX_QUEUED_FILES = 7
    private const val UPLOAD_ATTEMPTS = 2
    private const val RETRY_DELAY_MS = 2000L

    /** Serializes period-close and queue drain. */
    private val mutex = Mutex()

    /**
     * Close the day period if it covers the previous day. Returns true when one document was
     * queued. The disk write and accumulator reset run under [mutex]; the nightly diagnostics
     * and the day summary run after the lock is released.
     */
    suspend fun closePeriodIfDayEnded(context: Context): Boolean {
        // Mutex is not reentrant, so nothing under this lock may call uploadPending,
        // queueInstant's trim path, or this method again.
        val closed = mutex.withLock { closeLocked(context) }
        if (closed) {
            // Best-effort: diagnostics must never block the rollover.
            try {
                PwBeNightlyDiagnostics.collectAndLog(context, false)
            } catch (e: Exception) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "nightly_diag_failed", mapOf("error" to (e.message ?: "unknown")))
            }
            // Render the closed day's summary and move it to the pending logs.
            MasterLogger.closeDayToPending(context)
        }
        return closed
    }

    /** Caller holds [mutex]; see [closePeriodIfDayEnded] for the locking contract. */
    private suspend fun closeLocked(context: Context): Boolean {
        if (!Bx5DailyAggregator.periodCoversPreviousDay()) return false

        val doc = try {
            Bx5StatsBuilder.buildDaily(context).toString(2)
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "daily_close_build_failed", mapOf("error" to (e.message ?: e.javaClass.simpleName)))
            // The period is not reset on a build failure, so the data stays for the next attempt.
            return false
        }
        val filename = Bx5StatsBuilder.statsFilename()

        try {
            PwBeNightlyDiagnostics.logReachKpis()
            val dir = queueDir(context).apply { mkdirs() }
            // The file is written before the reset, so a failed write leaves the accumulators
            // intact and the next call retries the same period.
            File(dir, filename).writeText(doc)
            Bx5DailyAggregator.resetPeriod(context)
            // Trim runs after the write so the new doc counts against the cap; it may drop older
            // daily docs.
            trimQueue(dir)
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "daily_period_closed",
                mapOf("filename" to filename, "size" to doc.length.toString(),
                    "queued" to (queueDir(context).listFiles()?.size ?: 0).toString()))
            return true
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "daily_close_queue_failed", mapOf("error" to (e.message ?: e.javaClass.simpleName)))
            return false
        }
    }

    /**
     * Upload every queued document FIFO. Stops at the first failure so the doc stays at the
     * head of the queue for the next night. Returns the number of documents uploaded.
     */
    suspend fun uploadPending(context: Context): Int = mutex.withLock {
        // One listFiles() snapshot: files arriving mid-upload wait for the next drain.
        val files = queueDir(context).listFiles()
            ?.filter { it.isFile }
            ?.sortedBy { it.name }
            .orEmpty()
        if (files.isEmpty()) return@withLock 0

        var uploaded = 0
        var failedFile: File? = null
        for (file in files) {
            val content = try {
                file.readText()
            } catch (e: Exception) {
                // Unreadable doc: drop it instead of wedging the queue forever.
                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "daily_queue_unreadable", mapOf("filename" to file.name, "action" to "dropped"))
                file.delete()
                // Only daily docs count as dropped stats, matching trimQueue.
                if (!isInstantName(file.name)) Bx5DailyAggregator.recordStatsDropped()
                continue
            }
            // Instant docs upload under the aged name.
            val uploadName = uploadName(file.name)
            if (uploadStatsFile(context, content, uploadName)) {
                // This records the character count of the content, not the encoded byte count.
                StatisticsTracker.recordDataSent(content.length.toLong())
                file.delete()
                uploaded++
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "daily_stats_uploaded", mapOf("filename" to file.name, "size" to content.length.toString()))
            } else {
                failedFile = file
                // Stop at the first failure, so later docs wait behind it and order is preserved.
                break
            }
        }
        val retainedFile = failedFile
        if (retainedFile != null) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "daily_stats_upload_failed", mapOf("filename" to retainedFile.name, "action" to "kept_for_next_night"))
        }
        uploaded
    }

    /** Full nightly drain: close the period (if day-boundary passed), then upload the queue. */
    suspend fun closeAndUploadPending(context: Context) {
        closePeriodIfDayEnded(context)
        // The two steps take the lock separately, so a queueInstant write can land between them
        // and still be uploaded in this drain.
        uploadPending(context)
    }

    /**
     * Park an instant document in the queue under the [INSTANT_SUFFIX]; it is uploaded by the
     * next [uploadPending]. Returns true when the file exists after the write, false on an
     * I/O error.
     */
    fun queueInstant(context: Context, content: String, filename: String): Boolean {
        // Try-lock only: the queue is trimmed when the lock is free, but the write never waits.
        val diagRecorded = mutex.tryLock()
        try {
            val dir = queueDir(context).apply { mkdirs() }
            // "X.stats" is stored as "X.instant.stats", and uploadName maps it back to "X.stats".
            // A name without ".stats" just gets the suffix appended.
            val target = File(dir, filename.removeSuffix(STATS_SUFFIX) + INSTANT_SUFFIX)
            target.writeText(content)
            if (diagRecorded) trimQueue(dir)
            // trimQueue may delete the file just written when it is the oldest instant doc, so the
            // result comes from exists() rather than from the write.
            val kept = target.exists()
            MasterLogger.log(
                if (kept) MasterLogger.Level.INFO else MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "instant_stats_queued",
                mapOf("filename" to target.name, "size" to content.length.toString(),
                    "kept" to kept.toString()))
            return kept
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "instant_queue_failed",
                mapOf("filename" to filename, "error" to (e.message ?: e.javaClass.simpleName)))
            return false
        } finally {
            // Unlock only when tryLock succeeded; unlocking a Mutex this call does not hold throws
            // IllegalStateException.
            if (diagRecorded) mutex.unlock()
        }
    }

    private fun queueDir(context: Context) = File(context.filesDir, QUEUE_DIR)

    /** True for an instant-queued document. */
    internal fun isInstantName(name: String) = name.endsWith(INSTANT_SUFFIX)

    /** Upload name for a queued doc: instant docs upload as `<base>.stats`. */
    internal fun uploadName(name: String): String =
        if (isInstantName(name)) name.removeSuffix(INSTANT_SUFFIX) + STATS_SUFFIX else name

    /** Count and oldest timestamp of the queued daily docs; oldestIso is null when empty. */
    fun queueSnapshot(context: Context): QueueSnapshot {
        val files = try {
            queueDir(context).listFiles()?.filter { it.isFile }?.sortedBy { it.name }
                // Diagnostics count the daily backlog only.
                ?.filterNot { isInstantName(it.name) }
        } catch (e: Exception) {
            // A listing error reports an empty backlog rather than failing diagnostics.
            null
        } ?: emptyList()
        val oldest = files.firstOrNull()
        return QueueSnapshot(files.size, oldest?.let { isoFromQueueName(it) })
    }

    data class QueueSnapshot(val count: Int, val oldestIso: String?)

    private fun isoFromQueueName(file: File): String? = try {
        /**
         * Instant docs are already filtered out, so only ".stats" needs stripping; a name that is
         * not 14 timestamp digits yields null.
         */
        LocalDateTime.parse(file.name.removeSuffix(STATS_SUFFIX),
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
    } catch (e: Exception) { null }

    /** Drop excess files beyond [MAX_QUEUED_FILES] as chosen by [overflow]. */
    private fun trimQueue(dir: File) {
        // A null listing, such as a missing directory, leaves nothing to trim.
        val files = dir.listFiles()?.filter { it.isFile }?.map { it.name } ?: return
        val dropped = overflow(files, MAX_QUEUED_FILES)
        if (dropped.isEmpty()) return
        dropped.forEach { name ->
            val instant = isInstantName(name)
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, if (instant) "instant_queue_trimmed" else "daily_queue_trimmed",
                mapOf("dropped" to name))
            File(dir, name).delete()
            // Only dropped daily docs are counted.
            if (!instant) Bx5DailyAggregator.recordStatsDropped()
        }
    }

    /**
     * Names to trim so that only [cap] docs survive: instant docs go first, then daily docs,
     * each group oldest first by the timestamp prefix of the name.
     */
    internal fun overflow(names: List<String>, cap: Int): List<String> {
        val excess = names.size - cap
        if (excess <= 0) return emptyList()
        // names.sorted() orders by the timestamp prefix, and partition keeps that order inside
        // each group. Example: 9 names with cap 7 gives excess 2, so the two oldest instant docs
        // go; with only one instant doc, that doc and the oldest daily doc go.
        val (instant, aged) = names.sorted().partition { isInstantName(it) }
        return (instant + aged).take(excess)
    }

    /**
     * POST the stats document to /prod/box/log, 2 attempts with a delay between them.
     * Returns true on the first successful HTTP response.
     */
    suspend fun uploadStatsFile(context: Context, content: String, filename: String): Boolean {
        // A new client is built per call, so timeouts apply per request, up to 30 s each phase.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val url = ServerUrlBuilder.buildLogUrl(context, "Remote/LogFlush", filename, "/prod/box/log")

        // The communication time covers the whole upload, retries included.
        val commStart = System.currentTimeMillis()
        try {
            repeat(UPLOAD_ATTEMPTS) { attempt ->
                val delivered = try {
                    val request = Request.Builder()
                        .url(url)
                        .post(content.toRequestBody("text/plain".toMediaType()))
                        .build()
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) true
                        else {
                            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                                TAG, "daily_upload_http_error", mapOf("attempt" to (attempt + 1).toString(), "code" to response.code.toString()))
                            false
                        }
                    }
                } catch (e: Exception) {
                    MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                        TAG, "daily_upload_attempt_failed", mapOf("attempt" to (attempt + 1).toString(), "error" to (e.message ?: e.javaClass.simpleName)))
                    false
                }
                // This is a non-local return out of repeat; the finally block still records the
                // time.
                if (delivered) return true
                // The delay runs only between attempts: 2 attempts give a single 2000 ms wait and
                // no wait after the last failure.
                if (attempt < UPLOAD_ATTEMPTS - 1) delay(RETRY_DELAY_MS)
            }
            return false
        } finally {
            // This runs on success, failure and coroutine cancellation alike.
            Bx5DailyAggregator.recordCommTime(System.currentTimeMillis() - commStart)
        }
    }

}
