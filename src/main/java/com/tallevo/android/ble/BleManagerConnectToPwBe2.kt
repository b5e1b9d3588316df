package com.tallevo.android.ble

import android.annotation.SuppressLint
import android.content.Context
import com.tallevo.android.util.MasterLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * Connect with retry logic.
 * Sequential under [BleManager.connectMutex] so only one connect pipeline runs at a time.
 */
@SuppressLint("MissingPermission")
internal class BleManagerConnectToPwBe2(
    private val deviceId: String,
    private val context: Context,
    private val passkey: Int?
) {
    /**
     * The already-connected check runs inside the lock, so a caller that waited on the mutex
     * returns success without starting a second pipeline.
     */
    suspend operator fun invoke(): Result<Unit> = BleManager.connectMutex.withLock {
            if (BleManager.isConnected()) {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "BleManager",
                    "ble_already_connected",
                    mapOf("device" to deviceId)
                )
                return@withLock Result.success(Unit)
            }
            // Up to 5 attempts; consecutive scan refusals are counted in throttleStreak.
            var lastError: Throwable? = null
            // Reset on any other failure, so only back-to-back scan refusals count toward giving
            // up.
            var throttleStreak = 0
            for (attempt in 1..5) {
                val result = BleManager.connectAttempt(deviceId, context, passkey, attempt)
                if (result.isSuccess) {
                    // Log how many attempts the connect needed.
                    if (attempt > 1) {
                        MasterLogger.log(
                            MasterLogger.Level.INFO,
                            MasterLogger.Component.SYSTEM_HEALTH,
                            "BleManager",
                            "ble_connect_recovered",
                            mapOf("device" to deviceId, "attempts" to attempt.toString())
                        )
                    }
                    return@withLock result
                }
                val cause = result.exceptionOrNull()
                // Cancellation is not a failed attempt: disconnect and propagate it.
                if (cause is CancellationException) {
                    // Disconnect before rethrowing so cancellation leaves no half-open link.
                    // Leaving the block by the throw releases the mutex.
                    BleManager.disconnect()
                    throw cause
                }
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "BleManager",
                    "ble_connect_retry",
                    mapOf("device" to deviceId, "attempt" to "$attempt/5", "error" to (cause?.message ?: "unknown"))
                )
                // Disconnect before deciding on the next attempt.
                BleManager.disconnect()
                // Bluetooth is off: retrying cannot help, abort now.
                if (cause is BleManager.BluetoothDisabledException) {
                    MasterLogger.log(
                        MasterLogger.Level.ERROR,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "BleManager",
                        "ble_connect_aborted_bt_disabled",
                        mapOf("device" to deviceId)
                    )
                    // Abort paths return the current cause directly and never reach lastError.
                    return@withLock Result.failure(cause)
                }
                // A GATT step timed out: abort without further retries.
                if (cause is BleManager.BleTimeoutException && cause.gattStep != null) {
                    MasterLogger.log(
                        MasterLogger.Level.ERROR,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "BleManager",
                        "ble_connect_aborted_gatt_timeout",
                        mapOf("device" to deviceId, "step" to (cause.gattStep ?: ""), "attempt" to attempt.toString())
                    )
                    return@withLock Result.failure(cause)
                }
                // Scan refused by Android: a second refusal in a row gives up,
                // otherwise wait 31 s before the next attempt.
                if (cause is BleManager.ScanThrottledException) {
                    throttleStreak += 1
                    // Refusals on attempts 1 and 2 give up at attempt 2 after a single 31 s wait.
                    // A first refusal on attempt 5 ends in the all-retries failure instead.
                    if (throttleStreak >= 2) {
                        MasterLogger.log(
                            MasterLogger.Level.ERROR,
                            MasterLogger.Component.SYSTEM_HEALTH,
                            "BleManager",
                            "ble_scan_blocked",
                            mapOf(
                                "device" to deviceId,
                                "attempt" to attempt.toString(),
                                "scans_in_window" to BleManager.recentScanCount().toString()
                            )
                        )
                        return@withLock Result.failure(
                            BleManager.ScanBlockedException(
                                "Android refuses every Bluetooth scan of this box; restart the box to clear it"
                            )
                        )
                    }
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "BleManager",
                        "ble_scan_refused_wait",
                        mapOf("device" to deviceId, "wait_ms" to "31000")
                    )
                    // No trailing wait after the final failed attempt.
                    if (attempt < 5) {
                        delay(31_000)
                    }
                } else {
                    throttleStreak = 0
                    if (attempt < 5) {
                        // Backoff clamps on the last entry of CONNECT_RETRY_BACKOFF_MS.
                        val backoff = BleManager.CONNECT_RETRY_BACKOFF_MS[(attempt - 1).coerceAtMost(BleManager.CONNECT_RETRY_BACKOFF_MS.size - 1)]
                        delay(backoff)
                    }
                }
                // Only failures that were retried are recorded here.
                lastError = cause
            }
            // Reached only after 5 failures that neither aborted nor were cancelled.
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                "BleManager",
                "ble_connect_failed_all_retries",
                mapOf("device" to deviceId, "retries" to "5", "last_error" to (lastError?.message ?: "unknown"))
            )
            return@withLock Result.failure(lastError ?: Exception("BLE connect failed after 5 retries"))

    }
}
