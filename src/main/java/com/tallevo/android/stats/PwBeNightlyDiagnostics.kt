/*
 * Produces a diagnostic snapshot of the paired PW BE device. logReachKpis writes the reach
 * counters and ratio from StatisticsTracker as one log entry. collectAndLog may call it first,
 * then works under PwBeCollector.sessionMutex: it checks provisioning and the stored T number,
 * connects over BLE, sends get_logs, logs the reply's top-level fields and drains the flash log.
 * Failures inside the session are logged rather than rethrown, and the finally block disconnects
 * BLE before the lock is released.
 */
package com.tallevo.android.stats

import android.content.Context
import com.tallevo.android.ble.BleManager
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.StatisticsTracker
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Nightly snapshot on the paired PW BE: log reach KPIs, then best-effort BLE get_logs dump.
 */
object PwBeNightlyDiagnostics {

  private const val TAG = "PwBeNightlyDiag"

  /**
   * An Exception thrown while reading or formatting the counters is logged as a WARN
   * pwbe_reach_kpis_error entry with its message instead of reaching the caller.
   */
  fun logReachKpis() {
    try {
      MasterLogger.log(
        MasterLogger.Level.INFO,
        MasterLogger.Component.SYSTEM_HEALTH,
        TAG,
        "pwbe_reach_kpis",
        mapOf(
          "attempts" to StatisticsTracker.getPwBeAttempts().toString(),
          "success" to StatisticsTracker.getPwBeSuccess().toString(),
          "timeout" to StatisticsTracker.getPwBeTimeout().toString(),
          "error" to StatisticsTracker.getPwBeError().toString(),
          "ratio" to "%.3f".format(StatisticsTracker.getPwBeReachRatio()),
          "last_ok" to StatisticsTracker.getPwBeLastOk(),
          "last_fail" to StatisticsTracker.getPwBeLastFail()
        )
      )
    } catch (e: Exception) {
      MasterLogger.log(
        MasterLogger.Level.WARN,
        MasterLogger.Component.SYSTEM_HEALTH,
        TAG,
        "pwbe_reach_kpis_error",
        mapOf("error" to (e.message ?: "unknown"))
      )
    }
  }

  /**
   * Holds [PwBeCollector.sessionMutex] for the full BLE session.
   */
  suspend fun collectAndLog(context: Context, logKpis: Boolean = true) {
    // This runs before the mutex is taken, so KPI logging does not wait for another holder of the
    // session lock.
    if (logKpis) logReachKpis()
    PwBeCollector.sessionMutex.withLock {
      try {
        if (!DeviceProvisioningManager.isProvisioned(context)) {
          MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "pwbe_diag_skipped",
            mapOf("reason" to "not_provisioned")
          )
          // Returning from the lambda still runs the finally block, so disconnect is called even
          // when no connection was opened.
          return@withLock
        }
        // The PW-BE advertises under the stored T number (the device id is the IMEI, no BLE name).
        val tNumber = NfcManager.getStoredTNumber(context)
        if (tNumber == null) {
          MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "pwbe_diag_skipped",
            mapOf("reason" to "no_t_number")
          )
          return@withLock
        }

        MasterLogger.log(
          MasterLogger.Level.INFO,
          MasterLogger.Component.SYSTEM_HEALTH,
          TAG,
          "pwbe_diag_connect",
          mapOf("t_number" to tNumber)
        )
        val connectResult = BleManager.connectToPwBe(tNumber, context)
        if (connectResult.isFailure) {
          MasterLogger.log(
            MasterLogger.Level.WARN,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "pwbe_diag_connect_failed",
            mapOf("error" to (connectResult.exceptionOrNull()?.message ?: "unknown"))
          )
          return@withLock
        }

        val logsResult = BleManager.sendCommand("{\"cmd\":\"get_logs\"}")
        if (logsResult.isFailure) {
          MasterLogger.log(
            MasterLogger.Level.WARN,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "pwbe_diag_cmd_failed",
            mapOf("error" to (logsResult.exceptionOrNull()?.message ?: "unknown"))
          )
          return@withLock
        }

        // A successful but null reply falls back to an empty object and yields an empty meta map.
        // A reply that is not a JSON object makes the constructor throw; the catch below logs that
        // as pwbe_diag_exception, and the drain is skipped.
        val raw = logsResult.getOrNull() ?: "{}"
        val json = JSONObject(raw)
        val meta = linkedMapOf<String, String>()
        for (key in json.keys()) {
          // Values are flattened with toString, so a nested object or array becomes its JSON text.
          // The linked map keeps the order in which keys() returned them.
          meta[key] = json.opt(key)?.toString() ?: ""
        }
        MasterLogger.log(
          MasterLogger.Level.INFO,
          MasterLogger.Component.SYSTEM_HEALTH,
          TAG,
          "pwbe_diag_snapshot",
          meta
        )
        // This runs while the BLE link and the mutex are still held, before the finally block
        // disconnects.
        PwBeFlashLogDrainer.drain()
      } catch (e: Exception) {
        MasterLogger.log(
          MasterLogger.Level.WARN,
          MasterLogger.Component.SYSTEM_HEALTH,
          TAG,
          "pwbe_diag_exception",
          mapOf("error" to (e.message ?: "unknown"))
        )
      } finally {
        // Disconnect errors are swallowed so they cannot replace the outcome already logged or
        // escape withLock.
        try {
          BleManager.disconnect()
        } catch (_: Exception) {
        }
      }
    }
  }
}
