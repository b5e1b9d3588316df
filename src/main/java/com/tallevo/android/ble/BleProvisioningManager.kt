package com.tallevo.android.ble

import android.content.Context
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.util.MasterLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * BleProvisioningManager - Orchestre le flow de provisioning BLE du PW-BE.
 *
 * Flow nominal nouveau device :
 *   1. Connect a "T-0000" (passkey 0)
 *   2. send ping       -> refus si le mode est deja "PROD"
 *   3. send refresh_com (avec IMEI + T_NUMBER du boitier)
 *   4. Disconnect
 *   5. removeBond sous le nom T_NUMBER
 *   6. Attendre puis se reconnecter sous le NOUVEAU nom avec la passkey
 *      renvoyee par refresh_com (3 tentatives max)
 *   7. send ping       -> verifier mode = "PROD"
 *
 * Flow recovery (device factory reset) :
 *   1. removeBond "T-0000"
 *   2. relance du flow nominal ci-dessus
 */
object BleProvisioningManager {

    private const val TAG = "BleProvisioningManager"

    /** Delai supplementaire ajoute a chaque nouvelle tentative de reconnexion */
    private const val RETRY_DELAY_MS = 2000L

    /** Delai initial avant reconnexion apres refresh_com */
    private const val POST_REFRESH_DELAY_MS = 4000L

    /** Nombre max de tentatives de reconnexion */
    private const val MAX_RETRIES = 3

    /**
     * Resultat du provisioning complet.
     */
    data class ProvisioningResult(
        val tNumber: String,
        val deviceId: String,
        val fwVersion: String
    )

    /**
     * Etape courante du flow (pour mettre a jour l'UI).
     */
    enum class ProvisioningStep {
        SCANNING,
        CONNECTED,
        PROVISIONING,
        RECONNECTING,
        DONE,
        ERROR
    }

    /**
     * Effectue le flow complet de provisioning pour un nouveau device PW-BE.
     *
     * @param context contexte Android
     * @param onProgress callback de progression (etape + message lisible)
     * @return Result<ProvisioningResult>
     */
    suspend fun provisionNewDevice(
        context: Context,
        onProgress: (ProvisioningStep, String) -> Unit = { _, _ -> }
    ): Result<ProvisioningResult> = withContext(Dispatchers.IO) {
        // Any exception below, including those from getOrThrow, comes back as a failed Result
        // instead of being thrown to the caller.
        runCatching {
            // 1. Recuperer T_NUMBER et IMEI
            val deviceId = DeviceProvisioningManager.getDeviceId(context)
                ?: NfcManager.getStoredImei(context)
                ?: throw IllegalStateException("IMEI not configured - initialize the box first")

            val tNumber = NfcManager.getStoredTNumber(context)
                ?: throw IllegalStateException("T_NUMBER not configured - initialize the box first")

            // Only the length of deviceId is logged, not the value.
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "provision_start",
                mapOf("t_number" to tNumber, "imei_len" to deviceId.length.toString())
            )

            // 2. Connect premier device "T-0000"
            onProgress(ProvisioningStep.SCANNING, "Searching T-0000...")
            // The unprovisioned device is reached under the name "T-0000" with passkey 0.
            BleManager.connectToPwBe("T-0000", context, 0).getOrThrow()
            onProgress(ProvisioningStep.CONNECTED, "Connected to T-0000")

            // 3. Ping : refus si le device est deja en mode PROD
            val pingResp = JSONObject(BleManager.sendCommand("""{"cmd":"ping"}""").getOrThrow())
            // A missing mode reads as "", which is not "PROD", so the flow goes on.
            val firstMode = pingResp.optString("mode", "")
            if (firstMode == "PROD") {
                // The link is closed before throwing.
                BleManager.disconnect()
                throw IllegalStateException("PW-BE already provisioned (PROD mode). Send reset_com first.")
            }
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "provision_ping_ok",
                mapOf("mode" to firstMode)
            )

            // 4. Envoyer refresh_com avec IMEI + T_NUMBER
            onProgress(ProvisioningStep.PROVISIONING, "Provisioning in progress...")
            val refreshResp = JSONObject(
                BleManager.sendCommand(
                    JSONObject()
                        .put("cmd", "refresh_com")
                        .put("t_number", tNumber)
                        .put("device_id", deviceId)
                        .toString()
                ).getOrThrow()
            )

            // If "ok" is absent or not true, the response counts as a refusal.
            if (!refreshResp.optBoolean("ok", false)) {
                val err = refreshResp.optString("error", "unknown")
                BleManager.disconnect()
                throw Exception("refresh_com refused: $err")
            }

            // If the response has no passkey, this becomes 0, and the reconnect below is tried
            // with 0.
            val newPasskey = refreshResp.optInt("passkey", 0)
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "provision_refresh_ok",
                mapOf("t_number" to tNumber)
            )

            // 5. Disconnect et forget bond
            BleManager.disconnect()
            // The bond is removed after disconnecting and before the reconnect loop. The reconnect
            // then uses newPasskey rather than an existing bond under that name.
            BleManager.removeBondByName(context, tNumber)

            // 6. Attente puis reconnexion sous le nouveau nom
            onProgress(ProvisioningStep.RECONNECTING, "Reconnecting to $tNumber...")

            var lastException: Exception? = null
            var reconnectOk = false

            for (attempt in 1..MAX_RETRIES) {
                // Each attempt waits longer than the last. With POST_REFRESH_DELAY_MS at 4000 and
                // RETRY_DELAY_MS at 2000, the waits are 4000, 6000 and 8000 ms. That adds up to
                // 18000 ms before the third connect.
                val delayMs = POST_REFRESH_DELAY_MS + (attempt - 1) * RETRY_DELAY_MS
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "provision_reconnect_attempt",
                    mapOf("attempt" to attempt.toString(), "delay_ms" to delayMs.toString())
                )

                delay(delayMs)

                val reconnectResult = BleManager.connectToPwBe(tNumber, context, newPasskey)
                if (reconnectResult.isSuccess) {
                    reconnectOk = true
                    break
                }

                // A failure that is a Throwable but not an Exception is wrapped in an Exception
                // that keeps its message. This lets it be rethrown after the loop.
                lastException = reconnectResult.exceptionOrNull() as? Exception
                    ?: Exception(reconnectResult.exceptionOrNull()?.message)
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "provision_reconnect_fail",
                    mapOf(
                        "attempt" to attempt.toString(),
                        "error" to (reconnectResult.exceptionOrNull()?.message ?: "unknown")
                    )
                )
            }

            if (!reconnectOk) {
                // Every failed pass sets lastException, so the fallback message is used only if
                // the loop never runs, for example if MAX_RETRIES drops below 1.
                throw lastException ?: Exception("Reconnection to $tNumber failed after $MAX_RETRIES attempts")
            }

            // 7. Verifier mode = PROD
            val finalPing = JSONObject(BleManager.sendCommand("""{"cmd":"ping"}""").getOrThrow())
            val finalMode = finalPing.optString("mode", "")
            // A missing fw becomes "unknown" and is still stored below. pairExistingDevice instead
            // skips storing when fw is "?" or "null".
            val fwVersion = finalPing.optString("fw", "unknown")

            // A missing mode reads as "" and fails this check, like any mode other than "PROD".
            if (finalMode != "PROD") {
                BleManager.disconnect()
                throw Exception("PW-BE is not in PROD mode after provisioning (mode=$finalMode)")
            }

            onProgress(ProvisioningStep.DONE, "Provisioning successful ✅")

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "provision_complete",
                mapOf("t_number" to tNumber, "fw" to fwVersion)
            )

            // Persistance des informations PW-BE (fw, hw, sn) ;
            // hw et sn ne sont enregistres que s'ils sont presents dans le ping.
            NfcManager.setStoredPwBeFirmware(context, fwVersion)
            // isNull is true both when the key is absent and when it is JSON null, so either case
            // leaves the stored value unchanged.
            if (!finalPing.isNull("hw")) {
                NfcManager.setStoredPwBeHardware(context, finalPing.optString("hw"))
            }
            if (!finalPing.isNull("sn")) {
                NfcManager.setStoredPwBeSerial(context, finalPing.optString("sn"))
            }

            ProvisioningResult(tNumber = tNumber, deviceId = deviceId, fwVersion = fwVersion)
        }.onFailure {
            BleManager.disconnect()
        }
    }

    /**
     * Flow de recovery pour un device qui a subi un factory reset cote boitier.
     *
     * Supprime le bond "T-0000" cote Android puis reutilise provisionNewDevice()
     * avec le T_NUMBER deja enregistre.
     *
     * @param context contexte Android
     * @return Result<ProvisioningResult>
     */
    suspend fun recoverFactoryResetDevice(
        context: Context
    ): Result<ProvisioningResult> = withContext(Dispatchers.IO) {
        runCatching {
            // This value is used only for the early check and the log. provisionNewDevice reads
            // the stored T_NUMBER again itself.
            val previousTNumber = NfcManager.getStoredTNumber(context)
                ?: throw IllegalStateException("T_NUMBER unknown - recovery impossible")

            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "recovery_first_connect_start",
                mapOf("t_number" to previousTNumber)
            )

            // Supprime le bond "T-0000" cote Android
            BleManager.removeBondByName(context, "T-0000")

            // Relance le flow complet de provisioning
            val result = provisionNewDevice(context).getOrThrow()

            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "recovery_first_connect_done",
                mapOf("t_number" to result.tNumber, "fw" to result.fwVersion)
            )

            result
        }
    }

    /**
     * Etablit la connexion GATT directe au PW-BE en utilisant la passkey
     * derivee cote app.
     */
    suspend fun pairExistingDevice(
        context: Context,
        onProgress: (ProvisioningStep, String) -> Unit = { _, _ -> }
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val tNumber = NfcManager.getStoredTNumber(context)
                ?: throw IllegalStateException("T_NUMBER not configured - initialize the box first")

            val deviceId = DeviceProvisioningManager.getDeviceId(context)
                ?: NfcManager.getStoredImei(context)
                ?: throw IllegalStateException("IMEI not configured - initialize the box first")

            val passkey = DeviceProvisioningManager.derivePasskey(deviceId)
            // The number is left-padded to six digits, e.g. 4321 becomes "004321".
            val passkeyHex = passkey.toString().padStart(6, '0')

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "pair_existing_start",
                mapOf("t_number" to tNumber)
            )
            onProgress(ProvisioningStep.SCANNING, "Searching $tNumber...\n(passkey: $passkeyHex)")

            BleManager.connectToPwBe(tNumber, context, passkey).getOrThrow()
            onProgress(ProvisioningStep.CONNECTED, "Connected to $tNumber ✅")
            onProgress(ProvisioningStep.PROVISIONING, "Validating connection...")

            // On confirme juste que la session GATT est operationnelle
            val ping = BleManager.sendCommand("""{"cmd":"ping"}""").getOrThrow()
            val pingJson = JSONObject(ping)
            val mode = pingJson.optString("mode", "?")
            // The "?" default matches the value the firmware check below ignores.
            val fw = pingJson.optString("fw", "?")

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "pair_existing_complete",
                mapOf("t_number" to tNumber, "mode" to mode, "fw" to fw)
            )

            // Persistance conditionnelle des informations PW-BE :
            // seuls les champs presents dans la reponse ping sont sauvegardes,
            // le firmware est ignore s'il vaut "?" ou "null".
            if (fw != "?" && fw != "null") {
                NfcManager.setStoredPwBeFirmware(context, fw)
            }
            if (!pingJson.isNull("hw")) {
                NfcManager.setStoredPwBeHardware(context, pingJson.optString("hw"))
            }
            if (!pingJson.isNull("sn")) {
                NfcManager.setStoredPwBeSerial(context, pingJson.optString("sn"))
            }

            onProgress(
                ProvisioningStep.DONE,
                "✅ BLE bond established with $tNumber\nMode: $mode | FW: $fw\n\nThe next send stat command\nwill automatically include the PW-BE data."
            )

            tNumber
        }.onFailure {
            BleManager.disconnect()
        }
    }

    /**
     * Reset un PW-BE (retour en mode FIRST_CONNECT).
     * Envoie {"cmd":"reset_com"} et disconnect.
     */
    suspend fun resetDevice(context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val tNumber = NfcManager.getStoredTNumber(context)
                ?: throw IllegalStateException("T_NUMBER not configured")

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "reset_start",
                mapOf("t_number" to tNumber)
            )

            BleManager.connectToPwBe(tNumber, context, null).getOrThrow()
            val resp = BleManager.sendCommand("""{"cmd":"reset_com"}""").getOrThrow()
            val json = JSONObject(resp)
            // The link is closed before "ok" is checked, so a refused reset also disconnects.
            BleManager.disconnect()

            // As with refresh_com, a missing "ok" counts as a refusal.
            if (!json.optBoolean("ok", false)) {
                val err = json.optString("error", "unknown")
                throw Exception("reset_com refused: $err")
            }

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "reset_complete",
                mapOf("t_number" to tNumber, "hint" to "PW-BE now in FIRST_CONNECT mode")
            )
        }.onFailure {
            BleManager.disconnect()
        }
    }
}
