package com.tallevo.android.nfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import com.tallevo.android.util.MasterLogger

/**
 * Badge READ and WRITE for the receiver's NFC intake.
 *
 * READ — a tag carries the badge as an NDEF external record; a phone answers
 * the companion app's ISO-DEP applet. Both are opened through [BadgeCredential].
 *
 * WRITE — dispatches on what is in the field:
 *
 *  - a tag → write the sealed payload as an NDEF external record.
 *  - a phone → seal the credential under the UID the companion app reports
 *    and hand it the sealed blob over ISO-DEP.
 *
 * ISO-DEP exchange:
 *   SELECT                         → SW 9000 when the companion app is present
 *   GET_UID                        → uid ‖ SW 9000
 *   PUT_BLOB: data = BE64(expiry) ‖ idLen(1) ‖ badge id ‖ sealed blob
 *   GET_BLOB                       → uidLen(1) ‖ uid ‖ sealed blob ‖ SW 9000
 */
object BadgeManager {
    private const val TAG = "BadgeManager"

    private const val EXTERNAL_DOMAIN = "com.tallevo.android"
    private const val EXTERNAL_TYPE = "badge"
    private val EXTERNAL_TYPE_BYTES = "$EXTERNAL_DOMAIN:$EXTERNAL_TYPE".toByteArray(Charsets.US_ASCII)

    /** Default badge lifetime when the writer does not choose one (~6 months). */
    const val DEFAULT_VALIDITY_DAYS = 180

    private const val ISODEP_TIMEOUT_MS = 2000
    private const val SW_OK = 0x9000
    private const val SW_NOT_ENROLLED = 0x6A82
    private const val SW_NOT_ARMED = 0x6985      // phone says: enrollment not armed

    private val AID = byteArrayOf()
    private val SELECT_APDU = byteArrayOf() + AID
    private const val INS_PUT_BLOB = 0x30
    private val GET_UID_APDU = byteArrayOf()
    private val GET_BLOB_APDU = byteArrayOf()

    /**
     * Reads a badge from a phone companion app when the tag speaks ISO-DEP without NDEF,
     * otherwise from the tag's NDEF message.
     */
    fun read(tag: Tag): BadgeCredential.ReadResult {
        val isoDep = IsoDep.get(tag)
        if (isoDep != null && Ndef.get(tag) == null) return readPhone(isoDep)
        return readTag(tag)
    }

    private fun readTag(tag: Tag): BadgeCredential.ReadResult {
        val ndef = Ndef.get(tag) ?: return BadgeCredential.ReadResult.Rejected("not_ndef")
        val message = try {
            ndef.connect()
            try { ndef.ndefMessage } finally { try { ndef.close() } catch (_: Exception) { } }
        } catch (e: Exception) {
            return BadgeCredential.ReadResult.Rejected("read_error:${e.javaClass.simpleName}")
        } ?: return BadgeCredential.ReadResult.Rejected("empty_tag")

        val record = message.records.firstOrNull { rec ->
            rec.tnf == NdefRecord.TNF_EXTERNAL_TYPE &&
                rec.type.contentEquals(EXTERNAL_TYPE_BYTES)
        } ?: return BadgeCredential.ReadResult.Rejected("not_a_badge")

        return BadgeCredential.open(record.payload, tag.id)
    }

    private fun readPhone(isoDep: IsoDep): BadgeCredential.ReadResult {
        return try {
            isoDep.timeout = ISODEP_TIMEOUT_MS
            isoDep.connect()
            try {
                val select = isoDep.transceive(SELECT_APDU)
                if (statusWord(select) != SW_OK)
                    return BadgeCredential.ReadResult.Rejected("phone_not_companion")
                val blob = isoDep.transceive(GET_BLOB_APDU)
                val sw = statusWord(blob)
                when {
                    sw == SW_NOT_ENROLLED ->
                        BadgeCredential.ReadResult.Rejected("phone_not_enrolled")
                    sw != SW_OK ->
                        BadgeCredential.ReadResult.Rejected("phone_sw_%04x".format(statusWord(blob)))
                    else -> {
                        // The carried UID is the binding; it is opened exactly as a tag's UID is.
                        val body = blob.copyOfRange(0, blob.size - 2)
                        if (body.size < 2) return BadgeCredential.ReadResult.Rejected("phone_short_response")
                        val nameLen = body[0].toInt() and 0xFF
                        if (body.size < 1 + nameLen + 1)
                            return BadgeCredential.ReadResult.Rejected("phone_short_response")
                        val carriedUid = body.copyOfRange(1, 1 + nameLen)
                        BadgeCredential.open(body.copyOfRange(1 + nameLen, body.size), carriedUid)
                    }
                }
            } finally {
                try { isoDep.close() } catch (_: Exception) { }
            }
        } catch (e: Exception) {
            BadgeCredential.ReadResult.Rejected("phone_io:${e.javaClass.simpleName}")
        }
    }

    /**
     * Writes a badge to the tapped [tag], or enrolls a phone companion app when
     * the tag speaks ISO-DEP without NDEF. Returns the assigned badge id on success.
     */
    fun write(
        tag: Tag,
        username: String,
        password: String,
        validityDays: Int = DEFAULT_VALIDITY_DAYS,
        nowMillis: Long = System.currentTimeMillis(),
    ): Result<String> {
        val expiresAt = if (validityDays <= 0) 0L
                        else (nowMillis / 1000L) + validityDays.toLong() * 86400L

        // Phone target: seal under the UID the companion app reports and send it the blob.
        val isoDep = IsoDep.get(tag)
        if (isoDep != null && Ndef.get(tag) == null) return enrollPhone(isoDep, username, password, expiresAt)

        val uidKey = deriveBadgeId(username, tag.id)
        val blob = try {
            BadgeCredential.seal(
                BadgeCredential.Payload(username, password, uidKey, expiresAt),
                tag.id,
            )
        } catch (e: Exception) {
            return Result.failure(e)
        }
        val message = NdefMessage(
            arrayOf(NdefRecord.createExternal(EXTERNAL_DOMAIN, EXTERNAL_TYPE, blob))
        )

        return try {
            writeMessage(tag, message)
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SECURITY, "badge_flash", "badge_written", mapOf(
                "badge_id" to uidKey,
                "uid" to uidHex(tag),
                "expires_at" to expiresAt.toString(),
                "tag" to TAG,
            ))
            Result.success(uidKey)
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SECURITY, "badge_flash", "badge_write_failed", mapOf(
                "badge_id" to uidKey,
                "uid" to uidHex(tag),
                "exception" to e.javaClass.simpleName,
                "message" to (e.message ?: "null"),
                "tag" to TAG,
            ))
            Result.failure(e)
        }
    }

    /**
     * Writes through [Ndef] when the tag exposes it, otherwise formats the tag
     * with the message through [NdefFormatable].
     */
    private fun writeMessage(tag: Tag, message: NdefMessage) {
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            // retry once with a gap: a fresh tag's first connect can fail while
            // the stack settles.
            try {
                ndef.connect()
            } catch (e: Exception) {
                Thread.sleep(80L)
                ndef.connect()
            }
            try {
                if (!ndef.isWritable) throw IllegalStateException("Tag is read-only")
                if (ndef.maxSize < message.byteArrayLength) throw IllegalStateException(
                    "Tag too small: ${ndef.maxSize} bytes available, ${message.byteArrayLength} needed"
                )
                ndef.writeNdefMessage(message)
            } finally {
                try { ndef.close() } catch (_: Exception) { }
            }
        } else {
            val formatable = NdefFormatable.get(tag)
                ?: throw IllegalStateException("Tag is neither NDEF nor NdefFormatable (techs: ${tag.techList.joinToString(",")})")
            formatable.connect()
            try {
                formatable.format(message)
            } finally {
                try { formatable.close() } catch (_: Exception) { }
            }
        }
    }

    /**
     * Enrolls a phone companion app. The credential is sealed under the UID the
     * phone reports, then sent as
     *   PUT_BLOB data = BE64(expiry) ‖ idLen ‖ badge id ‖ sealed blob
     */
    private fun enrollPhone(
        isoDep: IsoDep, username: String, password: String, expiresAt: Long,
    ): Result<String> {
        return try {
            isoDep.timeout = ISODEP_TIMEOUT_MS
            isoDep.connect()
            return try {
                val select = isoDep.transceive(SELECT_APDU)
                if (statusWord(select) != SW_OK)
                    return Result.failure(IllegalStateException(
                        "Phone has no DVB badge app (install the companion first)"
                    ))
                val uidResp = isoDep.transceive(GET_UID_APDU)
                if (statusWord(uidResp) != SW_OK || uidResp.size <= 2)
                    return Result.failure(IllegalStateException("Companion app returned no UID"))
                val uid = uidResp.copyOfRange(0, uidResp.size - 2)
                val badgeId = deriveBadgeId(username, uid)
                val sealed = BadgeCredential.seal(
                    BadgeCredential.Payload(username, password, badgeId, expiresAt), uid
                )
                val nameBytes = badgeId.toByteArray(Charsets.UTF_8)
                val data = ByteArray(8) { ((expiresAt ushr (8 * (7 - it))) and 0xFF).toByte() } +
                    byteArrayOf(nameBytes.size.toByte()) + nameBytes +
                    sealed
                val put = isoDep.transceive(byteArrayOf() + data)
                when (statusWord(put)) {
                    SW_OK -> {
                        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SECURITY, "badge_flash", "phone_badge_enrolled", mapOf(
                            "badge_id" to badgeId,
                            "uid" to uid.joinToString("") { "%02X".format(it) },
                            "expires_at" to expiresAt.toString(),
                            "tag" to TAG,
                        ))
                        Result.success(badgeId)
                    }
                    SW_NOT_ARMED -> Result.failure(IllegalStateException(
                        "Enrollment not armed on the phone \u2014 open the app and press Enroll first"
                    ))
                    else -> Result.failure(IllegalStateException(
                        "Companion refused: SW=%04x".format(statusWord(put))
                    ))
                }
            } finally {
                try { isoDep.close() } catch (_: Exception) { }
            }
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SECURITY, "badge_flash", "phone_enroll_failed", mapOf(
                "user" to username,
                "exception" to e.javaClass.simpleName,
                "message" to (e.message ?: "null"),
                "tag" to TAG,
            ))
            Result.failure(e)
        }
    }

    fun uidHex(tag: Tag): String = tag.id.joinToString("") { "%02X".format(it) }

    /**
     * Badge id: the upper-cased username, a dash, and a suffix built from the
     * last two UID bytes.
     */
    private fun deriveBadgeId(username: String, uid: ByteArray): String {
        val nfc4hex = uid.takeLast(2).joinToString("") { "%02X".format(it) }
        return "${username.uppercase()}-$nfc4hex"
    }

    private fun statusWord(resp: ByteArray): Int =
        if (resp.size < 2) -1
        else ((resp[resp.size - 2].toInt() and 0xFF) shl 8) or (resp[resp.size - 1].toInt() and 0xFF)
}
