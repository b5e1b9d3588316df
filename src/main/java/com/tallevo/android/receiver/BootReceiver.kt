/*
 * Reacts to boot, quick-boot and package-replacement broadcasts by bringing the app's main screen
 * to the front and starting its background service. onReceive picks the branch from the intent
 * action; every handled action then calls launchKioskMode followed by startServiceWithRetry at
 * attempt 0. startServiceWithRetry starts the service, enqueues a delayed one-shot cron
 * rescheduling worker and ensures two cron lines. If that sequence throws, it re-runs itself after
 * a delay, and it falls back to scheduleServiceStartViaBroadcast once the attempts run out.
 */
package com.tallevo.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.tallevo.android.service.TallevoService
import com.tallevo.android.ui.MainActivity
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.OsUpdateManager
import com.tallevo.android.util.StatisticsTracker
import com.tallevo.android.worker.CronRescheduleWorker

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * No state is kept between broadcasts; retries carry their progress only through the attempt
 * argument.
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
        /**
         * Attempts are counted from 0, so a value of 3 allows attempts 0, 1 and 2 before the
         * last-resort broadcast.
         */
        private const val MAX_RETRY_ATTEMPTS = 3
        /**
         * The wait before each retry; with three attempts, the last one starts about 10 seconds
         * after the first one fails.
         */
        private const val BOOT_RETRY_DELAY_MS = 5000L
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Actions not listed below fall through the when with no effect.
        when (intent.action) {
            "android.intent.action.QUICKBOOT_POWERON" -> {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "onReceive",
                    "quick_boot_detected",
                    mapOf("action" to "quickboot_poweron")
                )

                // The quick-boot path skips the boot-only work (OS update reconciliation and the
                // power-on counter) and goes straight to the kiosk launch and service start.
                launchKioskMode(context)
                startServiceWithRetry(context, 0)
            }
            // All three actions share one branch, and the two checks below narrow what runs for a
            // single action.
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.MY_PACKAGE_REPLACED",
            Intent.ACTION_PACKAGE_REPLACED -> {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "onReceive",
                    "boot_replace_received",
                    mapOf("action" to intent.action.toString())
                )

                // Only adds a log entry; package replacement otherwise takes the same path as a
                // boot.
                if (intent.action == "android.intent.action.MY_PACKAGE_REPLACED") {
                    MasterLogger.log(
                        MasterLogger.Level.INFO,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "onReceive",
                        "ota_update_detected",
                        mapOf("status" to "re-activating_kiosk")
                    )
                }

                // Statistiques : increment du compteur de demarrages au BOOT_COMPLETED.
                // Best-effort : un echec de l'increment n'interrompt pas le boot.
                if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
                    // Runs before the power-on counter and, unlike the counter, is not wrapped in
                    // a try here.
                    OsUpdateManager.reconcileAfterBoot(context)

                    try {
                        StatisticsTracker.incrementPowerOn()
                    } catch (e: Exception) {
                    }
                }

                // The activity is launched before the service start is attempted, so a service
                // failure and its retries never delay the UI launch.
                launchKioskMode(context)
                startServiceWithRetry(context, 0)
            }
        }
    }

    /**
     * Lance MainActivity en mode kiosque au boot.
     */
    private fun launchKioskMode(context: Context) {
        try {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.BOOT_RECEIVER,
                "launchKioskMode",
                "kiosk_launch_start",
                mapOf(
                    "trigger" to "boot",
                    "activity" to "MainActivity"
                )
            )

            // NEW_TASK is required because the receiver's context is not an activity; CLEAR_TOP
            // with SINGLE_TOP reuses an existing MainActivity at the top instead of stacking a
            // second copy.
            val intent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            context.startActivity(intent)

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.BOOT_RECEIVER,
                "launchKioskMode",
                "main_activity_launched",
                mapOf("status" to "success")
            )
        } catch (e: Exception) {
            // A failed launch is only reported, so the service start in onReceive still runs.
            ExceptionHandler.handle(context, TAG, "launch MainActivity in kiosk mode", e)
        }
    }

    /**
     * attempt is the zero-based try index and is logged as attempt + 1. Any exception in the outer
     * block, including one from the foreground fallback or from WorkManager, leads to a retry.
     */
    private fun startServiceWithRetry(context: Context, attempt: Int) {
        try {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.BOOT_RECEIVER,
                "boot_receiver",
                "service_start",
                mapOf("attempt_num" to (attempt + 1))
            )

            val intent = Intent(context, TallevoService::class.java).apply {
                action = "com.tallevo.android.service.START"
            }

            // On tente d'abord startService en arriere-plan, puis
            // startForegroundService en repli.
            val started = try {
                // An IllegalStateException here is treated as the background-start restriction and
                // sends control to the fallback below.
                context.startService(intent)
                true
            } catch (e: IllegalStateException) {
                // Fallback: startForegroundService
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "startServiceWithRetry",
                    "background_service_failed",
                    mapOf("fallback" to "foreground", "error" to "<redacted>")
                )
                // The extra flags the foreground mode to TallevoService. started becomes false, so
                // no "service_started" entry is logged for this path.
                context.startForegroundService(intent.putExtra(TallevoService.EXTRA_FOREGROUND, true))
                false
            }

            // True only when the plain startService call returned without an
            // IllegalStateException.
            if (started) {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "startServiceWithRetry",
                    "service_started",
                    mapOf("mode" to "background", "device_owner" to "true")
                )
            }

            // Worker one-shot de reprogrammation des crons, avec un delai initial de 5s.
            val cronWork = OneTimeWorkRequest.Builder(CronRescheduleWorker::class.java)
                .setInitialDelay(5, TimeUnit.SECONDS)
                .setConstraints(Constraints.Builder()
                    .setRequiresBatteryNotLow(false)
                    .setRequiresCharging(false)
                    .setRequiresDeviceIdle(false)
                    .build())
                .build()

            // Nom fixe : REPLACE remplace un worker boot deja en attente
            WorkManager.getInstance(context).enqueueUniqueWork(
                "boot_cron_reschedule",
                ExistingWorkPolicy.REPLACE,
                cronWork
            )

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.BOOT_RECEIVER,
                "startServiceWithRetry",
                "cron_reschedule_work_enqueued",
                mapOf(
                    "delay_seconds" to "5",
                    "work_name" to "boot_cron_reschedule",
                    "policy" to "REPLACE",
                    "phase" to "1.5_workmanager_migration"
                )
            )

            // S'assure de la presence des lignes cron d'upload quotidien des logs
            // et de push horaire des statistiques.
            try {
                // Wrapped in its own try, so a cron line failure is reported but never triggers a
                // service-start retry.
                val cronManager = CronManager(context)
                cronManager.ensureDailyUploadCronLine(true)
                cronManager.ensureHourlyStatCronLine()
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.BOOT_RECEIVER,
                    "startServiceWithRetry",
                    "log_upload_cron_ensured",
                    mapOf("trigger" to "boot", "status" to "success", "version" to "v4_cron")
                )
            } catch (e: Exception) {
                ExceptionHandler.handle(context, TAG, "ensure log upload cron line", e)
            }

        } catch (e: Exception) {
            // A retry repeats the whole sequence, including the worker enqueue; the fixed unique
            // name with REPLACE leaves only one pending worker.
            ExceptionHandler.handle(context, TAG, "start service with retry", e)
            // Example: when attempt 0 or 1 fails, attempt + 1 is scheduled; when attempt 2 fails,
            // 2 < 2 is false and the final branch runs.
            if (attempt < MAX_RETRY_ATTEMPTS - 1) {
                // Creates a new scope for each retry and does not cancel it, so the delayed call
                // runs after onReceive has already returned.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(BOOT_RETRY_DELAY_MS)
                    startServiceWithRetry(context, attempt + 1)
                }
            } else {
                // The RuntimeException is built here only to describe the exhausted retries, and
                // no prior exception is attached to it.
                ExceptionHandler.handle(
                    context, TAG, "all retry attempts failed",
                    RuntimeException("Service start failed after all retries"),
                    "\uD83D\uDC80 All retry attempts failed. Service will not start automatically."
                )
                // Dernier recours : broadcast interne de demarrage du service.
                scheduleServiceStartViaBroadcast(context)
            }
        }
    }

    /**
     * Dernier recours apres l'echec de toutes les tentatives : envoie un
     * broadcast START_SERVICE limite au paquet de l'application.
     */
    private fun scheduleServiceStartViaBroadcast(context: Context) {
        try {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "scheduleServiceStartViaBroadcast",
                "service_start_broadcast",
                mapOf("method" to "last_resort")
            )
            // setPackage limits delivery to receivers in this app's own package.
            val broadcastIntent = Intent("com.tallevo.android.START_SERVICE").apply {
                setPackage(context.packageName)
            }
            // Errors from sending are only reported; nothing comes after this fallback.
            context.sendBroadcast(broadcastIntent)
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "start service via broadcast", e)
        }
    }
}
