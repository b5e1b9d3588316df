/*
 * Manages one Bluetooth LE link to a PW-BE peripheral and sends it JSON commands. `connectToPwBe`
 * retries `connectAttempt`, which finds the device and then opens GATT. The device comes from a
 * bond with the same name, from a cached address, or from a `PendingIntent` scan whose broadcasts
 * `onScanBroadcast` feeds into the active `ScanSession`. `connectAttempt` waits on deferreds that
 * the GATT callback lambdas complete: connect, service discovery, then enabling notifications on
 * the response characteristic. Only after that does `sendCommand` work: it writes chunks to the
 * command characteristic and waits for the chunk assembler to rebuild a full reply. Scan starts
 * pass through a persisted timestamp quota, and an empty scan timeout triggers a probe scan plus a
 * logcat check to tell OS throttling apart from an absent device.
 */
package com.tallevo.android.ble

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import com.tallevo.android.util.MasterLogger
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A process-wide singleton: the GATT handle, characteristics, pending deferreds and scan quota
 * history are shared by every caller, so there is one link at a time.
 */
object BleManager {
    private const val TAG = "BleManager"

    // PW-BE GATT UUIDs
    private val PWBE_SERVICE_UUID = UUID.fromString("d1bc0001-cafe-1000-8000-00805f9b0001")
    /**
     * Characteristic that `sendCommand` writes command chunks to without response.
     */
    private val PWBE_CMD_UUID     = UUID.fromString("d1bc0002-cafe-1000-8000-00805f9b0001")
    /**
     * Characteristic whose notifications carry reply chunks and remote log lines; notifications
     * are enabled on it at the end of `connectAttempt`.
     */
    private val PWBE_RSP_UUID     = UUID.fromString("d1bc0003-cafe-1000-8000-00805f9b0001")
    /**
     * Descriptor on the response characteristic that `connectAttempt` writes with
     * `ENABLE_NOTIFICATION_VALUE`.
     */
    private val CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * The scan filter matches peers advertising this UUID. The GATT check after connecting
     * requires `PWBE_SERVICE_UUID` instead, so a scanned peer still fails discovery if it lacks
     * that service.
     */
    private val PWBE_NUS_SERVICE_UUID =
        UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")

    /** Thrown when BLE is off, so callers can show a clear message. */
    class BluetoothDisabledException(message: String) : Exception(message)

    /** Thrown when a GATT step times out; carries which step stalled. */
    class BleTimeoutException(
        message: String,
        val gattStep: String? = null,
    ) : Exception(message)

    /**
     * Default timeout of `awaitGattStep`, applied separately to connect, service discovery and
     * notification setup.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000L
    /**
     * How long `scanForDevice` waits for a matching result before handing over to `scanTimedOut`.
     */
    private const val SCAN_TIMEOUT_MS = 8_000L
    /**
     * Used twice per command: once as the deadline for all chunk writes, then again for the reply.
     * A slow command can therefore take close to 30 s.
     */
    private const val COMMAND_TIMEOUT_MS = 15_000L
    private const val CONNECT_RETRY_COUNT = 5
    // Device name that never connects through the cached address.
    private const val FIRST_CONNECT_NAME = "T-0000"
    /**
     * Shorter wait used only when the link is dialed from the cached address.
     */
    private const val DIRECT_CONNECT_TIMEOUT_MS = 10_000L
    /**
     * Notifications starting with this marker are logged as remote log lines and never reach the
     * chunk assembler.
     */
    private const val PWBE_LOG_PREFIX = "#LOG#"

    // Android refuses raw BLE scans that start too often
    // (errorCode=6 / SCANNING_TOO_FREQUENTLY). Our own slot tracker stays
    // below that quota and is persisted across process restarts.
    private const val SCAN_QUOTA_COUNT = 4
    /**
     * Length of the sliding window; timestamps at least this old are purged from
     * `recentScanTimestamps`.
     */
    private const val SCAN_QUOTA_WINDOW_MS = 30_000L
    /**
     * The same value is checked both as the `startScan` return code and as the error extra in a
     * scan broadcast.
     */
    private const val SCAN_FAILED_SCANNING_TOO_FREQUENTLY = 6

    /**
     * Private preferences file holding the address cache and the scan quota history.
     */
    private const val PREF_FILE = "tallevo_ble"
    /**
     * The address cache key is this prefix followed by the device name, so each name has its own
     * entry.
     */
    private const val PREF_KEY_MAC_PREFIX = "pwbe_mac_"
    /**
     * Holds the quota timestamps as a comma-joined list of `elapsedRealtime` values.
     */
    private const val PREF_KEY_SCAN_QUOTA = "scan_quota_history"

    /**
     * Action set on the scan broadcast intent, so `startScan` and `stopScan` build the same
     * intent.
     */
    private const val ACTION_SCAN_RESULT =
        "com.tallevo.android.ble.SCAN_RESULT"
    /**
     * A fixed request code, so every call to `scanPendingIntent` resolves to the same
     * `PendingIntent` and a later `stopScan` can match the one passed to `startScan`.
     */
    private const val SCAN_PENDING_INTENT_REQUEST = 23719

    // Time allowed for the probe scan's log lines to appear.
    private const val PROBE_LOG_SETTLE_MS = 300L

    /** Exponential backoff for the 5 connect retries (1 s / 2 s / 4 s / 8 s / 16 s). */
    private val CONNECT_RETRY_BACKOFF_MS = longArrayOf(1_000, 2_000, 4_000, 8_000, 16_000)

    /**
     * Assigned by `connectAttempt` and nulled by `disconnect` and by the disconnected callback.
     * `sendCommand` compares it by identity to notice that the link dropped mid-write.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Set in the services-discovered callback; `isConnected` also requires it to be non-null.
     */
    private var cmdCharacteristic: BluetoothGattCharacteristic? = null
    private var rspCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * The three setup deferreds are recreated before each `connectGatt` and completed or failed by
     * the callback lambdas that read these fields.
     */
    private var connectDeferred: CompletableDeferred<Unit>? = null
    private var servicesDeferred: CompletableDeferred<Unit>? = null
    private var notifySetupDeferred: CompletableDeferred<Unit>? = null
    /**
     * Created per command by `sendCommand` and completed by the notification lambda once the
     * assembler returns a whole message.
     */
    private var commandDeferred: CompletableDeferred<String>? = null

    /**
     * Held for the whole retry loop, including backoff and 31 s throttle waits, so a second
     * connect caller waits behind it.
     */
    private val connectMutex = Mutex()
    /**
     * Moves through SCANNING, CONNECTING and CONNECTED during an attempt; `disconnect` and the
     * disconnected callback reset it to DISCONNECTED.
     */
    private val _connectionState = MutableStateFlow(BleConnectionState.DISCONNECTED)
    val connectionState: StateFlow<BleConnectionState> = _connectionState.asStateFlow()

    /**
     * Shared by the notification lambda and `sendCommand`. It is reset at attempt start, at
     * command start, after each completed reply and on disconnect, so partial chunks never carry
     * over.
     */
    private val chunkAssembler = BleChunkAssembler()
    @Volatile private var activeScan: ScanSession? = null
    /**
     * Set once the persisted quota history has been loaded, so preferences are read at most once
     * per process.
     */
    @Volatile private var scanQuotaRestored = false
    /**
     * Ascending `elapsedRealtime` stamps of scan starts, always accessed inside `synchronized` on
     * this deque.
     */
    private val recentScanTimestamps = ArrayDeque<Long>()

    /**
     * Connect with retry logic.
     * Sequential under [connectMutex] so only one connect pipeline runs at a time.
     * passkey only sets the passkey_mode field of the ready log, "manual" or "auto".
     */
    suspend fun connectToPwBe(
        deviceId: String,
        context: Context,
        passkey: Int? = null,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The `isConnected` check sits inside the lock, so a caller that queued behind a
        // successful connect returns at once instead of reconnecting.
        connectMutex.withLock {
            if (isConnected()) {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "BleManager",
                    "ble_already_connected",
                    mapOf("device" to deviceId)
                )
                // Returning success here skips all attempt logging and leaves the existing link
                // untouched.
                return@withLock Result.success(Unit)
            }
            // Up to 5 attempts; consecutive scan refusals are counted in throttleStreak.
            var lastError: Throwable? = null
            // Counts throttled attempts in a row; any other failure resets it to zero.
            var throttleStreak = 0
            // Attempts run one after another; each failure disconnects before the next attempt, so
            // every attempt starts from a cleared GATT state.
            for (attempt in 1..CONNECT_RETRY_COUNT) {
                // `connectAttempt` never throws for ordinary errors: `runCatching` turns them,
                // cancellation included, into a failure `Result` classified below.
                val result = connectAttempt(deviceId, context, passkey, attempt)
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
                // The failure cause decides the branch: cancellation, Bluetooth off, GATT step
                // timeout, scan throttling, or an ordinary retry.
                val cause = result.exceptionOrNull()
                // Cancellation is not a failed attempt: disconnect and propagate it.
                if (cause is CancellationException) {
                    // The half-built link is torn down before the cancellation continues upward,
                    // so no GATT handle outlives the cancelled coroutine.
                    disconnect()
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
                disconnect()
                // Bluetooth is off: retrying cannot help, abort now.
                if (cause is BleManager.BluetoothDisabledException) {
                    // Returns after the first attempt, without backoff, because the radio being
                    // off is checked before any scan or connect.
                    MasterLogger.log(
                        MasterLogger.Level.ERROR,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "BleManager",
                        "ble_connect_aborted_bt_disabled",
                        mapOf("device" to deviceId)
                    )
                    return@withLock Result.failure(cause)
                }
                // A GATT step timed out: abort without further retries.
                if (cause is BleManager.BleTimeoutException && cause.gattStep != null) {
                    // Only timeouts raised by `awaitGattStep` carry `gattStep`. The direct-connect
                    // timeout is rethrown as a plain `Exception` and so falls through to the
                    // ordinary retry path.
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
                    // Example: attempt 1 throttled gives streak 1 and a 31 s wait; attempt 2
                    // throttled gives streak 2 and `ScanBlockedException`. If attempt 2 fails
                    // another way, the streak returns to 0.
                    throttleStreak += 1
                    // At most two throttled attempts in a row are tried before giving up with
                    // `ScanBlockedException`.
                    if (throttleStreak >= 2) {
                        MasterLogger.log(
                            MasterLogger.Level.ERROR,
                            MasterLogger.Component.SYSTEM_HEALTH,
                            "BleManager",
                            "ble_scan_blocked",
                            mapOf(
                                "device" to deviceId,
                                "attempt" to attempt.toString(),
                                "scans_in_window" to recentScanCount().toString()
                            )
                        )
                        // A distinct exception type, so callers can tell a persistent OS refusal
                        // from an ordinary connect failure.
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
                    if (attempt < CONNECT_RETRY_COUNT) {
                        // 31 s is one second longer than `SCAN_QUOTA_WINDOW_MS`, so the quota
                        // window has fully passed before the next scan.
                        delay(31_000)
                    }
                } else {
                    // A non-throttle failure breaks the streak, so two refusals must be
                    // consecutive to block.
                    throttleStreak = 0
                    if (attempt < CONNECT_RETRY_COUNT) {
                        // Backoff clamps on the last entry of CONNECT_RETRY_BACKOFF_MS.
                        val backoff = CONNECT_RETRY_BACKOFF_MS[(attempt - 1).coerceAtMost(CONNECT_RETRY_BACKOFF_MS.size - 1)]
                        delay(backoff)
                    }
                }
                // Only the cause of the final failed attempt ends up in the summary log and the
                // returned failure.
                lastError = cause
            }
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                "BleManager",
                "ble_connect_failed_all_retries",
                mapOf("device" to deviceId, "retries" to "5", "last_error" to (lastError?.message ?: "unknown"))
            )
            // The generic exception is used only when no attempt produced a cause.
            return@withLock Result.failure(lastError ?: Exception("BLE connect failed after 5 retries"))
        }
    }

    /**
     * Each call builds a fresh link from scratch. Any throw, including cancellation and the typed
     * Bluetooth-off, throttle and GATT timeout exceptions, becomes the failure that
     * `connectToPwBe` inspects.
     */
    private suspend fun connectAttempt(
        deviceId: String,
        context: Context,
        passkey: Int?,
        attemptNumber: Int,
    ): Result<Unit> = runCatching {
        // Set even when a bonded or cached device skips scanning; the chosen branch moves it to
        // CONNECTING.
        _connectionState.value = BleConnectionState.SCANNING

        // Null when the system service is missing or is not a `BluetoothManager`.
        val btAdapter = getAdapter(context) ?: throw Exception("Bluetooth not available")

        // The bonded lookup runs before the Bluetooth-enabled check.
        val bonded = btAdapter.bondedDevices?.firstOrNull { it.name == deviceId }

        // Checked before any scan or connect, so the retry loop can abort on the typed exception.
        if (!btAdapter.isEnabled) {
            throw BluetoothDisabledException(
                "Bluetooth is turned off. Please enable Bluetooth from the system settings (admin mode) and try again.",
            )
        }

        // The cached address is dialed directly only on the first attempt,
        // only without a bond, and never for FIRST_CONNECT_NAME.
        val cachedAddr =
            if (
                bonded == null &&
                attemptNumber == 1 &&
                deviceId != FIRST_CONNECT_NAME
            ) {
                // Only a stored address is returned; a missing or unreadable entry yields null and
                // the scan branch runs.
                cachedDeviceAddress(context, deviceId)
            } else null
        // A malformed stored address makes `remoteDeviceFor` return null, which also falls through
        // to scanning.
        val directDevice = cachedAddr?.let { remoteDeviceFor(btAdapter, it) }
        // Priority is bonded device first, then the cached address, then a scan.
        val device = when {
            bonded != null -> {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "ble_bonded_found",
                    mapOf(
                        "device" to deviceId,
                        "attempt" to attemptNumber.toString(),
                    ),
                )
                // State moves to CONNECTING without scanning, since the bond already supplies the
                // device.
                _connectionState.value = BleConnectionState.CONNECTING
                bonded
            }
            directDevice != null -> {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "ble_direct_connect",
                    mapOf("device" to deviceId, "addr" to directDevice.address),
                )
                _connectionState.value = BleConnectionState.CONNECTING
                directDevice
            }
            else -> {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "ble_scan_start",
                    mapOf("device" to deviceId, "attempt" to attemptNumber.toString()),
                )
                try {
                    // Suspends for up to the scan timeout plus any quota wait, and returns the
                    // first peer whose name matches `deviceId`.
                    scanForDevice(btAdapter, deviceId, context)
                } catch (e: BluetoothDisabledException) {
                    // Rethrown unchanged so the retry loop can abort on it.
                    throw e
                } catch (e: ScanThrottledException) {
                    // A refused scan must not fall back to a direct connection.
                    throw e
                } catch (e: CancellationException) {
                    // Cancellation must not trigger the address fallback; it is rethrown so the
                    // coroutine stops.
                    throw e
                } catch (e: Exception) {
                    // Scan failed: the cached address may still be dialable.
                    val addr = cachedDeviceAddress(context, deviceId) ?: throw e
                    // Unlike the direct path, this fallback reads the cache on any attempt number,
                    // so a name whose scan keeps failing can still be dialed by its stored
                    // address.
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        TAG,
                        "ble_scan_failed_addr_fallback",
                        mapOf(
                            "device" to deviceId,
                            "addr" to addr,
                            "error" to (e.message ?: "unknown"),
                        ),
                    )
                    // If the stored address is invalid, the original scan error is rethrown rather
                    // than a lookup error.
                    remoteDeviceFor(btAdapter, addr) ?: throw e
                }
            }
        }

        _connectionState.value = BleConnectionState.CONNECTING
        // The deferreds exist before `connectGatt`, so a callback that fires immediately already
        // finds them.
        connectDeferred = CompletableDeferred()
        servicesDeferred = CompletableDeferred()
        notifySetupDeferred = CompletableDeferred()

        // Clears any partial reply from an earlier link before new notifications can arrive.
        chunkAssembler.reset()

        // `autoConnect` is false and LE transport is forced. The returned handle is stored before
        // any wait, so the callbacks and `disconnect` can reach it.
        gatt = device.connectGatt(context, false, BleGattCallback(
            // connected: state becomes CONNECTED before waiters resume, so they observe it already set.
            { _connectionState.value = BleConnectionState.CONNECTED; connectDeferred?.complete(Unit) },
            // disconnected
            { status ->
                _connectionState.value = BleConnectionState.DISCONNECTED
                // Failing every pending waiter makes each await end now with a disconnect error,
                // rather than running into its timeout.
                connectDeferred?.completeExceptionally(Exception("Disconnected (status=$status)"))
                servicesDeferred?.completeExceptionally(Exception("Disconnected during discovery"))
                notifySetupDeferred?.completeExceptionally(Exception("Disconnected during notify setup"))
                commandDeferred?.completeExceptionally(Exception("BLE disconnected"))
                // Closing and nulling the handle here lets `sendCommand`'s identity check detect
                // the drop during writes.
                gatt?.close()
                gatt = null
            },
            // services discovered
            { g ->
                val service = g.getService(PWBE_SERVICE_UUID)
                // A missing service fails discovery with a message instead of waiting out the
                // timeout.
                if (service == null) {
                    servicesDeferred?.completeExceptionally(Exception("TalleVo service not found - check firmware UUID"))
                } else {
                    // Both characteristics are stored before the null check; `isConnected` and
                    // `sendCommand` read these fields later.
                    cmdCharacteristic = service.getCharacteristic(PWBE_CMD_UUID)
                    rspCharacteristic = service.getCharacteristic(PWBE_RSP_UUID)
                    // Either characteristic missing fails discovery.
                    if (cmdCharacteristic == null || rspCharacteristic == null) {
                        servicesDeferred?.completeExceptionally(Exception("CMD/RSP characteristics not found"))
                    } else {
                        // Completing this resumes `connectAttempt` at its service-discovery wait.
                        servicesDeferred?.complete(Unit)
                    }
                }
            },
            // response chunk received
            { value ->
                val chunk = String(value, Charsets.UTF_8)

                // Remote log lines are trimmed to 200 characters after removing the marker.
                if (chunk.startsWith(PWBE_LOG_PREFIX)) {
                    MasterLogger.log(
                        level     = MasterLogger.Level.WARN,
                        component = MasterLogger.Component.SYSTEM_HEALTH,
                        operation = "BleManager",
                        message   = "pwbe_remote_log",
                        metadata  = mapOf("line" to chunk.removePrefix(PWBE_LOG_PREFIX).take(200))
                    )
                } else {
                    // Only the byte length is logged here, not the content.
                    MasterLogger.log(
                        level     = MasterLogger.Level.DEBUG,
                        component = MasterLogger.Component.SYSTEM_HEALTH,
                        operation = "BleManager",
                        message   = "ble_notification",
                        metadata  = mapOf("len" to value.size.toString())
                    )
                    // `addChunk` returns non-null only when a whole message is assembled. The
                    // reply goes to the pending command if there is one; otherwise it is dropped,
                    // and the assembler is reset either way.
                    chunkAssembler.addChunk(chunk)?.let { full ->
                        commandDeferred?.complete(full)
                        chunkAssembler.reset()
                    }
                }
            },
            // notification setup done, or failed (CCC write status)
            { status ->
                if (status == BluetoothGatt.GATT_SUCCESS) notifySetupDeferred?.complete(Unit)
                else notifySetupDeferred?.completeExceptionally(Exception("CCC write failed (status=$status)"))
            },
            // CMD write done: the Int argument is deliberately ignored, so this callback has no effect.
            { _ -> },
        ), BluetoothDevice.TRANSPORT_LE)

        // A direct connect to a cached address gets a shorter timeout.
        if (directDevice != null && device === directDevice) {
            // This shorter wait applies only when the device object came from the cached address.
            try {
                // A timeout here becomes a plain `Exception`, so `connectToPwBe` retries. Attempt
                // 2 then has `attemptNumber` 2, skips the cache and scans.
                awaitGattStep("GATT connect", connectDeferred, DIRECT_CONNECT_TIMEOUT_MS)
            } catch (e: BleTimeoutException) {
                // The message reports the wait in whole seconds: 10 000 ms gives "10s".
                throw Exception(
                    "Direct connection to $cachedAddr did not come up in " +
                        "${DIRECT_CONNECT_TIMEOUT_MS / 1000}s"
                )
            }
        } else awaitGattStep("GATT connect", connectDeferred)
        // The MTU result is not awaited; the fixed 200 ms pause gives the exchange time before
        // discovery starts.
        gatt?.requestMtu(247)
        delay(200)

        // Discovery must follow the connect wait; the services lambda then fills both
        // characteristics and completes `servicesDeferred`.
        gatt?.discoverServices()
        // If discovery fails in the callback, the exception surfaces here through `await` and
        // counts as a retryable failure.
        awaitGattStep("service discovery", servicesDeferred)

        // Read from the field the services callback filled; null here means discovery did not
        // store it.
        val rsp = rspCharacteristic ?: throw Exception("RSP characteristic not available")
        // This enables local delivery of notifications; the peer is told by the descriptor write
        // below.
        gatt?.setCharacteristicNotification(rsp, true)

        // Without this descriptor, notifications cannot be switched on, so the attempt fails.
        val ccc = rsp.getDescriptor(CCC_UUID) ?: throw Exception("CCC descriptor not found on RSP")
        // API 33 and later pass the value in the write call. Older versions set it on the
        // descriptor first and then write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt?.writeDescriptor(ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        } else {
            @Suppress("DEPRECATION")
            ccc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            gatt?.writeDescriptor(ccc)
        }
        // Completed by the notification-setup lambda when the descriptor write returns
        // `GATT_SUCCESS`; any other status fails the attempt.
        awaitGattStep("notification setup", notifySetupDeferred)

        // Set again at the end because `isConnected` requires CONNECTED together with a stored
        // command characteristic.
        _connectionState.value = BleConnectionState.CONNECTED
        // The address is remembered only once discovery and notification setup succeeded.
        rememberDeviceAddress(context, deviceId, device.address)
        // `passkey` only chooses the `passkey_mode` label here; it is not used anywhere else in
        // the attempt.
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "ble_ready",
            mapOf(
                "device" to deviceId,
                "addr" to device.address,
                "passkey_mode" to (if (passkey == null) "auto" else "manual"),
                "attempt" to attemptNumber.toString(),
            ),
        )
    }

    /**
     * A `deferred` completed exceptionally rethrows its own exception through `await`, which is
     * not a `BleTimeoutException`. A null `deferred` passes at once. Example: the default 15 000
     * ms gives "Timeout 15s - service discovery" with `gattStep` set, which makes `connectToPwBe`
     * stop retrying.
     */
    internal suspend fun awaitGattStep(
        step: String,
        deferred: CompletableDeferred<Unit>?,
        timeoutMs: Long = CONNECT_TIMEOUT_MS,
    ) {
        withTimeoutOrNull(timeoutMs) {
            deferred?.await()
            true
        }
            ?: throw BleTimeoutException(
                "Timeout ${timeoutMs / 1000}s - $step",
                gattStep = step,
            )
    }

    /**
     * Needs a finished connect: both the command characteristic and the GATT handle are captured
     * locally before writing, and either being null fails at once.
     */
    suspend fun sendCommand(jsonCmd: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val cmd = cmdCharacteristic ?: throw Exception("Not connected to CAM")
            val g = gatt ?: throw Exception("GATT not available")

            // Created before the first write, so a reply that arrives during the writes is still
            // caught.
            commandDeferred = CompletableDeferred()
            chunkAssembler.reset()

            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                "BleManager", "ble_cmd_send", mapOf(
                    "cmd" to jsonCmd.take(80),
                    "len" to jsonCmd.toByteArray(Charsets.UTF_8).size.toString()
            ))
            // `BleChunker.chunk` splits the UTF-8 command into the byte arrays written in order
            // below.
            val chunks = BleChunker.chunk(jsonCmd)
            // A single deadline covers all chunks together, not each chunk separately.
            val writeDeadline = SystemClock.elapsedRealtime() + COMMAND_TIMEOUT_MS
            for ((index, chunk) in chunks.withIndex()) {
                // A chunk the stack does not accept yet is written again after the chunk gap.
                var written = false
                // A refused write is retried every 10 ms until it is accepted, the link drops or
                // the deadline passes.
                while (!written) {
                    written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // API 33 and later report a status code that must equal `SUCCESS`; older
                        // versions return a boolean from the setter-based write.
                        g.writeCharacteristic(cmd, chunk, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothStatusCodes.SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        cmd.value = chunk
                        cmd.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        @Suppress("DEPRECATION")
                        g.writeCharacteristic(cmd)
                    }
                    if (!written) {
                        // A different reference means the disconnected callback or `disconnect`
                        // replaced the handle, so further writes cannot succeed.
                        if (gatt !== g) throw Exception("BLE disconnected")
                        // After the deadline, the failure is a typed timeout without a `gattStep`.
                        if (SystemClock.elapsedRealtime() >= writeDeadline) {
                            throw BleTimeoutException("Timeout 15s - PW-BE write not accepted for: $jsonCmd")
                        }
                        delay(10)
                    }
                }
                // Chunks are spaced 10 ms apart, with no pause after the last one.
                if (index != chunks.lastIndex) delay(10)
            }

            // The reply wait starts after the last chunk is written. A disconnect fails or cancels
            // the deferred, so `await` throws and `runCatching` turns that into a failure.
            val response = withTimeoutOrNull(COMMAND_TIMEOUT_MS) { commandDeferred!!.await() }
                ?: run {
                    // Clearing the field means a late reply finds no pending command and is
                    // discarded.
                    commandDeferred = null
                    throw BleTimeoutException("Timeout 15s - PW-BE did not reply to: $jsonCmd")
                }
            MasterLogger.log(MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "BleManager", "ble_cmd_response", mapOf(
                    "len" to response.length.toString(),
                    "preview" to response.take(80)
            ))
            response
        }
    }

    /**
     * Every step is null-guarded, so it can run when nothing is connected. The `finally` block
     * resets all link state even if the GATT calls throw.
     */
    fun disconnect() {
        try {
            // Cancelling makes a waiting `sendCommand` fail instead of waiting out its reply
            // timeout.
            commandDeferred?.cancel()
            gatt?.disconnect()
            // The handle is closed right after disconnecting, and the field is nulled in
            // `finally`.
            gatt?.close()
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_disconnect_error", mapOf("error" to (e.message ?: "unknown")))
        } finally {
            // Nulling `gatt` here is what `sendCommand`'s identity check detects.
            gatt = null
            cmdCharacteristic = null
            rspCharacteristic = null
            commandDeferred = null
            connectDeferred = null
            servicesDeferred = null
            notifySetupDeferred = null
            chunkAssembler.reset()
            // Reset last, so observers see DISCONNECTED only after the fields are cleared.
            _connectionState.value = BleConnectionState.DISCONNECTED
        }
    }

    /**
     * All three must hold; a link whose discovery never stored the command characteristic does not
     * count as connected.
     */
    fun isConnected(): Boolean =
        gatt != null && cmdCharacteristic != null && _connectionState.value == BleConnectionState.CONNECTED

    fun currentDevice(): BluetoothDevice? = gatt?.device

    /** Disconnects and removes the bond of the currently connected dongle. */
    fun forgetDevice() {
        // The device is captured before `disconnect` nulls the handle.
        val dev = gatt?.device
        disconnect()
        // Bond removal is tried only for a device that is bonded or bonding.
        if (dev != null && dev.bondState != BluetoothDevice.BOND_NONE) {
            try {
                // `removeBond` is called by reflection. A null or non-Boolean result is treated as
                // false, and any reflection error is logged below.
                val removed = dev.javaClass.getMethod("removeBond").invoke(dev) as? Boolean ?: false
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_remove_bond", mapOf("addr" to dev.address, "removed" to removed.toString()))
            } catch (e: Exception) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_remove_bond_error", mapOf("addr" to dev.address, "error" to (e.message ?: "unknown")))
            }
        }
    }

    /** Removes the bond to a device known only by name, without a live GATT handle. */
    fun removeBondByName(context: Context, deviceName: String): Boolean {
        return try {
            // Returns false without logging when there is no adapter or no bonded device with that
            // exact name.
            val adapter = getAdapter(context) ?: return false
            // If several bonded devices share the name, only the first one is unbonded.
            val dev = adapter.bondedDevices?.firstOrNull { it.name == deviceName } ?: return false
            // The reflective call's boolean result is both logged and returned.
            val removed = dev.javaClass.getMethod("removeBond").invoke(dev) as? Boolean ?: false
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_remove_bond_by_name", mapOf("device" to deviceName, "addr" to dev.address, "removed" to removed.toString()))
            removed
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_remove_bond_by_name_error", mapOf("device" to deviceName, "error" to (e.message ?: "unknown")))
            // Any failure, including reflection errors, is reported as false after a warning.
            false
        }
    }

    /**
     * Created for each scan. `onScanBroadcast` completes `found` with a matching device or fails
     * it with the scan error, and records every peer seen.
     */
    private class ScanSession(val deviceId: String) {
        /**
         * Completes at most once; later matches in the same scan are ignored.
         */
        val found = CompletableDeferred<BluetoothDevice>()

        // address -> (advertisement name, OS cached name) of every peer seen.
        val candidates = LinkedHashMap<String, Pair<String?, String?>>()
    }

    /** Thrown when Android refused new BLE scans because of its own scan-start throttle. */
    class ScanThrottledException(message: String) : Exception(message)

    /**
     * Returned by `connectToPwBe` after two throttled attempts in a row; it is never thrown by a
     * single attempt.
     */
    class ScanBlockedException(message: String) : Exception(message)

    /**
     * Throws the typed Bluetooth-off and throttle exceptions, or a plain `Exception` for other
     * start failures and timeouts.
     */
    private suspend fun scanForDevice(
        btAdapter: BluetoothAdapter,
        deviceId: String,
        context: Context,
    ): BluetoothDevice {
        /**
         * Rechecked here because a quota wait or retry can pass between the first check and this
         * scan.
         */
        if (!btAdapter.isEnabled) {
            // The radio may have been turned off since the connect started.
            throw BluetoothDisabledException(
                "Bluetooth is turned off. Please enable Bluetooth from the system settings (admin mode) and try again.",
            )
        }
        /**
         * Null when LE scanning is unavailable; the message points at the radio and permissions.
         */
        val scanner = btAdapter.bluetoothLeScanner
            ?: throw Exception("Bluetooth LE not available - check that Bluetooth is enabled and BLE permissions are granted")
        /**
         * The slot is recorded before `startScan`, so a start that fails still counts toward the
         * quota.
         */
        awaitScanQuotaSlot(context)
        /**
         * Session and `PendingIntent` are set up before starting, so a broadcast arriving right
         * after `startScan` finds the session.
         */
        val session = ScanSession(deviceId)
        val pendingIntent = scanPendingIntent(context)
        activeScan = session
        return try {
            // The `PendingIntent` variant reports failure through its return code; 0 means
            // started.
            val result = scanner.startScan(pwbeScanFilters(), pwbeScanSettings(), pendingIntent)
            // A throttled return code becomes the typed exception that drives the 31 s wait.
            if (result == SCAN_FAILED_SCANNING_TOO_FREQUENTLY)
                throw ScanThrottledException(
                    "Android refused the BLE scan (startScan rc=$result)"
                )
            // Any other non-zero code is an ordinary, retryable failure.
            if (result != 0)
                throw Exception("BLE scan failed to start (rc=$result)")
            val device = try {
                // A failure delivered by a broadcast error rethrows through `await`; only the
                // timeout is caught below.
                withTimeout(SCAN_TIMEOUT_MS) {
                    session.found.await()
                }
            } catch (e: TimeoutCancellationException) {
                // On timeout, `scanTimedOut` either returns a fallback device or throws a more
                // specific error.
                scanTimedOut(context, btAdapter, scanner, session)
            }
            device
        } finally {
            // The session is cleared before stopping, so any broadcast that arrives later is
            // treated as stray and stops the leftover scan.
            activeScan = null
            stopScanQuietly(scanner, pendingIntent)
        }
    }

    /**
     * Runs after the scan timed out without a match. It logs what was seen, may pick a sole
     * nameless peer, and decides between a throttle error and a plain timeout.
     */
    private suspend fun scanTimedOut(
        context: Context,
        btAdapter: BluetoothAdapter,
        scanner: BluetoothLeScanner,
        session: ScanSession,
    ): BluetoothDevice {
        val deviceId = session.deviceId
        // Copied under the lock because `onScanBroadcast` may still add entries while this runs.
        val candidates: LinkedHashMap<String, Pair<String?, String?>> =
            synchronized(session.candidates) { LinkedHashMap(session.candidates) }
        // Logs at most six entries, each shown as the last five characters of the address, the
        // advertised name and the cached name. Example: an address ending "55:66" with no names
        // appears as "55:66:/".
        MasterLogger.log(
            MasterLogger.Level.WARN,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "ble_scan_candidates",
            mapOf(
                "device" to deviceId,
                "count" to candidates.size.toString(),
                "seen" to candidates.entries.take(6)
                    .joinToString(";") { (addr, names) ->
                        "${addr.takeLast(5)}:${names.first ?: ""}/${names.second ?: ""}"
                    },
                "scans_in_window" to recentScanCount().toString(),
            ),
        )
        // For FIRST_CONNECT_NAME a single nameless peer is taken as the device;
        // the GATT service check in connectAttempt confirms its identity.
        if (deviceId == FIRST_CONNECT_NAME) {
            // A peer counts as nameless only when both names are null or empty.
            val nameless = candidates.filterValues {
                it.first.isNullOrEmpty() && it.second.isNullOrEmpty()
            }
            // Exactly one nameless peer is needed; two or more are ambiguous and fall through to
            // the errors below.
            if (nameless.size == 1) {
                val addr = nameless.keys.first()
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "ble_scan_nameless_candidate",
                    mapOf("device" to deviceId, "addr" to addr),
                )
                // The address came from a scan result, so `getRemoteDevice` is given an address
                // the stack just reported.
                return btAdapter.getRemoteDevice(addr)
            }
        }
        // No peer seen at all: check whether Android silently refused the scan.
        if (candidates.isEmpty() && probeScanRefused(context, scanner)) {
            // Raised only when nothing at all was seen and the probe found a refusal in the log.
            // The retry loop then waits 31 s or gives up.
            throw ScanThrottledException(
                "Android refused the BLE scan for '$deviceId' (status=6) with our own quota free"
            )
        }
        // A plain exception, so the retry loop uses its normal backoff.
        throw Exception(
            "BLE scan timeout ${SCAN_TIMEOUT_MS / 1000}s - '$deviceId' not found " +
                "(${candidates.size} PW-BE candidate(s) seen)"
        )
    }

    /**
     * Delivers a PendingIntent scan broadcast to the active scan session.
     * Without a session the leftover scan is stopped.
     */
    internal fun onScanBroadcast(context: Context, intent: Intent) {
        // Without a session, the broadcast belongs to a scan that already ended, possibly one
        // started before the process restarted, so that scan is stopped.
        val session = activeScan ?: run {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "ble_scan_stray_stopped",
                emptyMap(),
            )
            stopLeftoverScan(context)
            return
        }
        // An error extra means the scan failed. It fails the session, which makes `scanForDevice`
        // rethrow at once instead of waiting out the timeout.
        if (intent.hasExtra(BluetoothLeScanner.EXTRA_ERROR_CODE)) {
            val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1)
            // Error code 6 maps to the typed throttle exception so the retry loop treats it as a
            // refusal.
            session.found.completeExceptionally(
                if (errorCode == SCAN_FAILED_SCANNING_TOO_FREQUENTLY)
                    ScanThrottledException("Android refused the BLE scan (errorCode=$errorCode)")
                else Exception("BLE scan failed (errorCode=$errorCode)")
            )
            return
        }
        // API 33 and later need the typed extra accessor; older versions use the deprecated
        // generic one. A missing list ends handling silently.
        val results = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                ScanResult::class.java,
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
        } ?: return

        for (result in results) {
            // The advertised name comes from the scan record; the cached name is the one the OS
            // already holds for the address.
            val advertised = result.scanRecord?.deviceName
            val cached = result.device.name
            val address = result.device.address
            // Every result is recorded, matching or not, so the timeout log and the nameless
            // fallback can use it.
            synchronized(session.candidates) {
                session.candidates[address] = advertised to cached
            }
            // The advertised name is compared first, then the cached name. A null name never
            // equals `deviceId`, so unnamed peers are skipped.
            val nameFrom = when (session.deviceId) {
                advertised -> "adv"
                cached -> "os_cache"
                else -> continue
            }
            // `complete` returns true only for the first match, so only that one is logged and
            // returned to `scanForDevice`.
            session.found.complete(result.device).also { completed ->
                if (completed) {
                    MasterLogger.log(
                        MasterLogger.Level.INFO,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        TAG,
                        "ble_scan_found",
                        mapOf("device" to session.deviceId, "addr" to address, "name_from" to nameFrom),
                    )
                }
            }
        }
    }

    /** Stops a PendingIntent scan that is still running without an active session. */
    fun stopLeftoverScan(context: Context) {
        // Returns silently when there is no adapter, the radio is off, no scanner exists, or the
        // lookup throws.
        val scanner = try {
            getAdapter(context)?.takeIf { it.isEnabled }?.bluetoothLeScanner
        } catch (_: Exception) { null } ?: return
        // A rebuilt `PendingIntent` matches the one used by `startScan` because of the fixed
        // request code and action.
        stopScanQuietly(scanner, scanPendingIntent(context))
    }

    private fun stopScanQuietly(scanner: BluetoothLeScanner, pendingIntent: PendingIntent) {
        try {
            // Errors while stopping are only logged, so cleanup in `finally` blocks never throws.
            scanner.stopScan(pendingIntent)
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_scan_stop_error", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    private fun scanPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, BleScanResultReceiver::class.java)
            .setAction(ACTION_SCAN_RESULT)
        // On API 31 and later the intent must be mutable, or the system cannot add result and
        // error extras.
        val mutability = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Needed for the adapter-supplied ERROR_CODE / result extras.
            PendingIntent.FLAG_MUTABLE
        } else 0
        // The same request code and intent give back the same `PendingIntent`;
        // `FLAG_UPDATE_CURRENT` refreshes its extras.
        return PendingIntent.getBroadcast(
            context,
            SCAN_PENDING_INTENT_REQUEST,
            intent,
            mutability or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Only peers advertising `PWBE_NUS_SERVICE_UUID` are delivered, so `candidates` holds only
     * such peers.
     */
    private fun pwbeScanFilters(): List<ScanFilter> =
        listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(PWBE_NUS_SERVICE_UUID)).build())

    /**
     * Low latency favours finding the device within the 8 s scan window.
     */
    private fun pwbeScanSettings(): ScanSettings =
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

    /**
     * Starts a short real scan (300 ms) off the main thread and reports whether the app's own log
     * shows a scan refusal since the scan was started. Returns false when no scan quota slot
     * is free or startScan throws.
     */
    private suspend fun probeScanRefused(context: Context, scanner: BluetoothLeScanner): Boolean = withContext(Dispatchers.IO) {
        // The probe takes a quota slot itself. With no slot free it reports false, so the caller
        // throws the plain timeout.
        if (!tryTakeScanQuotaSlot(context)) return@withContext false

        // Wall-clock time, because the logcat time filter below compares against log wall-clock
        // timestamps.
        val startedAt = System.currentTimeMillis()
        // An empty callback: scan results are ignored, and only the log lines the start produces
        // matter.
        val callback = object : ScanCallback() {}
        try {
            // If starting throws, there is no evidence of a refusal, so false is returned.
            scanner.startScan(pwbeScanFilters(), pwbeScanSettings(), callback)
        } catch (e: Exception) {
            return@withContext false
        }
        // The scan runs for 300 ms, giving the stack time to write its refusal line before the log
        // is read.
        delay(PROBE_LOG_SETTLE_MS)
        try { scanner.stopScan(callback) } catch (e: Exception) { }

        // The log from `startedAt` onward decides the result.
        val refused = ownLogShowsScanRefusal(startedAt)
        MasterLogger.log(
            if (refused) MasterLogger.Level.ERROR else MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "BleManager",
            "ble_scan_probe",
            mapOf(
                "refused" to refused.toString(),
                "scans_in_window" to recentScanCount().toString()
            )
        )
        return@withContext refused
    }

    /** Searches this process's own logcat output since [startMs] for a scan refusal. */
    private fun ownLogShowsScanRefusal(startMs: Long): Boolean = try {
        // Formats epoch milliseconds as seconds with three decimals: 12345 ms becomes "12.345".
        val since = String.format(
            "%d.%03d",
            startMs / 1_000,
            startMs % 1_000,
        )
        // `-d` dumps and exits, `-t` limits output to lines since that time, `--pid` keeps only
        // this process, and `-s` keeps only the `BluetoothLeScanner` tag at debug level.
        val process = ProcessBuilder(
            "logcat", "-d", "-t", since, "--pid=${android.os.Process.myPid()}", "-s", "BluetoothLeScanner:D",
        ).redirectErrorStream(true).start()
        // Reads all output before `waitFor`, so the process cannot block on a full pipe.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        process.waitFor()
        // Delegates the text match to `isScanRefusalLog`.
        isScanRefusalLog(output)
    } catch (e: Exception) {
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_scan_probe_log_error", mapOf("error" to (e.message ?: "unknown")))
        // Any failure to run or read logcat counts as no refusal.
        false
    }

    /** Log lines that show a refused scan start. */
    internal fun isScanRefusalLog(output: String): Boolean =
        "scanning too frequently" in output || "onScannerRegistered() - status=6" in output

    /**
     * Null when the Bluetooth system service is missing or has an unexpected type.
     */
    private fun getAdapter(context: Context): BluetoothAdapter? {
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return btManager?.adapter
    }

    /**
     * Waits until fewer than SCAN_QUOTA_COUNT scans were started within the
     * last SCAN_QUOTA_WINDOW_MS, then records a new scan start. The history is
     * persisted so it survives process death.
     */
    private suspend fun awaitScanQuotaSlot(context: Context) {
        // Loads the persisted history first, so starts made before a process restart still count.
        restoreScanQuotaHistory(context)
        // The wait is computed under the lock, but the sleep happens outside it.
        val waitMs = synchronized(recentScanTimestamps) {
            val now = SystemClock.elapsedRealtime()
            purgeScanTimestampsLocked(now)
            val oldest = recentScanTimestamps.firstOrNull()
            if (recentScanTimestamps.size >= SCAN_QUOTA_COUNT && oldest != null) {
                // Example: four stamps with the oldest 20 000 ms ago gives 30 000 − 20 000 + 250 =
                // 10 250 ms of waiting.
                SCAN_QUOTA_WINDOW_MS - (now - oldest) + 250
            } else 0L
        }
        // Zero means a slot is free now, so no wait is logged.
        if (waitMs > 0) {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "ble_scan_quota_wait",
                mapOf("wait_ms" to waitMs.toString()),
            )
            delay(waitMs)
        }
        // The start is stamped after the wait, and stale entries are purged first.
        synchronized(recentScanTimestamps) {
            val now = SystemClock.elapsedRealtime()
            purgeScanTimestampsLocked(now)
            recentScanTimestamps.addLast(now)
        }
        // Persisted after each start, so a restart sees this slot.
        persistScanQuotaHistory(context)
    }

    /** Takes a scan slot without waiting; returns false when the quota is used up. */
    private fun tryTakeScanQuotaSlot(context: Context): Boolean {
        // Unlike `awaitScanQuotaSlot`, this never waits; the probe skips itself instead of
        // delaying.
        restoreScanQuotaHistory(context)
        val taken = synchronized(recentScanTimestamps) {
            val now = SystemClock.elapsedRealtime()
            purgeScanTimestampsLocked(now)
            // With four or more recent starts it declines; otherwise it records now.
            if (recentScanTimestamps.size >= SCAN_QUOTA_COUNT) false else {
                recentScanTimestamps.addLast(now)
                true
            }
        }
        // Only a taken slot changes the history, so only then is it written.
        if (taken) persistScanQuotaHistory(context)
        return taken
    }

    /**
     * Only the head is examined, which relies on the deque staying in ascending order.
     */
    private fun purgeScanTimestampsLocked(now: Long) {
        while (true) {
            val first = recentScanTimestamps.firstOrNull() ?: return
            // The head stays when it is under 30 000 ms old and not in the future. Example: now 50
            // 000 drops 20 000 and keeps 20 001. A stamp larger than now can come from storage
            // after `elapsedRealtime` restarts at boot, and is dropped.
            if (now - first < SCAN_QUOTA_WINDOW_MS && first <= now) return
            recentScanTimestamps.removeFirst()
        }
    }

    private fun restoreScanQuotaHistory(context: Context) {
        // Fast path without locking once restored.
        if (scanQuotaRestored) return
        synchronized(recentScanTimestamps) {
            // Checked again under the lock, so concurrent callers load the history only once.
            if (scanQuotaRestored) return
            // Set before reading, so a failed or empty read is not retried later in this process.
            scanQuotaRestored = true
            // Unreadable preferences behave like no stored history.
            val serialized = try {
                prefs(context).getString(PREF_KEY_SCAN_QUOTA, null)
            } catch (_: Exception) {
                null
            } ?: return
            // Only values within [now − 30 000, now] are kept. Garbage entries are skipped, and
            // the sort restores the ascending order `purgeScanTimestampsLocked` expects.
            val now = SystemClock.elapsedRealtime()
            serialized.split(',')
                .mapNotNull { it.trim().toLongOrNull() }
                .filter { it in (now - SCAN_QUOTA_WINDOW_MS)..now }
                .sorted()
                .forEach(recentScanTimestamps::addLast)
            // Logs only when some slots are still in use after filtering.
            if (recentScanTimestamps.isNotEmpty()) {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "ble_scan_quota_restored",
                    mapOf("slots_used" to recentScanTimestamps.size.toString()),
                )
            }
        }
    }

    private fun persistScanQuotaHistory(context: Context) {
        // Snapshot under the lock; the preferences write runs outside it.
        val serialized = synchronized(recentScanTimestamps) {
            recentScanTimestamps.joinToString(",")
        }
        try {
            // `apply` writes asynchronously; a failure is only logged and the in-memory quota
            // stays in force.
            prefs(context).edit().putString(PREF_KEY_SCAN_QUOTA, serialized).apply()
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_scan_quota_persist_error", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    /**
     * Purges first, so the count reflects only starts within the last 30 s.
     */
    private fun recentScanCount(): Int = synchronized(recentScanTimestamps) {
        purgeScanTimestampsLocked(SystemClock.elapsedRealtime())
        recentScanTimestamps.size
    }

    /** True when the two top bits of the first octet mark a static random address. */
    internal fun isStaticRandomAddress(address: String): Boolean {
        // A first pair that is not hex yields false. Example: "C4" is 0xC4, and 0xC4 and 0xC0 =
        // 0xC0, so true; "4A" gives 0x40, so false.
        val firstOctet = address.take(2).toIntOrNull(16) ?: return false
        return (firstOctet and 0xC0) == 0xC0
    }

    /**
     * Private mode, so only this app reads the address cache and quota history.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

    /** Stores the dongle's address once the connection is fully set up. */
    private fun rememberDeviceAddress(context: Context, deviceName: String, address: String) {
        try {
            // Keyed by device name, so each name keeps only its latest address.
            prefs(context).edit().putString(PREF_KEY_MAC_PREFIX + deviceName, address).apply()
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_mac_cache_write_error", mapOf("error" to (e.message ?: "unknown")))
        }
    }

    /** Dialable LE device for an address, or null if the address is invalid. */
    private fun remoteDeviceFor(adapter: BluetoothAdapter, address: String): BluetoothDevice? = try {
        // On API 33 and later the address type is passed explicitly: random when the top bits mark
        // a static random address, otherwise public.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            adapter.getRemoteLeDevice(
                address,
                if (isStaticRandomAddress(address)) BluetoothDevice.ADDRESS_TYPE_RANDOM else BluetoothDevice.ADDRESS_TYPE_PUBLIC,
            )
        else
            adapter.getRemoteDevice(address)
    } catch (_: IllegalArgumentException) {
        // An invalid address string makes the adapter throw `IllegalArgumentException`, which
        // becomes null so callers fall back to scanning or rethrow.
        null
    }

    /** Last-known MAC for this dongle, if a previous session stored one. */
    private fun cachedDeviceAddress(context: Context, deviceName: String): String? = try {
        // Unreadable preferences yield null, the same as no stored address.
        prefs(context).getString(PREF_KEY_MAC_PREFIX + deviceName, null)
    } catch (_: Exception) { null }
}
