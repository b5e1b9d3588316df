package com.tallevo.android.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.receiver.CronAlarmReceiver
import com.tallevo.android.stats.Bx5DailyAggregator
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Runs the crontab kept by [CronManager].
 *
 * Each enabled line (`<min> <hour> <dom> <month> <dow> <command…>`, `#` disables) gets its next
 * time from cron-utils (UNIX cron) and an exact alarm. When the alarm fires ([CronAlarmReceiver]),
 * the line's command goes to [CommandManager] with source CRON and `additionalData["cronLine"]`,
 * the dispatch is recorded, and the line's next alarm is armed.
 *
 * The armed alarms are persisted ([loadPersistedAlarms]), so the schedule is known after a process
 * restart; after a reboot `worker.CronRescheduleWorker` arms it again.
 */
class CronScheduler private constructor(private val context: Context) {

    /** One armed line: its command, its five cron fields and when its alarm fires. */
    data class ScheduledAlarm(
        val command: String,
        val cronExpression: String,
        val nextTriggerMs: Long
    )

    companion object {
        private const val TAG = "CronScheduler"
        const val ACTION_CRON_ALARM = "com.tallevo.android.action.CRON_ALARM"
        const val EXTRA_CRON_LINE = "cron_line"
        const val EXTRA_TRIGGER_MS = "trigger_ms"
        const val EXTRA_REQUEST_CODE = "request_code"
        private const val PREFS = "cron_scheduler"
        private const val KEY_ALARMS = "alarms"
        private const val KEY_RUNNING = "running"
        private const val KEY_LAST_ALARM_MS = "last_alarm_ms"
        private const val REQUEST_CODE_BASE = 7300

        private val parser = CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX))

        @Volatile
        private var instance: CronScheduler? = null

        fun getInstance(context: Context): CronScheduler =
            instance ?: synchronized(this) {
                instance ?: CronScheduler(context.applicationContext ?: context).also { instance = it }
            }

        /** The line with single blanks, as [ScheduledAlarm] and the task ledger key it. */
        fun normalize(line: String): String = line.trim().replace(Regex("\\s+"), " ")

        /**
         * The next time after [afterMs] that the five UNIX cron fields [cronExpression] match,
         * in the device's zone; null when the expression does not parse or never fires.
         */
        fun nextTrigger(cronExpression: String, afterMs: Long, zone: ZoneId = ZoneId.systemDefault()): Long? =
            try {
                val from = ZonedDateTime.ofInstant(Instant.ofEpochMilli(afterMs), zone)
                ExecutionTime.forCron(parser.parse(cronExpression)).nextExecution(from)
                    .map { it.toInstant().toEpochMilli() }.orElse(null)
            } catch (e: Exception) {
                null
            }
    }

    private val lock = Any()
    private val prefs get() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val alarmManager get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    val isRunning: Boolean get() = prefs.getBoolean(KEY_RUNNING, false)

    /** Time of the last alarm received, 0 when none yet. */
    val lastAlarmMs: Long get() = prefs.getLong(KEY_LAST_ALARM_MS, 0L)

    /** Arms every enabled line of the crontab. */
    fun start() {
        synchronized(lock) {
            cancelArmed()
            val now = System.currentTimeMillis()
            val armed = JSONArray()
            val lines = CronManager(context).getCrontab().lines().map { normalize(it) }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
            lines.forEachIndexed { index, line ->
                val fields = line.split(' ')
                if (fields.size < 6) {
                    log(MasterLogger.Level.WARN, "start", "cron_line_skipped", mapOf("line" to line, "reason" to "too_few_fields"))
                    return@forEachIndexed
                }
                val expr = fields.take(5).joinToString(" ")
                val next = nextTrigger(expr, now)
                if (next == null) {
                    log(MasterLogger.Level.WARN, "start", "cron_line_skipped", mapOf("line" to line, "reason" to "unparsable_schedule"))
                    return@forEachIndexed
                }
                val requestCode = REQUEST_CODE_BASE + index
                arm(requestCode, line, next)
                armed.put(alarmJson(requestCode, line, expr, next))
            }
            prefs.edit().putString(KEY_ALARMS, armed.toString()).putBoolean(KEY_RUNNING, true).apply()
            log(MasterLogger.Level.INFO, "start", "cron_scheduler_started", mapOf("alarms" to armed.length().toString()))
        }
    }

    /** Cancels every armed alarm; alarms arriving afterwards are ignored. */
    fun stop() {
        synchronized(lock) {
            cancelArmed()
            prefs.edit().putString(KEY_ALARMS, "[]").putBoolean(KEY_RUNNING, false).apply()
            log(MasterLogger.Level.INFO, "stop", "cron_scheduler_stopped", emptyMap())
        }
    }

    /** Re-reads the crontab: called after each crontab edit. */
    fun forceRestart() {
        synchronized(lock) {
            stop()
            start()
        }
    }

    /** The alarms armed now (persisted, so they survive a process restart). */
    fun loadPersistedAlarms(): List<ScheduledAlarm> = readArmed().map {
        ScheduledAlarm(it.optString("command"), it.optString("cron"), it.optLong("next"))
    }

    /**
     * An alarm of [line] fired: dispatches its command and arms the line's next time.
     * Called by [CronAlarmReceiver].
     */
    fun onAlarm(line: String, requestCode: Int, scheduledMs: Long) {
        val cronLine = normalize(line)
        val now = System.currentTimeMillis()
        synchronized(lock) {
            if (!isRunning) {
                log(MasterLogger.Level.WARN, "onAlarm", "cron_alarm_ignored", mapOf("line" to cronLine, "reason" to "scheduler_stopped"))
                return
            }
            prefs.edit().putLong(KEY_LAST_ALARM_MS, now).apply()
            val fields = cronLine.split(' ')
            val expr = fields.take(5).joinToString(" ")
            // The alarm may come a little early: the next time is counted from the later of the two.
            val next = nextTrigger(expr, maxOf(now, scheduledMs))
            val armed = readArmed().filter { it.optInt("code") != requestCode }.toMutableList()
            if (next != null) {
                arm(requestCode, cronLine, next)
                armed.add(alarmJson(requestCode, cronLine, expr, next))
            }
            prefs.edit().putString(KEY_ALARMS, JSONArray(armed).toString()).apply()
        }
        try {
            StatisticsTracker.incrementCronAlarm()
        } catch (_: Exception) {
        }
        dispatch(cronLine)
    }

    private fun dispatch(cronLine: String) {
        val command = cronLine.split(' ').drop(5).joinToString(" ")
        if (ConfigHelper.getString(context, "task_scheduler", "enabled") != "enabled") {
            log(MasterLogger.Level.INFO, "dispatch", "cron_job_skipped", mapOf("line" to cronLine, "reason" to "task_scheduler_disabled"))
            return
        }
        if (BoxMission.isCaptureCommand(command) && !BoxMission.current(context).schedulesCaptures) {
            log(MasterLogger.Level.INFO, "dispatch", "cron_job_skipped", mapOf("line" to cronLine, "reason" to "mission_without_captures"))
            return
        }
        // The same command still running (or just finished) is not started twice.
        val tracker = CommandExecutionTracker.getInstance(context)
        val execution = tracker.tryStartExecution(command)
        if (execution == null) {
            log(MasterLogger.Level.WARN, "dispatch", "cron_job_skipped", mapOf("line" to cronLine, "reason" to "already_running"))
            return
        }
        val metadata = CommandMetadata(
            source = CommandSource.CRON,
            additionalData = mapOf("cronLine" to cronLine)
        )
        val submitted = CommandManager.getInstance(context).submit(command, metadata) {
            tracker.completeExecution(execution)
        }
        if (submitted == null) {
            tracker.completeExecution(execution)
            return
        }
        Bx5DailyAggregator.recordJobDispatched(cronLine)
        log(MasterLogger.Level.INFO, "dispatch", "cron_job_dispatched", mapOf("line" to cronLine))
    }

    private fun arm(requestCode: Int, line: String, triggerMs: Long) {
        val pi = pendingIntent(requestCode, line, triggerMs)
        val am = alarmManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
        } else {
            // Without the exact-alarm permission the system still delivers it, a little later.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
        }
    }

    private fun cancelArmed() {
        readArmed().forEach { alarm ->
            val code = alarm.optInt("code")
            val pi = PendingIntent.getBroadcast(
                context, code, baseIntent(code),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pi != null) {
                alarmManager.cancel(pi)
                pi.cancel()
            }
        }
    }

    private fun baseIntent(requestCode: Int): Intent =
        Intent(context, CronAlarmReceiver::class.java)
            .setAction(ACTION_CRON_ALARM)
            .setData(Uri.parse("cron://line/$requestCode"))

    private fun pendingIntent(requestCode: Int, line: String, triggerMs: Long): PendingIntent =
        PendingIntent.getBroadcast(
            context, requestCode,
            baseIntent(requestCode)
                .putExtra(EXTRA_CRON_LINE, line)
                .putExtra(EXTRA_TRIGGER_MS, triggerMs)
                .putExtra(EXTRA_REQUEST_CODE, requestCode),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun alarmJson(code: Int, line: String, expr: String, next: Long): JSONObject =
        JSONObject()
            .put("code", code)
            .put("line", line)
            .put("command", line.split(' ').drop(5).joinToString(" "))
            .put("cron", expr)
            .put("next", next)

    private fun readArmed(): List<JSONObject> = try {
        val array = JSONArray(prefs.getString(KEY_ALARMS, "[]") ?: "[]")
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    } catch (e: Exception) {
        emptyList()
    }

    private fun log(level: MasterLogger.Level, operation: String, message: String, metadata: Map<String, Any>) {
        MasterLogger.log(level, MasterLogger.Component.CRON_SCHEDULER, operation, message, metadata)
    }
}
