package com.tallevo.android.worker

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.CronScheduler
import com.tallevo.android.util.MasterLogger

/**
 * Hourly check (scheduled by TallevoApplication) that the cron alarms are alive: when cron should
 * run but the scheduler is stopped, has no alarm for an enabled line, or an alarm is overdue, the
 * scheduler is restarted from the crontab.
 */
class CronHealthWatchdogWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    companion object {
        /** An alarm this late has been lost (exact alarms come within seconds). */
        const val OVERDUE_MS = 10 * 60 * 1000L
    }

    override fun doWork(): Result {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        if (!prefs.getBoolean("cron_enabled", true) || !prefs.getBoolean("cron_was_running", true)) {
            return Result.success()
        }
        return try {
            val scheduler = CronScheduler.getInstance(applicationContext)
            val reason = problem(scheduler, System.currentTimeMillis())
            if (reason != null) {
                scheduler.forceRestart()
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.CRON_SCHEDULER, "doWork",
                    "cron_watchdog_restarted", mapOf("reason" to reason,
                        "alarms" to scheduler.loadPersistedAlarms().size.toString()))
            } else {
                MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.CRON_SCHEDULER, "doWork",
                    "cron_watchdog_ok", mapOf("last_alarm_ms" to scheduler.lastAlarmMs.toString()))
            }
            Result.success()
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.CRON_SCHEDULER, "doWork",
                "cron_watchdog_failed", mapOf("error" to (e.message ?: e.javaClass.simpleName)), e)
            Result.retry()
        }
    }

    /** Why the alarms look dead, or null when they look alive. */
    private fun problem(scheduler: CronScheduler, nowMs: Long): String? {
        if (!scheduler.isRunning) return "scheduler_stopped"
        val alarms = scheduler.loadPersistedAlarms()
        val enabledLines = CronManager(applicationContext).getCrontab().lines()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        if (enabledLines.isNotEmpty() && alarms.isEmpty()) return "no_alarm_armed"
        if (alarms.any { it.nextTriggerMs < nowMs - OVERDUE_MS }) return "alarm_overdue"
        return null
    }
}
