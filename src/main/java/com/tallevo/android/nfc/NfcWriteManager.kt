package com.tallevo.android.nfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import com.tallevo.android.util.MasterLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes identity data to NFC tags and builds the NDEF messages for them.
 *
 * Strategy:
 *  1. If the tag supports NDEF  →  use Ndef.writeNdefMessage
 *  2. If that is unavailable or fails (other than a read-only tag), try NdefFormatable → format + write in one step
 *  3. If NdefFormatable is unavailable after a failed NDEF write → rethrow that NDEF error; otherwise, if it is unavailable or fails and the tag has MifareClassic → throw UnsupportedTagException with a friendly message
 *  4. Always try to lock read-only; a failure to lock is logged as a warning but does NOT abort the flash.
 */
object NfcWriteManager {

    // Module-private TAG (this is an object, not a class, so no companion needed).
    private const val TAG = "NfcWriteManager"

    /** Exception indicating the tag is already written and cannot be overwritten. */
    class TagAlreadyWrittenException(val existingPayload: String) : Exception("Tag already written: $existingPayload")

    /** Exception indicating the tag type is not supported on this phone. */
    class UnsupportedTagException(message: String) : Exception(message)

    // ── NDEF message builders ──

    /**
     * Builds the identity [NdefMessage] to write to a tag.
     *
     * Payload format: "tNumber|imei|housingVersion|YYYY-MM-DD"; the date defaults to today.
     * Single text record (en).
     */
    fun buildNdefMessage(
        tNumber: String,
        imei: String,
        housingVersion: String,
        date: String? = null
    ): NdefMessage {
        /**
         * Fields are joined without escaping, so a '|' inside one changes the field count. Only
         * null selects today, and an empty string gives an empty last field. Example: "T1|123|H2|"
         * followed by today's yyyy-MM-dd, with Locale.US keeping the digits ASCII.
         */
        val payload = "$tNumber|$imei|$housingVersion|${date ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}"
        val record = NdefRecord.createTextRecord("en", payload)
        return NdefMessage(arrayOf(record))
    }

    /**
     * Pure method: builds an [NdefMessage] for a battery tag.
     * Payload format: "BATT|id|capacity_mah|voltage|chemistry|YYYY-MM-DD"; a blank date defaults to today.
     * Single text record (en).
     */
    fun buildBatteryNdefMessage(
        batteryId: String,
        nominalCapacityMah: Int,
        nominalVoltage: Double,
        chemistry: String,
        receptionDate: String? = null
    ): NdefMessage {
        // Unlike buildNdefMessage, a blank date here also falls back to today.
        val date = if (receptionDate.isNullOrBlank()) {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        } else {
            receptionDate
        }
        // The voltage uses Double's toString, so 12.0 is written "12.0" and 3.7 is written "3.7".
        // For example, 2500 mAh at 3.7 gives "BATT|<id>|2500|3.7|<chemistry>|<date>".
        val payload = "BATT|$batteryId|$nominalCapacityMah|$nominalVoltage|$chemistry|$date"
        val record = NdefRecord.createTextRecord("en", payload)
        return NdefMessage(arrayOf(record))
    }

    /**
     * Writes a T/IMEI/housing identity tag. Returns [Result.success] on full success,
     * [Result.failure] with any exception otherwise. Never throws.
     */
    fun flashTag(
        tag: Tag,
        tNumber: String,
        imei: String,
        housingVersion: String
    ): Result<Unit> {
        val msg = buildNdefMessage(tNumber, imei, housingVersion)
        // refLabel and the extra map only feed the log entries, and the tag content comes from msg
        // alone.
        return flashMessage(tag, msg, tNumber, mapOf("housing" to housingVersion))
    }

    /**
     * Writes a battery tag.
     */
    fun flashBatteryTag(
        tag: Tag,
        batteryId: String,
        nominalCapacityMah: Int,
        nominalVoltage: Double,
        chemistry: String,
        receptionDate: String? = null
    ): Result<Unit> {
        val msg = buildBatteryNdefMessage(batteryId, nominalCapacityMah, nominalVoltage, chemistry, receptionDate)
        return flashMessage(tag, msg, batteryId, mapOf("chemistry" to chemistry))
    }

    /** Shared core: connect/format/write/lock a pre-built NDEF message. */
    private fun flashMessage(
        tag: Tag,
        message: NdefMessage,
        refLabel: String,
        extraLog: Map<String, String> = emptyMap()
    ): Result<Unit> = runCatching {
        // techList holds tech class names, which is why MIFARE Classic is matched by class name
        // below.
        val techList = tag.techList.toList()
        // The id is logged as lowercase hex, e.g. bytes 0x04, 0xA1 give "04a1".
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "flash_attempt_start",
            mapOf("techs" to techList.joinToString(","), "id" to tag.id.joinToString("") { "%02x".format(it) })
        )

        // ── Path 1: NDEF-capable tags ──
        var ndefError: Exception? = null
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            try {
                tryWriteNdef(ndef, message, refLabel, extraLog)
                // A successful NDEF write ends the flash here and skips the format path.
                return@runCatching
            } catch (e: TagAlreadyWrittenException) {
                // A read-only tag must not fall through to the format path. It leaves runCatching
                // as a failure.
                throw e
            } catch (e: Exception) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    "ndef_path_failed_trying_formatable",
                    mapOf("exception" to e.javaClass.simpleName, "message" to (e.message ?: "null"))
                )
                ndefError = e
            }
        }

        // ── Path 2: NdefFormatable — blank tag, not yet NDEF-formatted ────────────────
        val formatable = NdefFormatable.get(tag)
        // This is reached when Ndef is null or its write failed with anything but
        // TagAlreadyWrittenException.
        if (formatable == null) {
            ndefError?.let { throw it }
            // ── Neither available: give MIFARE Classic tags a clearer error ──
            if (techList.contains(MifareClassic::class.java.name)) {
                throw UnsupportedTagException(
                    "MIFARE Classic tags are not supported on this phone. Please use an NTAG213/215/216 or MIFARE Ultralight tag."
                )
            }
            throw Exception("Tag is neither NDEF nor NdefFormatable (techs: ${techList.joinToString(",")})")
        }
        try {
            tryFormatAndWrite(formatable, message, refLabel)
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "formatable_path_failed",
                mapOf("exception" to e.javaClass.simpleName, "message" to (e.message ?: "null"))
            )
            // For MIFARE Classic the original exception survives only in the log above. The caller
            // receives UnsupportedTagException instead.
            if (techList.contains(MifareClassic::class.java.name)) {
                throw UnsupportedTagException(
                    "MIFARE Classic tags are not supported on this phone. Please use an NTAG213/215/216 or MIFARE Ultralight tag."
                )
            }
            throw e
        }
    }

    private fun tryWriteNdef(ndef: Ndef, message: NdefMessage, refLabel: String, extraLog: Map<String, String>) {
        // Retry the connect once after a short pause.
        try {
            ndef.connect()
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "ndef_connect_retry",
                mapOf("exception" to e.javaClass.simpleName, "message" to (e.message ?: "null"))
            )
            // One retry after 80 ms. If the second connect also throws, the caller logs it and
            // falls back to NdefFormatable.
            Thread.sleep(80)
            ndef.connect()
        }
        try {
            // The read-only check sits inside the try so the finally still closes the connection.
            if (!ndef.isWritable) {
                throw TagAlreadyWrittenException("Tag is read-only")
            }

            // Log the existing payload before overwriting it
            val existing = ndef.ndefMessage
            if (existing != null && existing.records.isNotEmpty()) {
                val existingPayload = try {
                    // Strips the text-record status byte and the "en" language code so the log
                    // shows only the text. The result is used only for the log, and a decode
                    // failure only changes the log entry.
                    String(existing.records[0].payload, Charsets.UTF_8).trimStart('\u0000', '\u0002', 'e', 'n')
                } catch (_: Exception) {
                    "unreadable"
                }
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    "nfc_overwriting_existing_payload",
                    mapOf("existing" to existingPayload, "new" to refLabel)
                )
            }

            ndef.writeNdefMessage(message)
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "nfc_flash_success", mapOf("ref" to refLabel) + extraLog
            )

            // Lock (best-effort).
            try {
                // The lock is permanent once it succeeds. A failure here leaves the result a
                // success with an unlocked tag.
                ndef.makeReadOnly()
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    "nfc_tag_locked", mapOf("status" to "read_only"))
            } catch (e: Exception) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    "nfc_lock_failed", mapOf("exception" to e.javaClass.simpleName, "message" to (e.message ?: "null"))
                )
                // Non-fatal: tag is written, just not locked.
            }
        } finally {
            // Close errors are swallowed so they cannot turn a finished write into a failure or
            // replace the exception already in flight.
            try { ndef.close() } catch (_: Exception) {}
        }
    }

    private fun tryFormatAndWrite(formatable: NdefFormatable, message: NdefMessage, refLabel: String) {
        formatable.connect()
        try {
            // formatReadOnly formats + locks in one step.
            formatable.formatReadOnly(message)
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "nfc_formatable_flash_success", mapOf("ref" to refLabel, "mode" to "format_read_only"))
        } catch (e: Exception) {
            // formatReadOnly failed; fall back to format without locking.
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "format_read_only_failed_trying_plain_format",
                mapOf("exception" to e.javaClass.simpleName, "message" to (e.message ?: "null"))
            )
            // If this also throws, the exception reaches flashMessage, which logs it and then maps
            // or rethrows it.
            formatable.format(message)
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "nfc_formatable_flash_no_lock", mapOf("ref" to refLabel))
        } finally {
            try { formatable.close() } catch (_: Exception) {}
        }
    }
}
