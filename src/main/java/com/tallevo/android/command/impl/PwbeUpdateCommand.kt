/*
 * Runs a PW-BE firmware update as one command. execute looks up the stored T-number and fetches an
 * update manifest, either for a version named in the command text or checked against "0.0.0". It
 * then downloads and verifies the signed image and connects once over BLE to obtain the device. It
 * drops the app's GATT link and passes the device and file to PwbeDfuManager. SUCCESS is returned
 * only after verifyPwbeVersionAfterReboot reconnects and the firmware version the box reports
 * matches the manifest version. The volatile cancelled flag is read before the device is touched
 * and before each verify attempt, but not during the transfer.
 */
package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.ble.BleManager
import com.tallevo.android.ble.PwBeStatsParser
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.ota.PwbeDfuManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerUrlBuilder
import com.tallevo.android.util.UpdateManager
import kotlinx.coroutines.delay

/**
 * Update-Verteilung für die PW-BE: Manifest-Check, Download und
 * Signaturprüfung (UpdateManager), BLE-DFU-Transfer (PwbeDfuManager) und
 * abschließende Versionsprüfung nach dem Neustart des Geräts.
 */
class PwbeUpdateCommand(
    private val context: Context,
    private val metadata: CommandMetadata,
    private val rawCommand: String
) : Command {

    companion object {
        private const val TAG = "PwbeUpdateCommand"

        // DFU-Image-Dateiname.
        private const val PWBE_IMAGE_FILE_NAME = "pwbe_update.bin"

        /**
         * Wartezeit vor dem ersten Verifikationsversuch nach dem
         * DFU-Transfer: PW-BE muss neu booten.
         */
        private const val REBOOT_WAIT_MS = 30_000L

        /** Reconnect-Versuche für den Post-Boot-Stats-Check. */
        private const val VERIFY_ATTEMPTS = 3

        /** Wartezeit zwischen zwei Reconnect-Versuchen. */
        private const val VERIFY_RETRY_MS = 15_000L
    }

    /**
     * Volatile so that a cancel() made on another thread is seen by the running coroutine. It is
     * read only at the checkpoints in execute and in the verify loop.
     */
    @Volatile private var cancelled: Boolean = false

    override suspend fun execute(): Command.Result {
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "execution_start",
            mapOf("raw" to rawCommand)
        )

        // The PW-BE advertises under the box's T-number (the device id is the IMEI, no BLE name).
        val tNumber = NfcManager.getStoredTNumber(context)
        // Without a stored T-number the box cannot be found, so the run ends with DEVICE_ERROR
        // before any manifest or network work.
        if (tNumber == null) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "no_t_number",
                mapOf("note" to "PW-BE not provisioned")
            )
            return Command.Result.DEVICE_ERROR
        }

        val um = UpdateManager(context)

        // Version aus dem Kommando — Format-Check schützt vor
        // Kommando-Müll. Fehlt die Version, wird gegen "0.0.0" geprüft.
        val tokens = rawCommand.trim().lowercase().split(Regex("\\s+"))
        // Picks the first token shaped like digits.digits.digits with any suffix. Because the
        // command is lowercased first, "update 2.1.0-RC1" yields "2.1.0-rc1". Text like "update
        // now" yields null.
        val targetVersion = tokens.firstOrNull { it.matches(Regex("""\d+\.\d+\.\d+.*""")) }
        val info = if (targetVersion != null) {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "version_target",
                mapOf("target" to targetVersion)
            )
            um.checkUpdateStaticVersion(targetVersion, "pw5-be")
        } else {
            um.checkUpdateStatic("0.0.0", "pw5-be")
        }
        // A null from either manifest call is reported as NETWORK_ERROR. The host-override
        // description is logged to show which update host was in effect.
        if (info == null) {
            val hostHint = ServerUrlBuilder.describeUpdateHostOverride(context)
                ?: "none"
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "manifest_unavailable",
                mapOf("product" to "pw5-be", "hint" to hostHint)
            )
            return Command.Result.NETWORK_ERROR
        }

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "download_start",
            mapOf("version" to info.version)
        )
        // Download + Signaturprüfung.
        val imageFile = um.downloadAndVerifySigned(info, PWBE_IMAGE_FILE_NAME)
        // A null result and a missing file both give FAILURE, so a download failure and a
        // signature failure are not told apart here.
        if (imageFile == null || !imageFile.exists()) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "download_or_verify_failed",
                mapOf("version" to info.version)
            )
            return Command.Result.FAILURE
        }
        // This is the last cancel checkpoint before the device is touched. Past this point the run
        // continues through the whole DFU transfer.
        if (cancelled) return Command.Result.CANCELLED

        // Frische Verbindung aufbauen, um das Gerät aufzulösen, dann die
        // App-GATT-Verbindung vor dem DFU-Transfer trennen.
        val device = try {
            // getOrThrow turns a failed connect Result into an exception, which the catch logs and
            // maps to null. A successful connect whose currentDevice() is still null also ends in
            // the unreachable branch below.
            BleManager.connectToPwBe(tNumber, context, null).getOrThrow()
            BleManager.currentDevice()
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "pwbe_resolve_failed",
                mapOf("t_number" to tNumber, "error" to (e.message ?: e.javaClass.simpleName))
            )
            null
        }
        if (device == null) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "pwbe_unreachable",
                mapOf("t_number" to tNumber, "note" to "PW-BE not found (neither bond nor scan) — check power/range")
            )
            return Command.Result.DEVICE_ERROR
        }
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "disconnecting_app_gatt",
            mapOf("addr" to device.address)
        )
        // The app's own GATT link is closed before the transfer, with a fixed 1.5 s pause before
        // PwbeDfuManager opens its connection.
        BleManager.disconnect()
        delay(1500)

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "dfu_start",
            mapOf(
                "device" to tNumber,
                "version" to info.version,
                "size" to imageFile.length().toString()
            )
        )
        val dfuManager = PwbeDfuManager(context)
        val listener = object : PwbeDfuManager.ProgressListener {
            // Starts at -10 so that a first callback at 0% is logged. After that, a value is
            // logged only once it is at least 10 points past the last logged one. For example, 0,
            // 7, 10, 23, 30, 33 logs 0, 10, 23 and 33.
            private var lastLogged = -10

            override fun onProgress(percent: Int) {
                if (percent >= lastLogged + 10) {
                    lastLogged = percent
                    MasterLogger.log(
                        MasterLogger.Level.INFO,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        TAG,
                        "dfu_progress",
                        mapOf("percent" to percent.toString())
                    )
                }
            }

            // DFU state changes are accepted but ignored; only progress is logged.
            override fun onStateChanged(state: String) {
            }
        }
        val dfuOk = dfuManager.upload(device, imageFile, listener)

        // The downloaded image is deleted after every upload, whether it succeeded or failed,
        // before the result is checked.
        imageFile.delete()

        if (!dfuOk) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "dfu_failed",
                mapOf("version" to info.version)
            )
            return Command.Result.FAILURE
        }
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "dfu_transfer_ok",
            mapOf("version" to info.version, "note" to "PW-BE restarting in test mode; post-reboot verification...")
        )

        // Erfolg erst nach der Post-Boot-Prüfung.
        return verifyPwbeVersionAfterReboot(tNumber, info.version)
    }

    /**
     * Post-Boot-Prüfung: reconnect und Stats abfragen. Nur wenn die
     * gemeldete Firmware-Version mit der Zielversion übereinstimmt, gilt
     * das Update.
     */
    private suspend fun verifyPwbeVersionAfterReboot(tNumber: String, expectedVersion: String): Command.Result {
        var lastError: String? = null
        // The first attempt waits REBOOT_WAIT_MS and later attempts wait VERIFY_RETRY_MS. That is
        // 30 s, 15 s and 15 s of waiting, plus connect time, before giving up.
        for (attempt in 1..VERIFY_ATTEMPTS) {
            delay(if (attempt == 1) REBOOT_WAIT_MS else VERIFY_RETRY_MS)
            if (cancelled) return Command.Result.CANCELLED
            try {
                // Each attempt opens a fresh connection and disconnects before judging the answer.
                // On an exception, the catch block disconnects instead.
                BleManager.connectToPwBe(tNumber, context, null).getOrThrow()
                val stats = BleManager.sendCommand("{\"cmd\":\"send_stats\"}").getOrThrow()
                val parsed = PwBeStatsParser.parse(stats)
                val running = parsed?.firmwareVersion
                BleManager.disconnect()
                // Stats that do not parse, or that lack a version, are treated as a retryable
                // failure. The loop moves to the next attempt without disconnecting again.
                if (running == null) {
                    lastError = "stats_unparseable"
                    continue
                }
                // Equality or a prefix in either direction that ends before a suffix (not before
                // another digit or dot) counts as a match. For example, expected "2.1.0-rc1" and
                // running "2.1.0" match, while "1.2.1" and "1.2.10" do not.
                val matches = running == expectedVersion ||
                    isVersionPrefix(expectedVersion, running) ||
                    isVersionPrefix(running, expectedVersion)
                // A mismatch returns FAILURE at once and skips any remaining attempts, unlike
                // errors and unparseable stats, which retry.
                if (!matches) {
                    // Eine laufende Version, die nicht zur Zielversion
                    // passt, gilt als Rollback — kein weiterer Versuch.
                    MasterLogger.log(
                        MasterLogger.Level.ERROR,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        TAG,
                        "pwbe_update_rollback_detected",
                        mapOf("running" to running, "expected" to expectedVersion)
                    )
                    return Command.Result.FAILURE
                }
                // Stores the version the box reports, which may differ from the expected one by a
                // suffix. For example, "2.1.0" is stored when "2.1.0-rc1" was expected.
                NfcManager.setStoredPwBeFirmware(context, running)
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "pwbe_update_confirmed",
                    mapOf("version" to running, "expected" to expectedVersion, "attempt" to attempt.toString())
                )
                return Command.Result.SUCCESS
            } catch (e: Exception) {
                // The error text is cut to 120 characters for the log and for the final last_error
                // entry.
                lastError = e.message?.take(120) ?: e.javaClass.simpleName
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "pwbe_verify_attempt_failed",
                    mapOf("attempt" to "$attempt/$VERIFY_ATTEMPTS", "error" to "$lastError")
                )
                // The disconnect after a failed attempt is best effort; any exception from it is
                // swallowed so the loop can go on.
                try {
                    BleManager.disconnect()
                } catch (ignored: Exception) {
                }
            }
        }
        MasterLogger.log(
            MasterLogger.Level.ERROR,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "pwbe_update_unverified",
            mapOf("expected" to expectedVersion, "last_error" to (lastError ?: "unknown"))
        )
        // Once every attempt has failed without a mismatch, the transfer is treated as
        // unconfirmed. The result is DEVICE_ERROR rather than FAILURE, which is kept for a
        // detected rollback.
        return Command.Result.DEVICE_ERROR
    }

    /**
     * True when full starts with prefix and the next character of full is neither a digit nor a
     * dot. Full "2.1.0-rc1" with prefix "2.1.0" gives '-' and so true. "1.2.10" with "1.2.1" gives
     * '0', and "1.2.1" with "1.2" gives '.', so both are false.
     */
    private fun isVersionPrefix(full: String, prefix: String): Boolean {
        if (!full.startsWith(prefix)) return false
        if (full.length == prefix.length) return true
        val next = full[prefix.length]
        return !next.isDigit() && next != '.'
    }

    /**
     * Only sets the flag. A running delay or DFU upload is not interrupted; the run stops at its
     * next checkpoint.
     */
    override fun cancel() {
        cancelled = true
    }

    override fun isCancelled(): Boolean = cancelled
}
