/*
 * Acts as an hourly WorkManager backstop for the stats tick and the upload. schedule enqueues one
 * unique periodic job. Each doWork fires Bx5DailyAggregator.onHourlyTick only when the last tick
 * is more than 90 minutes old, then lets Bx5DailyUploader close a finished day. Two separate try
 * blocks keep a tick failure from skipping the upload step, and both caught Exceptions still end
 * in success.
 */
package com.tallevo.android.stats

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import java.util.concurrent.TimeUnit

/**
 * Filet de sécurité WorkManager. Déclenche un tick
 * uniquement s'il n'y a pas eu de tick récent (< 90 min).
 */
class Bx5HourlyStatsWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        try {
            if (Bx5DailyAggregator.lastTickAgeMs() > FALLBACK_AFTER_MS) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "hourly_tick_fallback", mapOf("reason" to "cron_tick_overdue"))
                Bx5DailyAggregator.onHourlyTick(applicationContext)
            }
            // Runs on every wake, whether or not the fallback tick fired.
            Bx5DailyUploader.closePeriodIfDayEnded(applicationContext)
        } catch (e: Exception) {
            ExceptionHandler.handle(applicationContext, TAG, "bx5 hourly fallback", e)
        }
        // Upload quotidien fallback : si auto_log_upload=off, tente l'upload
        // des données en attente au réveil WorkManager.
        try {
            // The default of true means an absent flag skips this upload.
            if (!ConfigHelper.getBoolean(applicationContext, "auto_log_upload", true)) {
                Bx5DailyUploader.uploadPending(applicationContext)
            }
        } catch (e: Exception) {
            ExceptionHandler.handle(applicationContext, TAG, "bx5 daily fallback upload", e)
        }
        return Result.success()
    }

    companion object {
        private const val TAG = "Bx5HourlyStatsWorker"
        private const val WORK_NAME = "bx5_hourly_stats"
        /**
         * 90 × 60,000 gives 5,400,000 ms.
         */
        private const val FALLBACK_AFTER_MS = 90L * 60_000L

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(Bx5HourlyStatsWorker::class.java, 1, TimeUnit.HOURS)
                .setInitialDelay(10, TimeUnit.MINUTES)
                .addTag("bx5_stats")
                .build()
            // KEEP makes repeated schedule calls leave the existing period and initial delay
            // untouched.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "hourly_stats_fallback_scheduled", mapOf("interval" to "1h"))
        }
    }
}
