/*
 * Runs a BLE GATT server that accepts a credential message from a nearby central, checks it, and
 * answers with a link offer. start registers a broadcast receiver and arms a main-looper watchdog.
 * Adapter, screen and unlock events and watchdog ticks all lead back to openServerAndAdvertise or
 * refreshAdvertising, which rebuild the server and advertising. Writes, direct or queued, pass
 * through onAuthFragment to a per-device assembler, and handleAuth sends a complete message to the
 * account or badge check. Replies go out through deliver, and per-device state sits in concurrent
 * maps keyed by MAC that disconnect and teardown clear.
 */
package com.tallevo.android.local

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import com.tallevo.android.local.LocalLinkCoordinator.LinkOffer
import com.tallevo.android.nfc.BadgeCredential
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.util.AdminAuthManager
import com.tallevo.android.util.MasterLogger

import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * BLE GATT peripheral: accepts one credential message on the auth
 * characteristic and answers with a LinkOffer on the link characteristic
 * (read and notify). The advertisement carries the service UUID, and the
 * scan response carries the stored T-number as service data.
 *
 * Service layout:
 *   d1bc1000-cafe-1000-8000-00805f9b0001   service
 *     1001  Auth    Write           credential message, possibly fragmented
 *     1002  Link    Read Notify     LinkOffer JSON replies
 *
 * Auth message := flags:u8 ‖ kind:u8 ‖ body
 *   flags bit 0 = force hotspot
 *   kinds   :  1  account token
 *              2  badge
 */
class BleLinkPeripheral private constructor(private val context: Context) {

    /**
     * Can be called repeatedly. The started flag ensures the receiver is registered only once, the
     * server is reopened only when it is missing or not advertising, and the watchdog is
     * rescheduled.
     */
    fun start() {
        if (!started) {
            started = true
            context.registerReceiver(
                bluetoothStateReceiver,
                IntentFilter().apply {
                    addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_USER_PRESENT)
                },
            )
        }
        if (gattServer == null || !advertising) openServerAndAdvertise()
        // Removing the pending run before posting keeps exactly one watchdog queued, so a second
        // start call does not double the tick rate.
        watchdogHandler.removeCallbacks(advertiseWatchdog)
        watchdogHandler.postDelayed(advertiseWatchdog, WATCHDOG_INTERVAL_MS)
    }

    /** Periodic reconciliation of the GATT server and advertising. */
    private val watchdogHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Each run reposts itself, so after start posts it once it ticks every WATCHDOG_INTERVAL_MS
     * until stop removes it. When a server exists, each tick restarts advertising whatever the
     * advertising flag says.
     */
    private val advertiseWatchdog: Runnable = object : Runnable {
        override fun run() {
            if (started) {
                if (gattServer == null) openServerAndAdvertise() else refreshAdvertising()
            }
            watchdogHandler.postDelayed(this, WATCHDOG_INTERVAL_MS)
        }
    }

    /**
     * A second call returns at once. The unregister is guarded because unregistering a receiver
     * that is not registered throws. teardownServer then drops the server, advertising and
     * per-device state.
     */
    fun stop() {
        if (!started) return
        started = false
        watchdogHandler.removeCallbacks(advertiseWatchdog)
        try {
            context.unregisterReceiver(bluetoothStateReceiver)
        } catch (_: Exception) {}
        teardownServer()
    }

    /**
     * SupervisorJob keeps one failed account-check coroutine from cancelling the others launched
     * on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Volatile because GATT callbacks, the receiver and the main-looper watchdog all read it.
     */
    @Volatile
    private var started = false

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // Int.MIN_VALUE is the default for a missing extra, so a broadcast without a
                    // state matches neither branch and is ignored.
                    when (intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        Int.MIN_VALUE,
                    )) {
                        // Adapter powered off: drop the stale server handles.
                        BluetoothAdapter.STATE_OFF -> teardownServer()
                        // Adapter powered on: rebuild server and advertising.
                        BluetoothAdapter.STATE_ON -> if (started) openServerAndAdvertise()
                    }
                }
                // Screen on and unlock also run the idempotent reconciler.
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT ->
                    if (started) watchdogHandler.post {
                        if (gattServer == null) openServerAndAdvertise() else refreshAdvertising()
                    }
            }
        }
    }

    /** Per-device reassembly of inbound fragments (keyed by MAC). */
    private val pendingWrites = ConcurrentHashMap<String, ByteArrayOutputStream>()
    /**
     * One AuthMessageAssembler per MAC. It holds a partial message across fragments and is removed
     * once it reports Done or Invalid.
     */
    private val pendingMessages = ConcurrentHashMap<String, AuthMessageAssembler>()

    /** MAC -> JSON bytes of the device's last successful offer, served on
     *  reads of the link characteristic. */
    private val authenticated = ConcurrentHashMap<String, ByteArray>()
    /**
     * MAC of each device that has sent an auth fragment, removed again on disconnect.
     */
    private val linkClients = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Set true only by the success callback of the current advertising attempt, and false on
     * failure or stop. openServerAndAdvertise uses it to decide whether an open server needs
     * advertising restarted.
     */
    @Volatile
    private var advertising = false
    /**
     * Makes advertising_started appear once per continuous advertising run. Failure and teardown
     * reset it so the next success logs again.
     */
    @Volatile
    private var advertisingLogged = false
    /**
     * Consecutive onStartFailure calls since the last success. Together with lastFailureCode it
     * throttles failure logs.
     */
    private var failureStreak = 0
    private var lastFailureCode = 0

    /**
     * Non-null only after the service has been added. teardownServer nulls it, and most paths
     * treat null as "no server, nothing to respond with".
     */
    private var gattServer: BluetoothGattServer? = null
    private var linkCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile
    private var advertiseCallback: AdvertiseCallback? = null
    private var advertiser: BluetoothLeAdvertiser? = null

    /**
     * Does nothing while the adapter is off or missing. With a server already open it only
     * restarts advertising when needed. Otherwise it opens a server, adds the service and starts
     * advertising.
     */
    private fun openServerAndAdvertise() {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        // The STATE_ON broadcast or a later watchdog tick calls back in once the adapter is
        // enabled.
        if (adapter == null || !adapter.isEnabled) {
            log("ble_link_bluetooth_off", "waiting for adapter")
            return
        }
        // Server already open: only restart advertising if it is not running.
        if (gattServer != null) {
            if (!advertising) startAdvertising(adapter)
            return
        }
        try {
            val server = manager?.openGattServer(context, serverCallback)
            if (server == null) {
                log("ble_link_server_open_failed", "null server")
                return
            }
            // The CCC descriptor lets a central subscribe to notifications of the link
            // characteristic, which deliver uses to push offers.
            val link = BluetoothGattCharacteristic(
                LINK_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ or
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ,
            ).apply {
                addDescriptor(
                    BluetoothGattDescriptor(
                        CCC_UUID,
                        BluetoothGattDescriptor.PERMISSION_READ or
                            BluetoothGattDescriptor.PERMISSION_WRITE,
                    ),
                )
            }
            val auth = BluetoothGattCharacteristic(
                AUTH_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
            val service = BluetoothGattService(
                SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY,
            ).apply {
                addCharacteristic(auth)
                addCharacteristic(link)
            }
            // gattServer and linkCharacteristic are assigned only after the service is added, so
            // an exception before this point leaves gattServer null and the next reconcile tries a
            // fresh open.
            server.addService(service)
            gattServer = server
            linkCharacteristic = link
            startAdvertising(adapter)
        } catch (e: SecurityException) {
            log("ble_link_permission_missing", e.message ?: "BLUETOOTH_CONNECT/ADVERTISE")
        } catch (e: Exception) {
            log("ble_link_server_failed", e.message ?: "unknown")
        }
    }

    /** Restarts advertising while the adapter is on and the server is open. */
    private fun refreshAdvertising() {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: return
        if (!adapter.isEnabled || gattServer == null) return
        startAdvertising(adapter)
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertising(adapter: BluetoothAdapter) {
        // The platform returns null here when the adapter is off or LE advertising is not
        // supported.
        val ble = adapter.bluetoothLeAdvertiser
        if (ble == null) {
            log("ble_link_advertiser_unavailable", "no LE advertiser")
            return
        }
        // Stopping first drops the previous callback, so a late result from the old attempt fails
        // the identity check in newAdvertiseCallback instead of changing state.
        stopAdvertising(ble)
        // Connectable so centrals can open the GATT server. A timeout of 0 means the advertising
        // has no time limit.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        val advertiseData = AdvertiseData.Builder()
            .setIncludeDeviceName(false) // 31-byte budget
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()
        // Scan response carries the stored T-number as service data.
        val launchLabel = NfcManager.getStoredTNumber(context) ?: "T-?"
        // The label goes out as ASCII service data in the scan response, for example "T-?" as 3
        // bytes. A label too long for the scan response budget makes the start fail through
        // onStartFailure.
        val scanResponse = AdvertiseData.Builder()
            .addServiceData(
                ParcelUuid(NAME_DATA_UUID),
                launchLabel.toByteArray(Charsets.US_ASCII),
            )
            .build()
        // The callback is stored before startAdvertising, so its own results pass the identity
        // check.
        val callback = newAdvertiseCallback()
        advertiseCallback = callback
        advertiser = ble
        try {
            // On an exception the advertising flag stays false and the next reconcile tries again.
            ble.startAdvertising(settings, advertiseData, scanResponse, callback)
        } catch (e: Exception) {
            log("ble_link_advertise_failed", e.message ?: "unknown")
        }
    }

    /**
     * Each attempt gets a fresh callback object. Results from any callback other than the current
     * advertiseCallback are ignored.
     */
    private fun newAdvertiseCallback() = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            if (advertiseCallback !== this) return
            advertising = true
            // The streak is read before the reset, so a success after three failures logs
            // after_failures = 3.
            val streak = failureStreak
            failureStreak = 0
            lastFailureCode = 0
            if (!advertisingLogged) {
                advertisingLogged = true
                MasterLogger.log(
                    MasterLogger.Level.INFO, MasterLogger.Component.SECURITY,
                    "ble_link", "advertising_started",
                    if (streak > 0) mapOf("after_failures" to streak) else emptyMap(),
                )
            }
        }

        override fun onStartFailure(errorCode: Int) {
            if (advertiseCallback !== this) return
            advertising = false
            advertisingLogged = false
            // The streak counts up before the throttle check, so the first failure is checked with
            // streak 1 and is logged.
            failureStreak++
            if (shouldLogAdvertiseFailure(failureStreak, errorCode, lastFailureCode)) {
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.SECURITY,
                    "ble_link", "ble_link_advertise_start_failed",
                    mapOf(
                        "code" to errorCode,
                        "error" to advertiseErrorName(errorCode),
                        "consecutive" to failureStreak,
                    ),
                )
            }
            // Updated after the check, so the next failure is compared against this attempt's
            // code.
            lastFailureCode = errorCode
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopAdvertising(adapter: BluetoothLeAdvertiser? = advertiser) {
        val callback = advertiseCallback ?: return
        advertiseCallback = null
        advertising = false
        if (adapter != null) try {
            adapter.stopAdvertising(callback)
        } catch (_: Exception) {}
    }

    /**
     * Advertising is stopped before the server is closed. All per-device reassembly and offer
     * state is dropped, so after a rebuild every device has to authenticate again.
     */
    private fun teardownServer() {
        stopAdvertising()
        if (advertisingLogged) {
            advertisingLogged = false
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SECURITY,
                "ble_link", "advertising_stopped", emptyMap(),
            )
        }
        advertiser = null
        // Close errors are ignored so the remaining fields and maps are still reset.
        try { gattServer?.close() } catch (_: Exception) {}
        gattServer = null
        linkCharacteristic = null
        pendingWrites.clear()
        pendingMessages.clear()
        authenticated.clear()
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // A reconnecting device starts with an empty buffer, no assembler and no stored offer.
            // The refresh is posted to the main looper, where the watchdog also runs.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                pendingWrites.remove(device.address)
                pendingMessages.remove(device.address)
                authenticated.remove(device.address)
                linkClients.remove(device.address)
                watchdogHandler.post { if (started) refreshAdvertising() }
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            // Only the auth characteristic accepts writes.
            if (characteristic.uuid != AUTH_UUID) {
                respond(device, requestId, BluetoothGatt.GATT_WRITE_NOT_PERMITTED, offset)
                return
            }
            if (preparedWrite) {
                // Queued write: hold the fragment until onExecuteWrite.
                val buffer = pendingWrites.getOrPut(device.address) { ByteArrayOutputStream() }
                synchronized(buffer) {
                    // A non-contiguous offset restarts the buffer.
                    if (buffer.size() != offset) buffer.reset()
                    buffer.write(value)
                }
                // The response echoes the fragment back, as a prepared-write response carries the
                // value to the central.
                respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                return
            }
            // The write is acknowledged before it is processed, so the answer to a complete
            // message arrives later as a notification.
            respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            onAuthFragment(device, value)
        }

        // The buffer is removed whether the queue is executed or cancelled, so a cancelled queue
        // is discarded. An executed queue reaches the assembler as one fragment.
        override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
            val buffered = pendingWrites.remove(device.address)
            respond(device, requestId, BluetoothGatt.GATT_SUCCESS, 0)
            if (execute && buffered != null) onAuthFragment(device, buffered.toByteArray())
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            // Only the link characteristic can be read.
            if (characteristic.uuid != LINK_UUID) {
                respond(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, offset)
                return
            }
            // The device's last successful offer, or a not_authenticated
            // offer, from the requested offset on.
            val reply = authenticated[device.address]
                ?: LinkOffer(ok = false, reason = "not_authenticated")
                    .toJson().toString().toByteArray()
            // For a 50-byte reply, offset 22 returns bytes 22..49 (28 bytes), and offset 50 or
            // more returns an empty array, which ends a long read.
            respond(
                device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                if (offset >= reply.size) ByteArray(0) else reply.copyOfRange(offset, reply.size),
            )
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            // Acknowledge the CCC write; actual delivery is driven by the
            // authentication that follows, so the subscribed bit is advisory.
            if (responseNeeded) respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }

        // Every descriptor read is answered with the enable-notification value, whatever was
        // written before.
        override fun onDescriptorReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            descriptor: BluetoothGattDescriptor,
        ) = respond(
            device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
        )
    }

    /** Feeds one fragment to the device's assembler and handles a complete
     *  or invalid message. */
    private fun onAuthFragment(device: BluetoothDevice, fragment: ByteArray) {
        // A new assembler is created only when this device has none pending, so fragments of one
        // message share the same assembler until Done or Invalid.
        linkClients.add(device.address)
        val assembler = pendingMessages.getOrPut(device.address) { AuthMessageAssembler() }
        when (val step = assembler.accept(fragment)) {
            AuthMessageAssembler.Step.More -> Unit
            is AuthMessageAssembler.Step.Done -> {
                pendingMessages.remove(device.address)
                handleAuth(device, step.message)
            }
            is AuthMessageAssembler.Step.Invalid -> {
                pendingMessages.remove(device.address)
                // The assembler is dropped, so the next fragment from this device begins a new
                // message.
                deliver(device, LinkOffer(ok = false, reason = step.reason))
            }
        }
    }

    /** Minimum message size: flags ‖ kind ‖ at least one body byte. */
    private fun handleAuth(device: BluetoothDevice, message: ByteArray) {
        // For example, a message of only flags and kind (2 bytes) is rejected as malformed.
        if (message.size < 3) {
            deliver(device, LinkOffer(ok = false, reason = REASON_MALFORMED))
            return
        }
        // Only bit 0 is read, so flags 0x03 and 0x01 both force the hotspot and other bits are
        // ignored.
        val forceHotspot = (message[0].toInt() and 1) != 0
        val body = message.copyOfRange(2, message.size)
        when (message[1]) {
            KIND_ACCOUNT -> handleAccount(device, String(body), forceHotspot)
            KIND_BADGE -> handleBadge(device, body, forceHotspot)
            else -> deliver(
                device,
                LinkOffer(ok = false, reason = "unsupported_credential"),
            )
        }
    }

    /**
     * Verifies an account token. An exception during verification is
     * reported as account_unverifiable.
     */
    private fun handleAccount(device: BluetoothDevice, token: String, forceHotspot: Boolean) {
        // Verification runs in a coroutine on the IO scope, so the GATT callback thread returns at
        // once. The device gets its answer later through deliver.
        scope.launch {
            val outcome = try {
                LinkCheckService.holding(context) { AdminAuthManager.verifyToken(token) }
            } catch (e: Exception) {
                // Any exception becomes Unreachable carrying only the exception class name, so the
                // device receives account_unverifiable.
                AdminAuthManager.Outcome.Unreachable(e.javaClass.simpleName)
            }
            when (outcome) {
                is AdminAuthManager.Outcome.Granted -> {
                    MasterLogger.log(
                        MasterLogger.Level.INFO, MasterLogger.Component.SECURITY,
                        "ble_link", "account_accepted",
                        mapOf("user" to outcome.username, "group" to outcome.group),
                    )
                    // The coordinator calls back with the offer, and deliver notifies the device
                    // and stores the offer if it succeeded.
                    LocalLinkCoordinator.requestOpen(
                        context, outcome.username, VIA_ACCOUNT, forceHotspot,
                    ) { offer -> deliver(device, offer) }
                }
                is AdminAuthManager.Outcome.Unreachable -> {
                    MasterLogger.log(
                        MasterLogger.Level.WARN, MasterLogger.Component.SECURITY,
                        "ble_link", "account_unverifiable",
                        mapOf("detail" to outcome.detail, "device" to device.address),
                    )
                    deliver(
                        device,
                        LinkOffer(ok = false, reason = REASON_UNVERIFIABLE),
                    )
                }
                is AdminAuthManager.Outcome.Denied -> {
                    MasterLogger.log(
                        MasterLogger.Level.WARN, MasterLogger.Component.SECURITY,
                        "ble_link", "account_refused",
                        mapOf("reason" to outcome.reason, "device" to device.address),
                    )
                    // The denial reason is appended after the account_refused: prefix, so the
                    // central can tell denial causes apart.
                    deliver(
                        device,
                        LinkOffer(ok = false, reason = "account_refused:${outcome.reason}"),
                    )
                }
                is AdminAuthManager.Outcome.MfaRequired -> {
                    // Link opening intentionally refuses interactive MFA.
                    deliver(
                        device,
                        LinkOffer(ok = false, reason = "account_refused:mfa_required"),
                    )
                }
            }
        }
    }

    /** Badge body: id length:u8 ‖ id ‖ sealed credential. */
    private fun handleBadge(
        device: BluetoothDevice,
        body: ByteArray,
        forceHotspot: Boolean,
    ) {
        // Masked to 0..255 so a length byte of 0xC8 reads as 200, not -56. An empty body gives 0
        // and is treated as malformed.
        val idLength = body.firstOrNull()?.toInt()?.and(0xff) ?: 0
        // With idLength 4 the body needs at least 6 bytes: the length byte, 4 id bytes and at
        // least one sealed byte.
        if (idLength == 0 || body.size < idLength + 2) {
            deliver(device, LinkOffer(ok = false, reason = REASON_MALFORMED))
            return
        }
        val groupId = body.copyOfRange(1, 1 + idLength)
        val sealed = body.copyOfRange(1 + idLength, body.size)
        val result = BadgeCredential.open(sealed, groupId)
        if (result is BadgeCredential.ReadResult.Rejected) {
            MasterLogger.log(
                MasterLogger.Level.WARN, MasterLogger.Component.SECURITY,
                "ble_link", "badge_rejected",
                mapOf("reason" to result.reason, "device" to device.address),
            )
            deliver(device, LinkOffer(ok = false, reason = result.reason))
            return
        }
        // Any result other than Rejected or Ok ends here without a reply to the device.
        val ok = result as? BadgeCredential.ReadResult.Ok ?: return
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SECURITY,
            "ble_link", "badge_accepted",
            mapOf("user" to ok.payload.username, "badge" to ok.payload.badgeId),
        )
        // The source label is "badge:" followed by the badge id, so the coordinator can tell badge
        // opens apart from account opens.
        LocalLinkCoordinator.requestOpen(
            context, ok.payload.username, "badge:${ok.payload.badgeId}", forceHotspot,
        ) { offer -> deliver(device, offer) }
    }

    /** Stores a successful offer for later reads and notifies the device
     *  with the offer JSON. */
    internal fun deliver(device: BluetoothDevice, offer: LocalLinkCoordinator.LinkOffer) {
        // Only successful offers are stored. A later failure leaves an earlier success in place
        // for reads, and the stored bytes are the same ones notified.
        val reply = offer.toJson().toString().toByteArray()
        if (offer.ok) authenticated[device.address] = reply
        // With no server the reply is still stored, but no notification is sent.
        val gatt = gattServer ?: return
        val characteristic = linkCharacteristic ?: return
        try {
            // From API 33 the value is passed with the call. Older versions set it on the shared
            // characteristic first. false requests a notification rather than an indication.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.notifyCharacteristicChanged(device, characteristic, false, reply)
            } else {
                @Suppress("DEPRECATION")
                characteristic.value = reply
                @Suppress("DEPRECATION")
                gatt.notifyCharacteristicChanged(device, characteristic, false)
            }
        } catch (e: Exception) {
            log("ble_link_notify_failed", e.message ?: "unknown")
        }
    }

    /**
     * Sends nothing when no server is open. Send errors are ignored, so callback handling always
     * continues.
     */
    private fun respond(
        device: BluetoothDevice,
        requestId: Int,
        status: Int,
        offset: Int,
        value: ByteArray? = null,
    ) {
        try {
            gattServer?.sendResponse(device, requestId, status, offset, value)
        } catch (_: Exception) {}
    }

    /**
     * Warning-level helper that puts the text under a single detail key.
     */
    private fun log(operation: String, detail: String) =
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SECURITY, "ble_link", operation, mapOf("detail" to detail))

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("d1bc1000-cafe-1000-8000-00805f9b0001")
        val AUTH_UUID: UUID = UUID.fromString("d1bc1001-cafe-1000-8000-00805f9b0001")
        val LINK_UUID: UUID = UUID.fromString("d1bc1002-cafe-1000-8000-00805f9b0001")
        val NAME_DATA_UUID: UUID =
            UUID.fromString("0000d1bc-0000-1000-8000-00805f9b34fb")
        private val CCC_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        const val PROTOCOL_VERSION: Byte = 3
        const val REASON_UNVERIFIABLE = "account_unverifiable"

        /** Authentication source passed to the coordinator for account tokens. */
        const val VIA_ACCOUNT = "account"

        private const val KIND_ACCOUNT: Byte = 1
        private const val KIND_BADGE: Byte = 2
        const val REASON_MALFORMED = "malformed_message"
        /** Interval of the advertising watchdog. */
        private const val WATCHDOG_INTERVAL_MS = 2 * 60 * 1000L

        /** Repeated failures with the same code are logged only every
         *  FAILURE_LOG_EVERY-th time; a new code is logged immediately. */
        private const val FAILURE_LOG_EVERY = 15

        // For the same code repeated, streak 1 logs, 2 to 14 are skipped, and 15 and 30 log. A
        // change to another code logs at once, for example at streak 7.
        internal fun shouldLogAdvertiseFailure(
            streak: Int,
            code: Int,
            previousCode: Int,
        ): Boolean = streak == 1 || code != previousCode || streak % FAILURE_LOG_EVERY == 0

        // Turns the platform failure constants into readable names for logs. Any other code
        // becomes UNKNOWN.
        internal fun advertiseErrorName(code: Int): String = when (code) {
            AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "DATA_TOO_LARGE"
            AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "TOO_MANY_ADVERTISERS"
            AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "ALREADY_STARTED"
            AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "INTERNAL_ERROR"
            AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "FEATURE_UNSUPPORTED"
            else -> "UNKNOWN"
        }

        @Volatile
        private var instance: BleLinkPeripheral? = null

        // Double-checked locking on the volatile field creates one instance. It keeps the
        // application context, and the context passed in later calls is ignored.
        fun getInstance(context: Context): BleLinkPeripheral = instance ?: synchronized(this) {
            instance ?: BleLinkPeripheral(context.applicationContext).also { instance = it }
        }
    }
}
