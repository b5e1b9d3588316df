package com.tallevo.android.provisioning

import android.content.Context
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.util.MasterLogger

/**
 * The box identity store as the initialisation wizard sees it: a box is initialised once its
 * identity (T-number and IMEI) is stored. [commitIdentity] stores the box and battery through
 * [NfcManager] (which also sets the device id), [rollback] erases them again.
 */
object BoxInitialization {
    private const val TAG = "BoxInitialization"

    fun isInitialized(context: Context): Boolean =
        NfcManager.getStoredTNumber(context) != null && NfcManager.getStoredImei(context) != null

    /** "T-0042 (IMEI 3569…)" for messages; "uninitialized" when nothing is stored. */
    fun storedLabel(context: Context): String {
        val t = NfcManager.getStoredTNumber(context) ?: return "uninitialized"
        val imei = NfcManager.getStoredImei(context)
        return if (imei != null) "$t (IMEI $imei)" else t
    }

    /** @throws IllegalStateException when the box is already initialised. */
    fun commitIdentity(
        context: Context,
        box: NfcManager.NfcTagData,
        battery: NfcManager.BatteryTagData,
        boxSource: BoxInitFlow.Source,
        batterySource: BoxInitFlow.Source,
    ) {
        check(!isInitialized(context)) { "Box already initialized as ${storedLabel(context)}" }
        NfcManager.storeBoxIdentity(context, box)
        NfcManager.storeBattery(context, battery)
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG, "box_identity_committed",
            mapOf(
                "t_number" to box.tNumber,
                "battery_id" to battery.id,
                "box_source" to boxSource.name,
                "battery_source" to batterySource.name,
            ),
        )
    }

    fun rollback(context: Context, reason: String) {
        val label = storedLabel(context)
        NfcManager.clearStoredData(context)
        DeviceProvisioningManager.setDeviceId(context, "") // a blank id reads as none: not provisioned
        MasterLogger.log(
            MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "box_identity_rolled_back",
            mapOf("was" to label, "reason" to reason),
        )
    }
}
