package com.tallevo.android.worker

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tallevo.android.util.CronScheduler
import com.tallevo.android.util.MasterLogger

/**
 * One-shot worker enqueued by BootReceiver: alarms do not survive a reboot, so the crontab's
 * alarms are armed again, unless cron was switched off (prefs `cron_enabled`, `cron_was_running`).
 */
class CronRescheduleWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val enabled = prefs.getBoolean("cron_enabled", true) && prefs.getBoolean("cron_was_running", true)
        if (!enabled) {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.CRON_SCHEDULER, "doWork",
                "cron_reschedule_skipped", mapOf("reason" to "cron_disabled"))
            return Result.success()
        }
        return try {
            val scheduler = CronScheduler.getInstance(applicationContext)
            scheduler.forceRestart()
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.CRON_SCHEDULER, "doWork",
                "cron_rescheduled", mapOf("alarms" to scheduler.loadPersistedAlarms().size.toString()))
            Result.success()
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.CRON_SCHEDULER, "doWork",
                "cron_reschedule_failed", mapOf("error" to (e.message ?: e.javaClass.simpleName)), e)
            Result.retry()
        }
    }
}
