package com.tallevo.android.provisioning

import android.content.Context
import java.security.MessageDigest

/**
 * The box's device id (its IMEI, stored when the box identity is written) and the BLE passkey
 * derived from it for pairing with the PW-BE.
 */
object DeviceProvisioningManager {

    private const val PREFS = "device_provisioning"
    private const val KEY_DEVICE_ID = "device_id"
    const val FALLBACK_ID = "not_configured"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getDeviceId(context: Context): String? =
        prefs(context).getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }

    fun setDeviceId(context: Context, id: String) {
        prefs(context).edit().putString(KEY_DEVICE_ID, id.trim()).apply()
    }

    fun getDeviceIdOrFallback(context: Context): String = getDeviceId(context) ?: FALLBACK_ID

    fun isProvisioned(context: Context): Boolean = getDeviceId(context) != null

    /** An IMEI: exactly 15 digits. */
    fun isValidDeviceId(imei: String): Boolean = imei.length == 15 && imei.all { it.isDigit() }

    /** The six-digit BLE passkey (0..999999) of a device id: SHA-256 of the id, first 4 bytes, mod 10^6. */
    fun derivePasskey(deviceId: String): Int {
        val d = MessageDigest.getInstance("SHA-256").digest(deviceId.trim().toByteArray(Charsets.US_ASCII))
        val n = ((d[0].toLong() and 0xff) shl 24) or ((d[1].toLong() and 0xff) shl 16) or
            ((d[2].toLong() and 0xff) shl 8) or (d[3].toLong() and 0xff)
        return (n % 1_000_000L).toInt()
    }
}
