package com.tallevo.android.nfc

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Build
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.util.MasterLogger

/**
 * Lettura tag NFC (NDEF testuale) e storage locale in SharedPreferences dei dati
 * dell'alloggiamento box, della batteria e del PWBE.
 */
object NfcManager {

    private const val TAG = "NfcManager"
    private const val PREF_FILE = "tallevo_nfc"
    private const val KEY_T_NUMBER = "nfc_t_number"
    private const val KEY_IMEI = "nfc_imei"
    private const val KEY_HOUSING_VER = "nfc_housing_version"
    private const val KEY_CREATION_DATE = "nfc_creation_date"
    private const val KEY_PWBE_FW = "pwbe_fw_version"
    private const val KEY_PWBE_HW = "pwbe_hw_version"
    private const val KEY_PWBE_SN = "pwbe_serial"
    private const val KEY_BATT_ID = "nfc_batt_id"
    private const val KEY_BATT_CAPACITY = "nfc_batt_capacity"
    private const val KEY_BATT_VOLTAGE = "nfc_batt_voltage"
    private const val KEY_BATT_CHEMISTRY = "nfc_batt_chemistry"
    private const val KEY_BATT_RECEPTION = "nfc_batt_reception_date"

    const val BATTERY_MARKER = "BATT"

    /** Regex dell'ID batteria, delegata a [NfcTagParser]. */
    val BATTERY_ID_REGEX: Regex
        get() = NfcTagParser.BATTERY_ID_REGEX

    data class NfcTagData(
        val tNumber: String,
        val imei: String,
        val housingVersion: String,
        val creationDate: String,
    )

    data class BatteryTagData(
        val id: String,
        val nominalCapacityMah: Int?,
        val nominalVoltage: Double?,
        val chemistry: String,
        val receptionDate: String,
    )

    /** Esito lettura tag NFC: alloggiamento box oppure batteria. */
    sealed class TagReadResult {
        data class Box(val data: NfcTagData) : TagReadResult()
        data class Battery(val data: BatteryTagData) : TagReadResult()
    }

    /** True se l'intent rappresenta la discovery di un tag NFC (NDEF, Tag o TECH). */
    fun isNfcIntent(intent: Intent): Boolean =
        intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED ||
            intent.action == NfcAdapter.ACTION_TAG_DISCOVERED ||
            intent.action == NfcAdapter.ACTION_TECH_DISCOVERED

    /** Estrae il [Tag] dall'intent NFC (API 33+/pre), null se l'intent non è NFC. */
    fun tagFromIntent(intent: Intent): Tag? = if (!isNfcIntent(intent)) {
        // Extras of non-NFC intents are never read.
        null
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // API 33+ uses the typed overload; older releases only have the deprecated untyped one.
        intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
    } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
    }

    /** Estrae il Tag dall'intent e lo legge con [readTag]; null se l'intent non porta un tag. */
    fun handleNfcIntent(intent: Intent): TagReadResult? {
        val tag = tagFromIntent(intent) ?: return null
        return readTag(tag)
    }

    /** Legge un tag NFC (intent discovery) → [TagReadResult], null se tech/NDEF/payload invalidi. */
    fun readTag(tag: Tag): TagReadResult? {
        try {
            val ndef = Ndef.get(tag)
            if (ndef == null) {
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "nfc_no_ndef",
                    mapOf("reason" to "not_ndef_tag"),
                )
                return null
            }
            ndef.connect()
            // The tag is closed in finally even if reading the message throws. A failed close is
            // swallowed so it cannot hide the read result or the original exception, which the
            // outer catch then handles.
            val message = try {
                ndef.ndefMessage
            } finally {
                try { ndef.close() } catch (ignored: Exception) { /* chiusura best effort */ }
            }
            if (message != null && message.records.isNotEmpty()) {
                // Only the first record is decoded and parsed. Any further records on the tag are
                // ignored.
                val payload = NfcTagParser.decodeTextRecord(message.records[0].payload)
                val result = NfcTagParser.parse(payload)
                if (result != null) {
                    MasterLogger.log(
                        MasterLogger.Level.INFO,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        TAG,
                        "nfc_tag_read",
                        mapOf("ref" to NfcTagParser.ref(result)),
                    )
                } else {
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        TAG,
                        "nfc_invalid_payload",
                        mapOf("head" to payload.take(12)),
                    )
                }
                return result
            }
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "nfc_empty",
                mapOf("reason" to "empty_ndef"),
            )
            return null
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "nfc_read_error",
                mapOf("error" to (e.message ?: "unknown")),
            )
            return null
        }
    }

    /** Dati alloggiamento salvati; null se T-number o IMEI non sono ancora salvati. */
    fun readAtInit(context: Context): NfcTagData? {
        // T-number and IMEI are both required. Housing version and creation date fall back to "".
        val tNumber = getStoredTNumber(context) ?: return null
        val imei = getStoredImei(context) ?: return null
        return NfcTagData(tNumber, imei, getStoredHousingVersion(context), getStoredCreationDate(context))
    }

    /** T-number dell'alloggiamento salvato, null se assente. */
    fun getStoredTNumber(context: Context): String? = prefs(context).getString(KEY_T_NUMBER, null)

    /** IMEI dell'alloggiamento salvato, null se assente. */
    fun getStoredImei(context: Context): String? = prefs(context).getString(KEY_IMEI, null)

    /** Versione alloggiamento salvata ("" se non ancora letta). */
    fun getStoredHousingVersion(context: Context): String = prefs(context).getString(KEY_HOUSING_VER, "") ?: ""

    /** Data di creazione salvata dal tag alloggiamento ("" se non ancora letta). */
    fun getStoredCreationDate(context: Context): String = prefs(context).getString(KEY_CREATION_DATE, "") ?: ""

    /** Firmware PWBE salvato ("" se non ancora salvato). */
    fun getStoredPwBeFirmware(context: Context): String = prefs(context).getString(KEY_PWBE_FW, "") ?: ""

    /** Persiste il firmware PWBE. Valori privi di dati ("", "unknown") ignorati. */
    fun setStoredPwBeFirmware(context: Context, fw: String) {
        val v = fw.trim()
        // A blank or placeholder value returns early, so an earlier real firmware version is kept.
        if (v.isEmpty() || v.equals("unknown", ignoreCase = true)) return
        prefs(context).edit().putString(KEY_PWBE_FW, v).apply()
    }

    /** Stored PWBE hardware version; empty means not stored yet. */
    fun getStoredPwBeHardware(context: Context): String = prefs(context).getString(KEY_PWBE_HW, "") ?: ""
    /**
     * Persists the PWBE hardware version. A blank value, "unknown" or "null" (any case) is
     * ignored, so a stored value is never cleared this way.
     */
    fun setStoredPwBeHardware(context: Context, hw: String) {
        val v = hw.trim()
        if (v.isEmpty() || v.equals("unknown", true) || v.equals("null", true)) return
        prefs(context).edit().putString(KEY_PWBE_HW, v).apply()
    }

    /** Persisted PWBE serial number; empty means not stored yet. */
    fun getStoredPwBeSerial(context: Context): String = prefs(context).getString(KEY_PWBE_SN, "") ?: ""
    /**
     * Persists the PWBE serial. A blank value, "unknown" or "null" (any case) is ignored and keeps
     * the previous value.
     */
    fun setStoredPwBeSerial(context: Context, sn: String) {
        val v = sn.trim()
        if (v.isEmpty() || v.equals("unknown", true) || v.equals("null", true)) return
        prefs(context).edit().putString(KEY_PWBE_SN, v).apply()
    }

    /** Identificativo dispositivo salvato: il T-number dell'alloggiamento, null se assente. */
    fun getStoredDeviceId(context: Context): String? = getStoredTNumber(context)

    /** Dati batteria salvati, null se nessuna batteria è stata salvata. */
    fun getStoredBattery(context: Context): BatteryTagData? {
        val p = prefs(context)
        val id = p.getString(KEY_BATT_ID, null) ?: return null
        return BatteryTagData(
            id = id,
            nominalCapacityMah = p.getInt(KEY_BATT_CAPACITY, -1).takeIf { it > 0 },
            nominalVoltage = p.getString(KEY_BATT_VOLTAGE, null)?.toDoubleOrNull(),
            chemistry = p.getString(KEY_BATT_CHEMISTRY, "") ?: "",
            receptionDate = p.getString(KEY_BATT_RECEPTION, "") ?: "",
        )
    }

    /** Persiste il tag alloggiamento come identità box (imposta l'IMEI per DeviceProvisioningManager). */
    fun storeBoxIdentity(context: Context, data: NfcTagData) {
        // Both checks throw IllegalArgumentException before anything is written, so invalid data
        // leaves the stored identity and the device id untouched.
        require(NfcTagParser.T_NUMBER_REGEX.matches(data.tNumber)) { "invalid T number" }
        require(NfcTagParser.IMEI_REGEX.matches(data.imei)) { "invalid IMEI" }
        prefs(context).edit()
            .putString(KEY_T_NUMBER, data.tNumber)
            .putString(KEY_IMEI, data.imei)
            .putString(KEY_HOUSING_VER, data.housingVersion)
            .putString(KEY_CREATION_DATE, data.creationDate)
            .apply()
        // The old id is read before it is overwritten so the log can report whether the IMEI
        // changed. The device id is set to the IMEI, while getStoredDeviceId returns the T-number.
        val oldId = DeviceProvisioningManager.getDeviceId(context)
        DeviceProvisioningManager.setDeviceId(context, data.imei)
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "box_identity_stored",
            mapOf(
                "t_number" to data.tNumber,
                "imei_len" to data.imei.length.toString(),
                "housing" to data.housingVersion,
                "imei_changed" to (oldId != data.imei).toString(),
            ),
        )
    }

    /** Persiste i dati del tag batteria. */
    fun storeBattery(context: Context, data: BatteryTagData) {
        prefs(context).edit()
            .putString(KEY_BATT_ID, data.id)
            .putInt(KEY_BATT_CAPACITY, data.nominalCapacityMah ?: -1)
            .putString(KEY_BATT_VOLTAGE, data.nominalVoltage?.toString())
            .putString(KEY_BATT_CHEMISTRY, data.chemistry)
            .putString(KEY_BATT_RECEPTION, data.receptionDate)
            .apply()
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "battery_identity_stored",
            mapOf("battery_id" to data.id, "capacity" to (data.nominalCapacityMah?.toString() ?: "n/a")),
        )
    }

    /** Azzera tutti i dati tag e PWBE salvati. */
    fun clearStoredData(context: Context) {
        // Removes every key of this file in one edit. The device id set through
        // DeviceProvisioningManager is not reset here.
        prefs(context).edit()
            .remove(KEY_T_NUMBER).remove(KEY_IMEI).remove(KEY_HOUSING_VER).remove(KEY_CREATION_DATE)
            .remove(KEY_PWBE_FW).remove(KEY_PWBE_HW).remove(KEY_PWBE_SN)
            .remove(KEY_BATT_ID).remove(KEY_BATT_CAPACITY)
            .remove(KEY_BATT_VOLTAGE).remove(KEY_BATT_CHEMISTRY).remove(KEY_BATT_RECEPTION)
            .apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
}
