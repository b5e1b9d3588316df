/*
 * Runs a recurring background check that connects over BLE to the PW-BE advertising under the
 * stored T-Number, asks it for its log counters, and records the outcome. The companion object
 * enqueues or cancels the one named periodic job. doWork first checks provisioning and the
 * T-Number, then runs one session under PwBeCollector.sessionMutex. On any non-ok result it tries
 * BleProvisioningManager recovery under the same mutex. The final status goes to StatisticsTracker
 * before the summary event is logged, so that event's ratio and attempt count already include this
 * run.
 */
package com.tallevo.android.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.tallevo.android.ble.BleManager
import com.tallevo.android.ble.BleProvisioningManager
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.stats.PwBeCollector
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.PowerConsumptionTracker
import com.tallevo.android.util.StatisticsTracker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * PW-BE Health Watchdog.
 *
 * Periodischer Hintergrund-Worker (15 min Intervall), der die PW-BE-
 * Erreichbarkeit prüft.
 *
 * Lifecycle:
 *  1. Bestätige Provisioning (sonst noop)
 *  2. T-Number bestimmen (stored)
 *  3. PW-BE-Session aufbauen via PwBeCollector.sessionMutex
 *     - Verbinden
 *     - sendCommand({"cmd":"get_logs"}) → state, adv_retry, adv_fail, n_disc, uptime_s
 *     - disconnect
 *  4. Bei Fehler Recovery-Versuch über BleProvisioningManager
 *  5. Update StatisticsTracker.recordPwBeAttempt(status)
 *  6. MasterLogger erfasst strukturiertes Event
 */
class PwBeHealthWatchdogWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "PwBeHealthWatchdog"
        const val WORK_NAME = "pwbe_health_watchdog"

        private const val PERIOD_MINUTES = 15L

        /**
         * KEEP means calling this again while the unique work exists leaves the queued job and its
         * timing untouched instead of replacing it; 15 minutes is WorkManager's minimum periodic
         * interval.
         */
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()
            val req = PeriodicWorkRequestBuilder<PwBeHealthWatchdogWorker>(
                PERIOD_MINUTES, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .addTag(WORK_NAME)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req
            )
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "watchdog_scheduled", mapOf("period_minutes" to PERIOD_MINUTES.toString())
            )
        }

        /**
         * Cancels by unique name, and logs the cancellation whether or not any work was enqueued.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "watchdog_cancelled", emptyMap()
            )
        }
    }

    override suspend fun doWork(): Result {
        MasterLogger.log(
            MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "watchdog_tick",
            mapOf(
                "ratio" to "%.3f".format(StatisticsTracker.getPwBeReachRatio()),
                "attempts" to StatisticsTracker.getPwBeAttempts().toString()
            )
        )

        // The power sample is taken on every tick, including ticks that are skipped below.
        PowerConsumptionTracker.sample(applicationContext)

        // Vor abgeschlossenem Provisioning wird nichts geprüft.
        if (!DeviceProvisioningManager.isProvisioned(applicationContext)) {
            MasterLogger.log(
                MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "watchdog_skipped", mapOf("reason" to "not_provisioned")
            )
            // Skipped ticks return before recordPwBeAttempt, so they do not count as attempts in
            // StatisticsTracker.
            return Result.success()
        }

        // The PW-BE advertises under the stored T-Number (the device id is the IMEI, no BLE name).
        val tNumber = NfcManager.getStoredTNumber(applicationContext)
            ?: run {
                MasterLogger.log(
                    MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "watchdog_skipped", mapOf("reason" to "no_t_number")
                )
                return Result.success()
            }

        // The measured duration covers only the first session, including time spent waiting for
        // the mutex, not the recovery step.
        val startMs = System.currentTimeMillis()
        var status = "ok"
        var errorMsg: String? = null
        var pwbeStats: JSONObject? = null

        val sessionMutex = PwBeCollector.sessionMutex
        // Connect, command and disconnect run as one block under the shared mutex, so they never
        // interleave with other code holding PwBeCollector.sessionMutex; withLock releases it even
        // when an exception escapes.
        sessionMutex.withLock {
            try {
                val connRes = BleManager.connectToPwBe(tNumber, applicationContext, null)
                if (connRes.isFailure) {
                    status = "error"
                    errorMsg = connRes.exceptionOrNull()?.message?.take(200)
                } else {
                    // Sent only after a successful connect.
                    val logsRes = BleManager.sendCommand("""{"cmd":"get_logs"}""")
                    if (logsRes.isSuccess) {
                        try {
                            // A null payload becomes an empty object, so no pwbe_ fields are
                            // added; malformed JSON leaves pwbeStats null while status stays "ok".
                            pwbeStats = JSONObject(logsRes.getOrNull() ?: "{}")
                        } catch (_: Exception) {
                            // Parse-Fehler werden ignoriert
                        }
                    } else {
                        // A failed get_logs command is recorded as "parse_fail" even though the
                        // connection itself succeeded.
                        status = "parse_fail"
                        errorMsg = logsRes.exceptionOrNull()?.message?.take(200)
                    }
                }
            } catch (e: BleManager.BleTimeoutException) {
                status = "timeout"
                errorMsg = e.message?.take(200)
            } catch (e: CancellationException) {
                // Rethrowing lets the worker's cancellation propagate; the finally block still
                // disconnects on the way out.
                throw e
            } catch (e: Exception) {
                status = "error"
                errorMsg = e.message?.take(200)
            } finally {
                // Disconnect runs on every outcome, and its own exceptions are swallowed so they
                // cannot override the status set above.
                try { BleManager.disconnect() } catch (_: Exception) {}
            }
        }

        val durationMs = System.currentTimeMillis() - startMs

        // Auto-Recovery-Versuch bei Failure (nicht für T-0000).
        var finalStatus = status
        // Recovery runs for "timeout", "error" and "parse_fail". It is skipped when the check was
        // ok or the T-Number is exactly "T-0000".
        if (status != "ok" && tNumber != "T-0000") {
            // The mutex is taken a second time, so another holder may run between the failed check
            // and this recovery.
            sessionMutex.withLock {
                MasterLogger.log(
                    MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "watchdog_recovery_attempt", mapOf("t_number" to tNumber)
                )
                val recoveryRes = com.tallevo.android.ble.BleProvisioningManager
                    .recoverFactoryResetDevice(applicationContext)
                if (recoveryRes.isSuccess) {
                    // Success replaces the status with "recovered" and clears the error. A failed
                    // recovery keeps the original status and message.
                    finalStatus = "recovered"
                    errorMsg = null
                    MasterLogger.log(
                        MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                        TAG, "watchdog_recovered_first_connect",
                        mapOf("t_number" to tNumber, "fw" to (recoveryRes.getOrNull()?.fwVersion ?: "?"))
                    )
                } else {
                    MasterLogger.log(
                        MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
                        TAG, "watchdog_recovery_not_applicable",
                        mapOf("error" to (recoveryRes.exceptionOrNull()?.message?.take(200) ?: "unknown"))
                    )
                }
                try { BleManager.disconnect() } catch (_: Exception) {}
            }
        }

        // Recorded before the summary event, so ratio_after and attempts_after already reflect
        // this attempt.
        StatisticsTracker.recordPwBeAttempt(finalStatus, errorMsg)

        val fields = mutableMapOf(
            "status" to finalStatus,
            "duration_ms" to durationMs.toString(),
            "ratio_after" to "%.3f".format(StatisticsTracker.getPwBeReachRatio()),
            "attempts_after" to StatisticsTracker.getPwBeAttempts().toString()
        )
        if (errorMsg != null) {
            fields["error"] = errorMsg
        }
        // PW-BE-Diagnose aus get_logs übernehmen, falls vorhanden (negative Werte = fehlend).
        pwbeStats?.let { stats ->
            val st = stats.optInt("state", -1)
            if (st >= 0) fields["pwbe_state"] = st.toString()
            val ar = stats.optInt("adv_retry", -1)
            if (ar >= 0) fields["pwbe_adv_retry"] = ar.toString()
            val af = stats.optInt("adv_fail", -1)
            if (af >= 0) fields["pwbe_adv_fail"] = af.toString()
            val nd = stats.optInt("n_disc", -1)
            if (nd >= 0) fields["pwbe_n_disc"] = nd.toString()
            val uptime = stats.optInt("uptime_s", -1)
            if (uptime >= 0) fields["pwbe_uptime_s"] = uptime.toString()
        }
        // The level follows the first check's status, not finalStatus, so a recovered run still
        // logs WARN.
        val level = if (status == "ok") MasterLogger.Level.INFO else MasterLogger.Level.WARN
        MasterLogger.log(
            level, MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "watchdog_check_complete", fields
        )

        // Watchdog liefert immer success, auch bei Failure.
        return Result.success()
    }
}
