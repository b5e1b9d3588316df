package com.tallevo.android.ble

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.util.MasterLogger

/**
 * Autonomous BLE bonding interceptor.
 *
 * This receiver intercepts PAIRING_REQUEST broadcasts of the device [BleManager] is connected to
 * and injects the passkey silently.
 * The passkey is fixed for the first-connect device name, otherwise it is derived from the
 * stored device id / IMEI and zero-padded to 6 digits.
 *
 * Pairing variants handled:
 *   PAIRING_VARIANT_PIN (0)     — legacy "enter PIN" flow
 *   PAIRING_VARIANT_PASSKEY (1) — passkey entry flow
 *
 * Requires BLUETOOTH_CONNECT permission (runtime on API 31+).
 */
class BondingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothDevice.ACTION_PAIRING_REQUEST) return

        val variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1)
        if (variant != PAIRING_VARIANT_PASSKEY &&
            variant != PAIRING_VARIANT_PIN) return

        @Suppress("DEPRECATION")
        val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

        if (device == null) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "bonding_no_device", mapOf("variant" to variant.toString()))
            return
        }

        // Only the PW-BE this box is linking to gets a passkey; any other request is left to the system.
        if (device.address != BleManager.currentDevice()?.address) return

        val deviceName = try { device.name ?: "unknown" } catch (_: SecurityException) { "unknown" }

        val passkey: String = when {
            // First-connect flow: hardcoded passkey, no IMEI lookup needed.
            deviceName == FIRST_CONNECT_NAME -> FIRST_CONNECT_PASSKEY
            // Standard flow: derive passkey from the stored device id / IMEI.
            else -> {
                val imei = DeviceProvisioningManager.getDeviceId(context)
                    ?: NfcManager.getStoredImei(context)
                if (imei == null) {
                    MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                        TAG, "bonding_no_imei", mapOf("device" to deviceName, "hint" to "configure_imei_first"))
                    return
                }
                DeviceProvisioningManager.derivePasskey(imei).toString().padStart(6, '0')
            }
        }

        try {
            val result = device.setPin(passkey.toByteArray(Charsets.US_ASCII))
            abortBroadcast()
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "bonding_passkey_injected", mapOf(
                    "device" to deviceName,
                    "passkey" to "******",
                    "variant" to variant.toString(),
                    "result" to result.toString()
                ))
        } catch (e: SecurityException) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "bonding_security_error", mapOf(
                    "error" to (e.message ?: "unknown"),
                    "hint" to "BLUETOOTH_CONNECT permission required on API 31+"
                ))
        }
    }

    companion object {
        private const val TAG = "BondingReceiver"
        private const val FIRST_CONNECT_PASSKEY = "000000"
        private const val FIRST_CONNECT_NAME    = "T-0000"
        private const val PAIRING_VARIANT_PASSKEY = 1
        private const val PAIRING_VARIANT_PIN     = 0
    }
}
