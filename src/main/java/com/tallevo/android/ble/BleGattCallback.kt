/*
 * Turns Android GATT callbacks into calls to the six lambdas passed to the constructor, and logs
 * each event through MasterLogger with a readable status name from decodeGattStatus.
 * Connection-state changes go to onConnected or onDisconnected. On a disconnect with status 62,
 * 133 or 257, it first tries the hidden refresh method by reflection to drop the attribute cache.
 * A failed service discovery is also sent to onDisconnected with its status, so the caller handles
 * it like a dropped link. Both notification overloads feed onNotification, while MTU changes are
 * only logged.
 */
package com.tallevo.android.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile

import com.tallevo.android.util.MasterLogger

/**
 * BLE GATT callback.
 *
 * Decodes GATT status codes for diagnostics and, on disconnects with certain
 * error statuses, calls gatt.refresh() (via reflection) to clear the attribute cache.
 */
class BleGattCallback(
    private val onConnected: () -> Unit,
    private val onDisconnected: (status: Int) -> Unit,
    private val onServicesDiscovered: (BluetoothGatt) -> Unit,
    private val onNotification: (ByteArray) -> Unit,
    private val onDescriptorWritten: (status: Int) -> Unit,
    private val onCharacteristicWrite: (status: Int) -> Unit
) : BluetoothGattCallback() {
    companion object {
        private const val TAG = "BleGattCallback"
    }

    /**
     * Other newState values, such as connecting or disconnecting, match no branch of the when and
     * produce only this debug log.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        val statusName = decodeGattStatus(status)
        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_conn_state",
            mapOf("status" to status.toString(), "status_name" to statusName, "newState" to newState.toString()))

        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_connected",
                    mapOf("status_name" to statusName))
                onConnected()
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // gatt.refresh() is hidden API — use reflection to avoid compile dependency.
                if (status == 62 || status == 133 || status == 257) {
                    // This runs before onDisconnected, so the refresh attempt has finished before
                    // the caller reacts. getMethod throws if the platform has no public refresh
                    // method, and the catch below handles that. A null or non-Boolean return is
                    // logged as refreshed=false.
                    try {
                        val method = gatt.javaClass.getMethod("refresh")
                        val result = (method.invoke(gatt) as? Boolean) ?: false
                        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_gatt_refresh",
                            mapOf("status" to status.toString(),
                                "status_name" to statusName,
                                "refreshed" to result.toString()))
                    } catch (e: Exception) {
                        // Any reflection failure is only logged, and the disconnect is still
                        // reported below.
                        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_gatt_refresh_failed",
                            mapOf("error" to (e.message ?: "unknown")))
                    }
                }
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_disconnected",
                    mapOf("status" to status.toString(), "status_name" to statusName))
                // The caller gets the raw integer status, not the decoded name.
                onDisconnected(status)
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_services_discovered",
                mapOf("service_count" to gatt.services.size.toString()))
            onServicesDiscovered(gatt)
        } else {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_services_failed",
                mapOf("status" to status.toString()))
            // Because discovery failures also arrive here, the caller's status can be a failed
            // discovery rather than a link drop.
            onDisconnected(status)
        }
    }

    /**
     * This is the older overload, which reads the bytes from the characteristic itself; a null
     * value drops the notification without any log.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        @Suppress("DEPRECATION")
        val value = characteristic.value ?: return
        onNotification(value)
    }

    /**
     * This newer overload receives the bytes directly. The platform calls one overload or the
     * other depending on its version, so both must forward to onNotification.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        onNotification(value)
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_descriptor_written",
            mapOf("status" to status.toString()))
        // Fired whatever the status; the caller tells a failed descriptor write by its status.
        onDescriptorWritten(status)
    }

    /**
     * The status is passed through unchanged, so the caller must compare it with GATT_SUCCESS
     * itself.
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_char_written",
            mapOf("status" to status.toString()))
        onCharacteristicWrite(status)
    }

    /**
     * The negotiated mtu reaches no callback, so nothing outside the log learns the new size.
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, TAG, "ble_mtu_changed",
            mapOf("mtu" to mtu.toString(), "status" to status.toString()))
    }

    /**
     * Decode GATT status codes to human-readable names for diagnostics.
     */
    private fun decodeGattStatus(status: Int): String = when (status) {
        // Any code not listed maps to UNKNOWN. The decoded name appears only in log fields, and
        // every branching decision in this class uses the raw integer.
        BluetoothGatt.GATT_SUCCESS -> "SUCCESS"
        8 -> "CONN_TIMEOUT"
        19 -> "REMOTE_USER_TERM"
        22 -> "LOCAL_HOST_TERM"
        147 -> "GATT_TIMEOUT"
        133 -> "GATT_ERROR(stale_cache_or_stack)"
        257 -> "GATT_INTERNAL_ERROR"
        62 -> "CONN_FAIL_ESTABLISH"
        else -> "UNKNOWN"
    }
}
