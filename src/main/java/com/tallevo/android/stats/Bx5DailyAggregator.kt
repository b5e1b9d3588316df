package com.tallevo.android.stats

import android.content.Context
import android.os.SystemClock
import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import com.tallevo.android.command.CommandSource
import com.tallevo.android.motion.MotionController
import com.tallevo.android.motion.MotionLog
import com.tallevo.android.util.BatteryInfoProvider
import com.tallevo.android.util.BoxMission
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.NetworkManager
import com.tallevo.android.util.PowerConsumptionTracker
import com.tallevo.android.util.StatisticsTracker
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bx5DailyAggregator — hourly tick + daily period.
 *
 * Ticks feed an incremental state file (filesDir/bx5_daily_state.json):
 *   hourly snapshot entries + an accumulator ("agg") that serves the period indicators.
 *
 * Recording surface: calls before init() are no-ops, and every write is an incremental
 * mutation under one lock.
 */
object Bx5DailyAggregator {

    private data class ExpectedLine(val key: String, val count: Int, val isCapture: Boolean)
    data class TrafficWindow(val mobileBytes: Long, val totalBytes: Long)

    private const val TAG = "Bx5DailyAggregator"
    private const val STATE_FILE = "bx5_daily_state.json"
    private const val MAX_HOURLY_ENTRIES = 72 // 3 days of hourly entries
    private const val MAX_JOB_ENTRIES = 30
    private const val MAX_CRON_CHANGES = 20
    private const val MAX_EVENT_KEYS = 40     // distinct event signatures per period
    private const val MAX_EXPECTED_WINDOW_MS = 48L * 3600_000L
    private const val MAX_CRON_ITERATIONS = 750
    private const val MIN_TICK_SPACING_MS = 30 * 60_000L // tick-doubling guard

    private val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    private var appContext: Context? = null
    private val lock = Any()

    private var state: JSONObject = JSONObject()

    fun nowIso(): String = LocalDateTime.now().format(ISO)

    fun init(context: Context) {
        appContext = context.applicationContext
        synchronized(lock) {
            // Every call reloads the state from disk, replacing what is in memory.
            state = loadState() ?: newState()
        }
    }

    // ── Persistence ──────────────────────────────────────────────────────────────

    private fun stateFile(): File = File(appContext!!.filesDir, STATE_FILE)

    private fun loadState(): JSONObject? = try {
        // A missing file yields null and a fresh state. Unreadable or malformed JSON is logged and
        // also yields a fresh state.
        stateFile().takeIf { it.exists() }?.let { JSONObject(it.readText()) }
    } catch (e: Exception) {
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "state_load_failed", mapOf("error" to (e.message ?: "unknown")))
        null
    }

    private fun newState(): JSONObject = JSONObject().apply {
        put("periodStart", nowIso())
        put("hourly", JSONArray())
        put("agg", JSONObject())
    }

    private fun persistLocked() {
        try {
            val tmp = File(appContext!!.filesDir, "$STATE_FILE.tmp")
            tmp.writeText(state.toString())
            // If the rename fails, the state is written straight to the target and the temp file
            // is removed.
            if (!tmp.renameTo(stateFile())) {
                stateFile().writeText(state.toString())
                tmp.delete()
            }
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "state_persist_failed", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    // ── JSON helpers ─────────────────────────────────────────────────────────────

    private fun agg(): JSONObject = state.optJSONObject("agg") ?: JSONObject().also { state.put("agg", it) }

    private fun sub(parent: JSONObject, key: String): JSONObject =
        parent.optJSONObject(key) ?: JSONObject().also { parent.put(key, it) }

    private fun inc(obj: JSONObject, key: String, by: Long = 1) {
        obj.put(key, obj.optLong(key, 0L) + by)
    }

    private fun incD(obj: JSONObject, key: String, by: Double) {
        obj.put(key, obj.optDouble(key, 0.0) + by)
    }

    // ── Period control ───────────────────────────────────────────────────────────

    fun periodStartIso(): String = synchronized(lock) { state.optString("periodStart", nowIso()) }

    /** Hourly snapshot entries accumulated this period. */
    fun hourlyEntryCount(): Int = synchronized(lock) { state.optJSONArray("hourly")?.length() ?: 0 }

    /**
     * True when the current accumulation period began on an EARLIER calendar day than today
     * (also when the period start cannot be parsed).
     */
    fun periodCoversPreviousDay(): Boolean = synchronized(lock) {
        try {
            LocalDateTime.parse(state.optString("periodStart"), ISO).toLocalDate()
                .isBefore(LocalDate.now())
        } catch (e: Exception) {
            // An unparsable start reports true, so the caller starts a new period.
            true
        }
    }

    /**
     * Daily cycle: start a new period with fresh counter baselines, then reset the
     * tracker counters.
     */
    fun resetPeriod(context: Context) {
        synchronized(lock) {
            state = newState()
            val a = agg()
            // lastTickMs is set to the reset time. A tick within 30 min after a reset is skipped,
            // and the first expectation window starts at the reset.
            a.put("lastTickMs", System.currentTimeMillis())
            // Counter baselines captured at the new period start (first tick computes a true delta)
            val timeObj = sub(a, "time")
            timeObj.put("lastUptimeMs", SystemClock.uptimeMillis())
            timeObj.put("lastRealtimeMs", SystemClock.elapsedRealtime())
            // The traffic baselines are captured now, so the first tick reports traffic since the
            // reset instead of 0.
            val traffic = Bx5SystemProbe.traffic()
            val dataObj = sub(a, "data")
            dataObj.put("lastMobile", traffic.mobileBytes)
            dataObj.put("lastTotal", traffic.totalBytes)
            persistLocked()
        }
        // The trackers are reset after the new state is persisted and outside the lock. A failure
        // is logged and does not undo the new period.
        try {
            StatisticsTracker.markLastStatDate()
            StatisticsTracker.resetAllCounters()
            PowerConsumptionTracker.reset(context)
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "tracker_reset_failed", mapOf("error" to (e.message ?: "unknown")))
        }
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "daily_period_reset", mapOf("new_period_start" to periodStartIso()))
    }

    // ── Recording surface ────────────────────────────────────────────────────────

    fun recordCommand(source: CommandSource) {
        if (!isReady()) return
        synchronized(lock) {
            val cmds = sub(sub(agg(), "act"), "commands")
            when (source) {
                CommandSource.SMS -> inc(cmds, "sms")
                CommandSource.CRON -> inc(cmds, "cron")
                // SYSTEM and MOTION commands are not counted. Every other source counts as "user".
                CommandSource.SYSTEM, CommandSource.MOTION -> { /* not tracked */ }
                else -> inc(cmds, "user")
            }
            persistLocked()
        }
    }

    fun recordCaptureTask(
        family: String,
        post: String,
        success: Boolean,
        durationMs: Long,
        source: CommandSource? = null,
    ) {
        if (!isReady()) return
        synchronized(lock) {
            val actObj = sub(agg(), "act")
            inc(actObj, "tasksExecuted")
            if (!success) inc(actObj, "tasksFailed")
            inc(actObj, "taskTimeMs", durationMs.coerceAtLeast(0L))
            // Per-source task breakdown, keyed by the lowercase CommandSource name
            if (source != null) {
                val src = sub(actObj, "bySource")
                val srcEntry = sub(src, source.name.lowercase())
                inc(srcEntry, "executed")
                if (!success) inc(srcEntry, "failed")
                inc(srcEntry, "timeMs", durationMs.coerceAtLeast(0L))
            }
            val fam = sub(sub(actObj, "byFamily"), family)
            inc(fam, "executed")
            if (!success) inc(fam, "failed")
            val pst = sub(sub(actObj, "byPost"), post)
            inc(pst, "executed")
            if (!success) inc(pst, "failed")
            inc(pst, "timeMs", durationMs.coerceAtLeast(0L))
            inc(sub(agg(), "time"), "cameraMs", durationMs.coerceAtLeast(0L))
            persistLocked()
        }
    }

    /** Accumulate one motion cycle's self-reported stats, or record the skip reason
     *  (reason != null) so skipped cycles stay diagnosable. */
    fun recordMotionSample(result: JSONObject?, reason: String? = null) {
        if (!isReady()) return
        synchronized(lock) {
            val m = sub(agg(), "motion")
            inc(m, "cycles")
            if (reason != null) {
                // Reasons are cut to 64 chars, so long reasons share a key per prefix.
                inc(sub(m, "skips"), reason.take(64))
            } else {
                inc(m, "samples")
                val detection = result?.optString("detector", "NONE") ?: "NONE"
                // A null result is treated as detector "NONE". Only MOTION and CHANGE are counted.
                if (detection in setOf("MOTION", "CHANGE")) inc(sub(m, "detections"), detection.lowercase())
                // A missing result or missing fields add 0.
                inc(m, "cameraOpenMs", result?.optLong("cameraOpenMs") ?: 0L)
                inc(m, "cycleMs", result?.optLong("cycleMs") ?: 0L)
            }
            persistLocked()
        }
    }

    fun recordMotionTrigger() {
        if (!isReady()) return
        synchronized(lock) {
            inc(sub(agg(), "motion"), "triggers")
            persistLocked()
        }
    }

    fun recordSmartTransmitted() {
        if (!isReady()) return
        synchronized(lock) {
            inc(sub(sub(agg(), "motion"), "smart"), "transmitted")
            persistLocked()
        }
    }

    /** Counts tracking verdicts per verdict name. */
    fun recordTrackVerdict(verdict: String) {
        if (!isReady()) return
        synchronized(lock) {
            inc(sub(sub(sub(agg(), "motion"), "smart"), "track"), verdict)
            persistLocked()
        }
    }

    /** A frame withheld instead of being transmitted. */
    fun recordSmartWithheld() {
        if (!isReady()) return
        synchronized(lock) {
            inc(sub(sub(agg(), "motion"), "smart"), "withheld")
            persistLocked()
        }
    }

    /** A frame withheld by the blur check. */
    fun recordBlurWithheld() {
        if (!isReady()) return
        synchronized(lock) {
            inc(sub(sub(agg(), "motion"), "smart"), "blurWithheld")
            persistLocked()
        }
    }

    fun recordFileGenerated(cameraId: String?) {
        if (!isReady()) return
        synchronized(lock) {
            inc(sub(agg(), "act"), "filesGenerated")
            // Only the latest use time per camera is kept. Earlier ones are overwritten.
            cameraId?.let { sub(agg(), "cameraLastUsed").put(it, nowIso()) } // last-used time only
            persistLocked()
        }
    }

    fun recordUploadResult(success: Boolean, durationMs: Long, bytes: Long) {
        if (!isReady()) return
        synchronized(lock) {
            // Upload counters live under byPost.send, the same node recordCaptureTask fills when
            // post is "send".
            val sendObj = sub(sub(sub(agg(), "act"), "byPost"), "send")
            if (success) {
                inc(sendObj, "uploadSuccess")
                inc(sub(agg(), "act"), "filesSent")
            } else {
                inc(sendObj, "uploadFailure")
            }
            inc(sendObj, "uploadTimeMs", durationMs.coerceAtLeast(0L))
            inc(sendObj, "uploadCount")
            inc(sub(agg(), "time"), "commMs", durationMs.coerceAtLeast(0L))
            // Non-positive byte counts are not added.
            if (bytes > 0) inc(sub(agg(), "data"), "sentBytes", bytes)
            persistLocked()
        }
    }

    fun recordUploadRetry() {
        if (!isReady()) return
        synchronized(lock) {
            inc(sub(sub(sub(agg(), "act"), "byPost"), "send"), "retryCount")
            persistLocked()
        }
    }

    /**
     * Every warning/error becomes a counted SIGNATURE — component|event|exceptionClass —
     * with first/last seen times and a short sample message (metadata and exception message,
     * at most 200 chars). At most 40 distinct signatures per period.
     */
    fun recordLogEvent(levelTag: String, component: String, event: String, metadata: Map<String, Any?>, throwable: Throwable?) {
        if (!isReady()) return
        synchronized(lock) {
            val ev = sub(agg(), "events")
            // Any level tag other than "WARN" is counted as an error.
            inc(ev, if (levelTag == "WARN") "warnCount" else "errorCount")
            val keys = sub(ev, "keys")
            val signature = "$component|$event|${throwable?.javaClass?.simpleName ?: "-"}"
            val entry = keys.optJSONObject(signature)
            val obj = entry ?: run {
                // Once 40 signatures exist, an unseen signature only bumps the warn/error count
                // above. Existing signatures keep updating.
                if (keys.length() >= MAX_EVENT_KEYS) return@synchronized
                JSONObject().also {
                    it.put("level", levelTag)
                    it.put("component", component)
                    it.put("operation", event)
                    it.put("firstSeen", nowIso())
                    throwable?.javaClass?.simpleName?.let { cls -> it.put("exception", cls) }
                    keys.put(signature, it)
                }
            }
            inc(obj, "count")
            obj.put("lastSeen", nowIso())
            val sample = buildString {
                append(metadata.entries.joinToString(", ") { "${it.key}=${it.value}" })
                // The separator is added only when metadata text precedes the exception message.
                throwable?.message?.let { append(if (isNotEmpty()) " — " else ""); append(it) }
            }.take(200)
            if (sample.isNotEmpty()) obj.put("message", sample)
        }
    }

    fun recordPendingStored() {
        if (!isReady()) return
        synchronized(lock) {
            inc(sub(sub(sub(agg(), "act"), "byPost"), "pending"), "stored")
            persistLocked()
        }
    }

    fun recordParkedToPending() {
        if (!isReady()) return
        synchronized(lock) { inc(sub(sub(sub(agg(), "act"), "byPost"), "send"), "parkedToPending"); persistLocked() }
    }

    fun recordPendingDrained() {
        if (!isReady()) return
        synchronized(lock) { inc(sub(sub(sub(agg(), "act"), "byPost"), "pending"), "drained"); persistLocked() }
    }

    fun recordStatsDropped() {
        if (!isReady()) return
        synchronized(lock) { inc(agg(), "statsDropped"); persistLocked() }
    }

    fun recordCommTime(durationMs: Long) {
        // Non-positive durations are ignored.
        if (!isReady() || durationMs <= 0) return
        synchronized(lock) { inc(sub(agg(), "time"), "commMs", durationMs); persistLocked() }
    }

    fun recordError(category: ExceptionHandler.ExceptionCategory) {
        if (!isReady()) return
        val type = when (category) {
            ExceptionHandler.ExceptionCategory.NETWORK_RETRYABLE,
            ExceptionHandler.ExceptionCategory.NETWORK_NON_RETRYABLE -> "network"
            ExceptionHandler.ExceptionCategory.IO_ERROR -> "storage"
            ExceptionHandler.ExceptionCategory.SECURITY_ERROR -> "permission"
            ExceptionHandler.ExceptionCategory.SYSTEM_ERROR -> "hardware"
            else -> "unknown"
        }
        synchronized(lock) { inc(sub(sub(agg(), "act"), "errors"), type) }
    }

    fun recordCrash() {
        if (!isReady()) return
        synchronized(lock) {
            inc(agg(), "crashCount")
            inc(sub(sub(agg(), "act"), "errors"), "unknown")
            persistLocked()
        }
    }

    // ── Vibration ────────────────────────────────────────────────────────────────

    /** Fold a measured window into both the running day ("vib") and the open hour
     *  ("vibHour" — drained by the next hourly tick into that entry's "vibration"). */
    fun recordVibration(window: VibrationMonitor.Window) {
        if (!isReady()) return
        synchronized(lock) {
            VibrationMonitor.fold(sub(agg(), "vib"), window)
            VibrationMonitor.fold(sub(agg(), "vibHour"), window)
        }
    }

    /** True when the open hour already holds a vibration measurement. */
    private fun vibrationMeasuredThisHour(): Boolean = synchronized(lock) {
        (agg().optJSONObject("vibHour")?.optLong("durMs") ?: 0L) > 0L
    }

    // ── Wake accounting ──────────────────────────────────────────────────────────

    fun recordWakeEvent(kind: String) {
        if (!isReady()) return
        synchronized(lock) { inc(sub(agg(), "wake"), kind); persistLocked() }
    }

    // ── Task status (per cron line) ──────────────────────────────────────────────

    /** A job finished — keyed by its full cron line (timing + command). */
    fun recordTaskStatus(cronLine: String, success: Boolean) {
        if (!isReady()) return
        synchronized(lock) {
            val e = jobEntryLocked(taskStatusKey(cronLine), nowIso())
            inc(e, "executed")
            if (!success) inc(e, "failed")
            e.put("lastStatus", if (success) "OK" else "ERROR")
            e.put("lastRun", nowIso())
            persistLocked()
        }
    }

    /** A job line was dispatched. */
    fun recordJobDispatched(cronLine: String) {
        if (!isReady()) return
        synchronized(lock) { inc(jobEntryLocked(taskStatusKey(cronLine), nowIso()), "dispatched"); persistLocked() }
    }

    /**
     * Records a crontab change: added lines get an open activation (activeTo=null), removed
     * lines close their entry with activeTo=now, and the change is appended to the changelog.
     */
    fun recordCronChange(trigger: String, added: List<String>, removed: List<String>, totalJobs: Int, activeJobs: Int) {
        if (!isReady()) return
        synchronized(lock) {
            val now = nowIso()
            // Added lines open (or reopen) an activation interval
            added.forEach { cron -> jobEntryLocked(taskStatusKey(cron), now).put("activeTo", JSONObject.NULL) }
            // Removed lines close their open interval
            removed.forEach { cron ->
                sub(agg(), "jobs").optJSONObject(taskStatusKey(cron))?.put("activeTo", now)
            }
            // Changelog, capped at 20 entries
            val arr = agg().optJSONArray("cronChanges") ?: JSONArray().also { agg().put("cronChanges", it) }
            arr.put(JSONObject().apply {
                put("at", now)
                put("trigger", trigger)
                put("added", JSONArray(added))
                put("removed", JSONArray(removed))
                put("totalJobs", totalJobs)
                put("activeJobs", activeJobs)
            })
            // The oldest changes are dropped first.
            while (arr.length() > MAX_CRON_CHANGES) arr.remove(0)
            persistLocked()
        }
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "cron_change_recorded", mapOf(
                "trigger" to trigger, "added" to added.size.toString(), "removed" to removed.size.toString()))
    }

    /** A line's collapsed status key = its whitespace-normalized full line (timing + command). */
    fun taskStatusKey(cronLine: String): String = cronLine.trim().replace(Regex("\\s+"), " ")

    /** The jobs-map entry for [key]; when absent it is created with activeFrom=[activeFromIso]
     *  and an open interval (activeTo JSON null), which may evict old closed entries.
     *  Caller holds [lock]. */
    private fun jobEntryLocked(key: String, activeFromIso: String): JSONObject {
        val jobs = sub(agg(), "jobs")
        val existing = jobs.optJSONObject(key)
        val entry = existing ?: JSONObject().also {
            // The key is whitespace-normalized, so a split on single spaces is exact. For example,
            // "0 * * * * capture now" gives cron "0 * * * *" and command "capture now". A key with
            // fewer than five fields gets an empty command.
            val fields = key.split(" ")
            it.put("cron", fields.take(5).joinToString(" "))
            it.put("command", fields.drop(5).joinToString(" "))
            it.put("activeFrom", activeFromIso)
            it.put("activeTo", JSONObject.NULL)
            jobs.put(key, it)
            // Eviction runs only when an entry is created, never on updates.
            evictClosedJobsLocked(jobs)
        }
        return entry
    }

    /** Cap 30: evict the oldest CLOSED (activeTo set) entries; OPEN ones are kept and may
     *  exceed the cap. Caller holds [lock]. */
    private fun evictClosedJobsLocked(jobs: JSONObject) {
        if (jobs.length() <= MAX_JOB_ENTRIES) return
        val closed = jobs.keys().asSequence().toList()
            .mapNotNull { k -> jobs.optJSONObject(k)?.takeIf { !it.isNull("activeTo") }?.let { k to it.optString("activeTo") } }
            .sortedBy { it.second }
        // For example, 33 entries with 2 open drops the 3 oldest closed ones. With 31 open and 2
        // closed, both closed entries go and 31 remain.
        var toDrop = jobs.length() - MAX_JOB_ENTRIES
        for ((k, _) in closed) { if (toDrop <= 0) break; jobs.remove(k); toDrop-- }
    }

    // ── PWBE ─────────────────────────────────────────────────────────────────────

    /**
     * Record one PW_BE collection outcome into the period accumulator: status and cause
     * always; on a successful collection also the time-weighted voltage, per-source current
     * rollups, environment sums, external-board presence and the SOC summary.
     */
    fun recordPwBeCollection(result: PwBeCollector.Result) {
        if (!isReady()) return
        synchronized(lock) {
            recordPwBeCollectionLocked(result)
            persistLocked()
        }
    }

    private fun recordPwBeCollectionLocked(result: PwBeCollector.Result): BoxBatterySoc.Reading? {
        val pw = sub(agg(), "pwbe")
        // Status and cause are written before the success check, so a failed collection still
        // replaces them. A null error clears an older cause.
        pw.put("lastStatus", result.status)
        if (result.error != null) pw.put("lastCause", result.error) else pw.remove("lastCause")
        val stats = result.stats
        if (result.status != "ok" || stats == null) return null

        pw.put("lastSync", nowIso())
        // The sample span is clamped to 1 s – 6 h. A span of 0 weighs 1, and 30000 s weighs 21600.
        val w = stats.periodSeconds.toDouble().coerceIn(1.0, 21_600.0) // time weight — the sample span

        // Battery voltage: time-weighted average
        incD(pw, "vWeighted", stats.batteryVoltage * w)
        incD(pw, "weightSum", w)

        // Coulomb counting per source, split into positive vs negative mAh by the sign of the
        // average current
        stats.currents?.let { cur ->
            accumulateCurrent(sub(pw, "bat"), cur.bat, w)
            accumulateCurrent(sub(pw, "ext"), cur.ext, w)
            accumulateCurrent(sub(pw, "core"), cur.core, w)
        }

        stats.environment?.let { env ->
            val e = sub(pw, "env")
            // These are plain per-collection sums, not time-weighted. The average is each sum ÷ n.
            incD(e, "tSum", env.tempAvg)
            incD(e, "hSum", env.humidityAvg)
            incD(e, "pSum", env.pressureAvg)
            inc(e, "n")
        }

        // External-board presence and ROM id
        val primary = stats.peripherals.firstOrNull()
        sub(pw, "extSeen").put("connected", primary?.connected ?: false)
        sub(pw, "extSeen").put("romId", primary?.id ?: JSONObject.NULL)

        // SOC — update the battery state of charge and fold min/max and uncounted seconds
        // into the period accumulator. A failed update leaves the SOC summary untouched.
        val reading = try {
            BoxBatterySoc.update(appContext!!, stats)
        } catch (e: Throwable) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "soc_update_failed", mapOf("error" to (e.message ?: e.javaClass.simpleName)))
            null
        } ?: return null

        val soc = sub(pw, "soc")
        // The first reading sets both min and max.
        if (!soc.has("min") || reading.percent < soc.getDouble("min")) soc.put("min", reading.percent)
        if (!soc.has("max") || reading.percent > soc.getDouble("max")) soc.put("max", reading.percent)
        inc(soc, "uncountedS", reading.uncountedS)
        return reading
    }

    private fun accumulateCurrent(node: JSONObject, amps: Double, w: Double) {
        incD(node, "weighted", amps * w)
        incD(node, "weightSum", w)
        if (!node.has("min") || amps < node.getDouble("min")) node.put("min", amps)
        if (!node.has("max") || amps > node.getDouble("max")) node.put("max", amps)
        // 1 mAh = 3.6 A·s. For example, 0.5 A over 3600 s is 1800 A·s, or 500 mAh.
        val mah = kotlin.math.abs(amps) * w / 3.6 // A·s → mAh
        // Zero current falls into the positive bucket and adds nothing.
        if (amps >= 0) {
            incD(node, "positiveMah", mah)
        } else {
            incD(node, "negativeMah", mah)
        }
    }

    // ── Hourly tick ──────────────────────────────────────────────────────────────

    /** Build one hourly entry, roll the accumulator, persist.
     *  Skips when the previous tick is less than 30 min old.
     *  When no vibration was measured this hour and the monitor is not listening, the PWBE
     *  collection runs inside a 10 s survey measurement. */
    suspend fun onHourlyTick(context: Context) {
        // A tick arriving before init() initializes the object itself instead of being dropped
        // like the record calls.
        if (!isReady()) init(context)
        val now = System.currentTimeMillis()
        val (skip, lastTickMs) = synchronized(lock) {
            val a = agg()
            val last = a.optLong("lastTickMs", 0L)
            // The check and the lastTickMs update happen under one lock and are persisted before
            // the slow collection. A second tick arriving during collection is therefore skipped.
            // A lastTickMs of 0 never skips. A wall clock set backwards gives a negative
            // difference, so ticks are skipped until it passes last + 30 min.
            if (now - last < MIN_TICK_SPACING_MS) Pair(true, last)
            else { a.put("lastTickMs", now); persistLocked(); Pair(false, last) }
        }
        if (skip) {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "hourly_tick_skipped", mapOf("reason" to "too_soon"))
            return
        }

        // Crontab expectation for the window since the previous tick
        val windowStart = expectedWindowStartMs(lastTickMs)
        val expected = computeExpectedPerLine(context, windowStart, now)
        // Only capture lines count toward the reported total. Non-capture lines still feed the
        // per-line jobs map below.
        val expectedTotal = expected.filter { it.isCapture }.sumOf { it.count }

        // Refresh the shared location fix
        Bx5LocationFix.maybeRefresh(context)

        // Power balance sample BEFORE reading the coulomb counter
        PowerConsumptionTracker.sample(context)

        // Collect directly when this hour already has a vibration measurement or the monitor is
        // listening; otherwise collect inside a 10 s survey measurement.
        val pwbeResult = if (vibrationMeasuredThisHour() || VibrationMonitor.isListening()) PwBeCollector.collect(context)
        else VibrationMonitor.measuring(context, "survey", 10_000L) { PwBeCollector.collect(context) }
        val battery = BatteryInfoProvider.getBatteryInfo(context)
        val mem = Bx5SystemProbe.memory(context)
        val heap = Bx5SystemProbe.heap()
        val thermal = Bx5SystemProbe.thermalLevel(context)
        val trafficNow = Bx5SystemProbe.traffic()
        val appUsage = Bx5SystemProbe.appDataUsage(context, windowStart, now)
        val cellIds = Bx5SystemProbe.cellNetwork(context)
        val radio = NetworkManager.getCellularInfo(context)
        val connectivityType = Bx5SystemProbe.hourlyConnectivityType(context)
        val cellMeasure = Bx5SystemProbe.radioMeasure(context)
        val netSignal = when (connectivityType) {
            "WIFI" -> Bx5SystemProbe.wifiSignalPercent(NetworkManager.getWifiInfo(context).rssiDbm)
            "CELLULAR" -> cellMeasure.signalPercent
            else -> 0
        }
        val netQuality = if (connectivityType == "CELLULAR") cellMeasure.qualityPercent else null

        var vibState = "UNUSED"
        synchronized(lock) {
            val a = agg()
            val soc = recordPwBeCollectionLocked(pwbeResult)

            // ── Gauges: sample only ──
            incD(a, "battVoltSum", battery.voltage.toDouble())
            incD(a, "battTempSum", battery.temperature)
            inc(a, "battN")
            incD(a, "availRamSum", mem.availMb)
            inc(a, "memN")
            a.put("totalRamMb", mem.totalMb)
            // lowMemory is only ever set to true, so one occurrence marks the whole period.
            if (mem.lowMemory) a.put("lowMemory", true) // any-occurrence gauge
            incD(a, "heapSum", heap.usedMb)
            inc(a, "heapN")
            // The worst level seen is kept. The stored default is 0.
            if (thermal > a.optInt("thermalWorst", 0)) a.put("thermalWorst", thermal)

            // ── Counters (time): entry deltas incremented in place ──
            // After a reboot the uptime/realtime counters restart, so their current values
            // stand for the window instead of a delta.
            val time = sub(a, "time")
            val upNow = SystemClock.uptimeMillis()
            val rtNow = SystemClock.elapsedRealtime()
            val lastUp = time.optLong("lastUptimeMs", -1L)
            val lastRt = time.optLong("lastRealtimeMs", -1L)
            val rebooted = rebootedSince(lastUp, lastRt, upNow, rtNow)
            // A missing baseline (-1, e.g. a state created outside resetPeriod) adds nothing this
            // tick. The baselines below are still stored, so the next tick has a true delta.
            if (lastUp >= 0 && lastRt >= 0) {
                if (!rebooted) {
                    val awakeDelta = upNow - lastUp // CPU running
                    inc(time, "awakeMs", awakeDelta)
                    // Asleep time is the elapsed-realtime delta minus the uptime delta, floored at
                    // 0. For example, lastUp=1000, upNow=4000, lastRt=2000, rtNow=10000 gives
                    // awake 3000 ms and asleep 5000 ms.
                    inc(time, "asleepMs", (rtNow - lastRt - awakeDelta).coerceAtLeast(0))
                } else {
                    // After a reboot, only time since boot is counted. Uptime since boot is awake,
                    // and realtime minus uptime is asleep. The span before the reboot is not
                    // attributed.
                    inc(time, "awakeMs", upNow)
                    inc(time, "asleepMs", (rtNow - upNow).coerceAtLeast(0))
                }
            }
            time.put("lastUptimeMs", upNow)
            time.put("lastRealtimeMs", rtNow)

            // Data: app usage stats when available, else TrafficStats counter deltas
            val dataObj = sub(a, "data")
            // App usage stats are used only when they report traffic. Otherwise the counter deltas
            // are used.
            val delta: TrafficWindow = if (appUsage != null && appUsage.mobileBytes + appUsage.wifiBytes > 0) {
                inc(dataObj, "mobileBytes", appUsage.mobileBytes)
                inc(dataObj, "wifiBytes", appUsage.wifiBytes)
                inc(dataObj, "totalBytes", appUsage.mobileBytes + appUsage.wifiBytes)
                TrafficWindow(appUsage.mobileBytes, appUsage.mobileBytes + appUsage.wifiBytes)
            } else {
                val w = trafficWindow(dataObj.optLong("lastMobile", -1L), dataObj.optLong("lastTotal", -1L),
                    trafficNow.mobileBytes, trafficNow.totalBytes, rebooted, connectivityType == "CELLULAR")
                inc(dataObj, "mobileBytes", w.mobileBytes)
                inc(dataObj, "wifiBytes", w.totalBytes - w.mobileBytes)
                inc(dataObj, "totalBytes", w.totalBytes)
                w
            }
            // The counter baselines move every tick, even when app usage supplied the numbers, so
            // the fallback never spans more than one tick.
            dataObj.put("lastMobile", trafficNow.mobileBytes)
            dataObj.put("lastTotal", trafficNow.totalBytes)

            // ── Crontab expectation: fold this window's per-line firings into the jobs map.
            //    The reported `expected` is the CAPTURE-line sum from the same snapshot. ──
            val activeFromIso = isoOfMs(windowStart)
            val observedKeys = expected.map { it.key }.toSet()
            for (line in expected) {
                val entry = jobEntryLocked(line.key, activeFromIso)
                // A line that reappears is reopened. Its original activeFrom is kept.
                if (!entry.isNull("activeTo")) entry.put("activeTo", JSONObject.NULL) // planned again
                inc(entry, "expected", line.count.toLong())
            }
            // Lines no longer in the crontab close their activation now
            val jobsMap = sub(a, "jobs")
            val jobKeys = jobsMap.keys().asSequence().toList() // snapshot of the keys
            for (k in jobKeys) {
                // Any key missing from this tick's list is closed now. An empty list, from an
                // empty window or an unreadable crontab, closes every open entry.
                if (k in observedKeys) continue
                val entry = jobsMap.optJSONObject(k) ?: continue
                if (entry.isNull("activeTo")) entry.put("activeTo", nowIso())
            }
            inc(sub(a, "act"), "tasksExpected", expectedTotal.toLong())

            // ── Build the entry ──
            val prev = sub(a, "lastTick")
            val entry = JSONObject().apply {
                put("timestamp", nowIso())
                // Battery subobject — power balance from the charge counter delta × voltage ÷ 1000;
                // null without a previous baseline or a valid counter
                val prevCounter = prev.optInt("chargeCounterMah", -1)
                // The power balance is the charge counter delta × voltage ÷ 1000, truncated toward
                // zero. For example, a counter going from 2000 to 1800 at voltage 3800 gives −760.
                // It is null on the first tick of a period or when the counter reads ≤ 0.
                val powerBalanceMah = if (prevCounter >= 0 && battery.chargeCounter > 0) {
                    ((battery.chargeCounter - prevCounter).toLong() * battery.voltage / 1000L).toInt()
                } else null
                put("battery", JSONObject().apply {
                    put("level", battery.level)
                    put("voltage", battery.voltage)
                    put("temperature", battery.temperature.roundToInt())
                    put("powerBalance", powerBalanceMah ?: JSONObject.NULL)
                })
                // Connectivity subobject
                put("connectivity", JSONObject().apply {
                    put("type", connectivityType)
                    put("signal", netSignal)
                    put("quality", netQuality ?: JSONObject.NULL)
                    put("operator", radio.operatorName.takeIf { it.isNotBlank() && it != "unavailable" } ?: JSONObject.NULL)
                    put("networkType", Bx5SystemProbe.networkTypeLabel(radio.networkType) ?: JSONObject.NULL)
                    put("dataState", Bx5SystemProbe.dataStateLabel(radio.dataState))
                })
                // Cell network subobject
                put("cellNetwork", JSONObject().apply {
                    put("mcc", cellIds.mcc ?: JSONObject.NULL)
                    put("mnc", cellIds.mnc ?: JSONObject.NULL)
                })
                // Activity subobject
                val filesTotal = sub(a, "act").optLong("filesGenerated", 0L)
                // photosCount is the files generated since the previous tick's baseline. It starts
                // from 0 after resetPeriod because the state, and thus lastTick, is rebuilt.
                val photosCount = filesTotal - prev.optLong("filesGenerated", 0L)
                put("activity", JSONObject().apply {
                    put("expectedCount", expectedTotal)
                    put("photosCount", photosCount.coerceAtLeast(0))
                    put("dataTransferred", delta.totalBytes.coerceAtLeast(0))
                })
                // Per-hour motion deltas + PWBE block + this hour's vibration
                val motorObj = JSONObject()
                val motor = sub(a, "motion")
                val motorPrev = sub(prev, "motion")
                // Each motion field's baseline is advanced in the same pass. Counts that went down
                // report 0.
                for (field in listOf("cycles", "samples", "triggers", "cameraOpenMs", "cycleMs")) {
                    motorObj.put(field, (motor.optLong(field) - motorPrev.optLong(field)).coerceAtLeast(0))
                    motorPrev.put(field, motor.optLong(field))
                }
                put("motion", motorObj)
                put("pwbe", buildHourlyPwBe(pwbeResult, soc))
                val vibObj = VibrationMonitor.hourJson(a.optJSONObject("vibHour"))
                put("vibration", vibObj)
                vibState = vibObj.optString("state")
            }
            VibrationMonitor.countHour(sub(a, "vib"), vibState)
            // Removing vibHour here makes vibrationMeasuredThisHour() false until the next window
            // is recorded.
            a.remove("vibHour") // the hour is folded into the running day — next hour measures fresh

            val hourly = state.optJSONArray("hourly") ?: JSONArray().also { state.put("hourly", it) }
            hourly.put(entry)
            // The oldest entries are dropped first, keeping the newest 72.
            while (hourly.length() > MAX_HOURLY_ENTRIES) hourly.remove(0)

            // Advance the delta baselines AFTER the entry consumed them
            prev.put("chargeCounterMah", battery.chargeCounter)
            prev.put("filesGenerated", sub(a, "act").optLong("filesGenerated", 0L))
            persistLocked()
        }

        // Motion controller hourly log
        try {
            MotionController.logHourly(context)
        } catch (t: Throwable) {
            MotionLog.failure("hourlyLogFailed", t)
        }

        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "hourly_tick_done", mapOf(
                "entries" to hourlyEntryCount().toString(),
                "pwbe_status" to pwbeResult.status, "vibration" to vibState))
    }

    /**
     * One hour's PWBE block: state, and on a successful collection the battery voltage,
     * per-source currents, state of charge, environment and external-board presence/type.
     */
    internal fun buildHourlyPwBe(result: PwBeCollector.Result, soc: BoxBatterySoc.Reading?): JSONObject {
        val block = JSONObject()
        block.put("state", Bx5StatsBuilder.pwbeState(result.status))
        val stats = result.stats
        // A failed collection still emits a disconnected ext block, so every hour has the same ext
        // shape.
        if (result.status != "ok" || stats == null) {
            block.put("ext", JSONObject().apply {
                put("connected", false)
                put("type", JSONObject.NULL)
            })
            return block
        }
        block.put("power", JSONObject().apply {
            put("batteryVoltage", round2(stats.batteryVoltage))
            put("currents", JSONObject().apply {
                put("battery", round3(stats.currents?.bat ?: 0.0))
                put("external", round3(stats.currents?.ext ?: 0.0))
                put("core", round3(stats.currents?.core ?: 0.0))
            })
        })
        if (soc != null) {
            block.put("stateOfCharge", JSONObject().apply {
                put("percent", round1(soc.percent))
                put("voltagePercent", round1(soc.voltagePercent))
                put("anchor", soc.anchor.name)
            })
        }
        stats.environment?.let { env ->
            block.put("environment", JSONObject().apply {
                put("temperature", round1(env.tempAvg))
                put("humidity", round1(env.humidityAvg))
                put("pressure", round1(env.pressureAvg))
            })
        }
        block.put("ext", JSONObject().apply {
            val primary = stats.peripherals.firstOrNull()
            put("connected", primary?.connected ?: false)
            put("type", result.ext.type ?: JSONObject.NULL)
        })
        return block
    }

    // ── Period snapshot ──────────────────────────────────────────────────────────

    /** Deep copy of the current period state ({periodStart, hourly[], agg{}}). */
    fun snapshot(): JSONObject = synchronized(lock) { JSONObject(state.toString()) }

    fun lastTickAgeMs(): Long = synchronized(lock) {
        val last = agg().optLong("lastTickMs", 0L)
        // Long.MAX_VALUE means no tick has been recorded this period.
        if (last <= 0) Long.MAX_VALUE else System.currentTimeMillis() - last
    }

    // ── Rounding helpers ─────────────────────────────────────────────────────────
    fun round1(v: Double): Double = (v * 10).roundToInt() / 10.0
    /**
     * For example, round2(3.14159) = 3.14, and round3 of the same gives 3.142.
     */
    fun round2(v: Double): Double = (v * 100).roundToInt() / 100.0
    fun round3(v: Double): Double = (v * 1000).roundToInt() / 1000.0

    // ── Internals ────────────────────────────────────────────────────────────────

    private fun isReady(): Boolean = appContext != null
    internal fun expectedRuns(count: Int, isCapture: Boolean, schedulerEnabled: Boolean, schedulesCaptures: Boolean): Int =
        if (!schedulerEnabled || (isCapture && !schedulesCaptures)) 0 else count

    // Reboot detector: uptime/elapsedRealtime restart at boot, so a current value lower than
    // the stored one means the device rebooted since the previous tick.
    internal fun rebootedSince(lastUptimeMs: Long, lastRealtimeMs: Long, uptimeMs: Long, realtimeMs: Long): Boolean =
        lastUptimeMs >= 0 && lastRealtimeMs >= 0 &&
            (uptimeMs < lastUptimeMs || realtimeMs < lastRealtimeMs)

    // Delta of a cumulative counter:
    //  - no baseline yet (last < 0) → 0.
    //  - reboot inside the window → the current value (the counter restarted at boot).
    //  - cur ≥ last → true delta.
    //  - counter went down without a reboot → unknown (null).
    private fun counterDelta(last: Long, cur: Long, rebooted: Boolean): Long? = when {
        // With no baseline the first window reports 0 instead of the whole cumulative counter. For
        // example, last=1000, cur=1500 gives 500. After a reboot, cur=200 gives 200.
        last < 0 -> 0
        rebooted -> cur
        cur >= last -> cur - last
        else -> null
    }

    // Traffic window from the cumulative TrafficStats counters. Each counter is deltaed from
    // its own baseline (lastMobile/lastTotal); an unknown mobile delta falls back to the total
    // when on cellular, else 0.
    internal fun trafficWindow(lastMobile: Long, lastTotal: Long, mobileNow: Long, totalNow: Long, rebooted: Boolean, onCellular: Boolean): TrafficWindow {
        // An unknown total delta (counter went down without a reboot) counts as 0 bytes for the
        // window.
        val totalDelta = (counterDelta(lastTotal, totalNow, rebooted) ?: 0L).coerceAtLeast(0L)
        val mobileDelta = counterDelta(lastMobile, mobileNow, rebooted) ?: if (onCellular) totalDelta else 0L
        // The mobile share is clamped to [0, totalDelta], so the Wi-Fi share (total − mobile)
        // written by the caller is never negative. For example, lastMobile=100, lastTotal=500,
        // mobileNow=50, totalNow=800 with no reboot gives totalDelta=300 and an unknown mobile
        // delta. That becomes 300 on cellular and 0 otherwise.
        return TrafficWindow(mobileDelta.coerceIn(0, totalDelta), totalDelta)
    }

    /**
     * EXPECTED firings per cron line for (fromMs, toMs], read from the live crontab.
     * Runs count as zero when the scheduler is off, and capture lines count as zero when
     * the mission does not schedule captures.
     */
    private fun computeExpectedPerLine(context: Context, fromMs: Long, toMs: Long): List<ExpectedLine> {
        // An empty or reversed window yields no lines.
        if (toMs <= fromMs) return emptyList()
        return try {
            val schedulerEnabled = ConfigHelper.getString(context, "task_scheduler", "enabled") == "enabled"
            val schedulesCaptures = BoxMission.current(context).schedulesCaptures
            val parser = CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX))
            CronManager(context).crontab.lines().map { it.trim() }
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { line ->
                    val f = line.replace(Regex("\\s+"), " ").split(" ")
                    // A line needs five timing fields plus a command. A line with an unparsable
                    // timing is still listed, with 0 expected runs, so its entry stays open.
                    if (f.size < 6) return@mapNotNull null
                    val total = try {
                        val execTime = ExecutionTime.forCron(parser.parse(f.take(5).joinToString(" ")))
                        try { countOccurrences(execTime, fromMs, toMs) } catch (_: Exception) { 0 }
                    } catch (_: Exception) { 0 }
                    val command = f.drop(5).joinToString(" ")
                    val isCapture = BoxMission.isCaptureCommand(command)
                    // The line is already trimmed, so this key equals taskStatusKey(line).
                    // Expected counts therefore land on the same jobs entries as recordTaskStatus
                    // and recordJobDispatched.
                    ExpectedLine(line.replace(Regex("\\s+"), " "), expectedRuns(total, isCapture, schedulerEnabled, schedulesCaptures), isCapture)
                }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun countOccurrences(executionTime: ExecutionTime, fromMs: Long, toMs: Long): Int {
        // Firings are evaluated in the device's current time zone, so DST shifts change the counts
        // the same way the scheduler sees them.
        var cursor = ZonedDateTime.ofInstant(Instant.ofEpochMilli(fromMs), ZoneId.systemDefault())
        val to = ZonedDateTime.ofInstant(Instant.ofEpochMilli(toMs), ZoneId.systemDefault())
        var count = 0
        var iterations = 0
        // Each line's count is capped at 750 firings. A line firing every minute reaches the cap
        // after 12.5 h of window.
        while (iterations++ < MAX_CRON_ITERATIONS) { // runaway guard
            val next = executionTime.nextExecution(cursor)
            if (!next.isPresent) break
            val t = next.get()
            if (t.isAfter(to)) break
            count++
            cursor = t.plusSeconds(1) // next search strictly after this firing
        }
        return count
    }

    private fun expectedWindowStartMs(lastTickMs: Long): Long {
        val now = System.currentTimeMillis()
        val periodStartMs = try {
            LocalDateTime.parse(periodStartIso(), ISO)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (_: Exception) {
            // An unparsable period start falls back to a one-hour window.
            now - 3_600_000L
        }
        // With no recorded tick, the window starts at the period start.
        val start = if (lastTickMs <= 0L) periodStartMs else lastTickMs
        // Lower bound: a missing tick must not grow the window unboundedly; never in the future.
        return start.coerceAtLeast(now - MAX_EXPECTED_WINDOW_MS).coerceAtMost(now)
    }

    private fun isoOfMs(ms: Long): String =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(ISO)
}
