package com.tallevo.android.nfc

/**
 * Pure parser / formatter (no Android dependency) for the two NFC tag types of
 * the test system:
 *
 * - **Box tag**: `T_NUMBER|IMEI|HOUSING_VERSION|CREATION_DATE` (no `BOX`
 *   marker field; missing trailing fields become empty strings).
 * - **Battery tag**: `BATT|BATTERY_ID|NOMINAL_CAPACITY_MAH|NOMINAL_VOLTAGE_V|
 *   CHEMISTRY|RECEPTION_DATE` — field 0 is the `BATT` marker, used to
 *   discriminate from box payloads. Only BATTERY_ID is mandatory.
 */
object NfcTagParser {

    // ---- Box tag regexes -----------------------------------------------------
    val T_NUMBER_REGEX = Regex("""^T-\d{4}$""")
    val IMEI_REGEX = Regex("""^\d{15}$""")
    val HOUSING_VERSION_REGEX = Regex("""^\d+\.\d+\.\d+$""")
    /**
     * This checks the shape only. A month of 13 or a day of 45 still matches.
     */
    val DATE_REGEX = Regex("""^\d{4}-\d{2}-\d{2}$""")

    // ---- Battery tag ---------------------------------------------------------
    const val BATTERY_MARKER = "BATT"
    const val BATTERY_ID_PREFIX = "R-"
    const val BATTERY_NUMBER_DIGITS = 8
    /**
     * The ID may not contain '|', so it can never split into extra fields. The canonical form
     * "R-00000042" is 10 characters and fits the 32-character limit.
     */
    val BATTERY_ID_REGEX = Regex("""^[A-Za-z0-9._-]{1,32}$""")

    /**
     * Decodes an NDEF TEXT (RTD_TEXT) record payload.
     *
     * The payload is a status byte — bit 7: encoding (0=UTF-8, 1=UTF-16),
     * bit 6: reserved, bits 0-5: length of the ISO-639-1 language code — followed
     * by the code (ASCII) and the text.
     *
     * Tolerant fallback: when the status byte is not a valid header, the whole
     * payload is decoded as UTF-8, stripped of leading NUL, `\x02`, `e` and `n`
     * characters. Never throws.
     */
    fun decodeTextRecord(payload: ByteArray): String {
        if (payload.isEmpty()) return ""
        // A byte of 0x80 or above sign-extends to a negative Int, but the masks below read only
        // the low 8 bits, so the flags and length come out the same.
        val status = payload[0].toInt()
        // The 6-bit field can claim up to 63 code bytes. The bounds check in validType4 keeps that
        // from overrunning short payloads.
        val langCodeLenRaw = status and 0x3F
        val utfEncoded = (status and 0x80) != 0
        val reservedSet = (status and 0x40) != 0
        // Always at least 0 when used, because validType4 requires the code length below
        // payload.size. For example, the payload 0x02 'e' 'n' 'H' 'i' gives 5 - 1 - 2 = 2 text
        // bytes.
        val potentialText = payload.size - 1 - langCodeLenRaw

        // A valid header: reserved bit clear, a language code of at least 2 bytes
        // within bounds, made only of letters and '-'. Requiring the bytes to
        // look like a language code rejects raw UTF-8 multi-byte lead bytes that
        // merely have bit 7 set, which would otherwise be misread as a UTF-16
        // header and garble the text.
        val validType4 = !reservedSet &&
            langCodeLenRaw in 2..<payload.size &&
            String(payload, 1, langCodeLenRaw, Charsets.US_ASCII)
                .all { it.isLetter() || it == '-' }
        if (validType4) {
            // Java's UTF-16 charset honours a leading byte-order mark and reads big-endian when
            // there is none.
            val charset = if (utfEncoded) Charsets.UTF_16 else Charsets.UTF_8
            return String(payload, 1 + langCodeLenRaw, potentialText, charset)
        }

        // Fallback: decode everything, then strip a raw "\x02en"-style prefix.
        return String(payload, Charsets.UTF_8)
            .trimStart('\u0000', '\u0002', 'e', 'n')
    }

    /**
     * Parses any NDEF text payload: a battery tag when it starts with the `BATT`
     * marker, otherwise a box tag. Returns null if the payload matches neither.
     */
    fun parse(payload: String): NfcManager.TagReadResult? {
        // Surrounding whitespace is trimmed first so that it cannot hide the BATT marker from the
        // prefix check.
        val text = payload.trim()
        if (text.isEmpty()) return null
        // The marker is matched together with its separator. A bare "BATT" therefore goes to
        // parseBox, fails the T-number regex and yields null.
        return if (text.startsWith("$BATTERY_MARKER|")) {
            parseBattery(text)?.let { NfcManager.TagReadResult.Battery(it) }
        } else {
            parseBox(text)?.let { NfcManager.TagReadResult.Box(it) }
        }
    }

    /**
     * Parses a box payload `T_NUMBER|IMEI|HOUSING_VERSION|CREATION_DATE`.
     *
     * There is no `BOX` marker. Missing IMEI, version or date fields become
     * empty strings.
     */
    fun parseBox(payload: String): NfcManager.NfcTagData? {
        val parts = payload.split("|")
        val tNumber = parts.getOrNull(0)?.trim() ?: return null
        val imei = parts.getOrNull(1)?.trim().orEmpty()
        val housingVersion = parts.getOrNull(2)?.trim().orEmpty()
        val creationDate = parts.getOrNull(3)?.trim().orEmpty()
        // A payload of just "T-0001" is a valid box, with the IMEI, version and date all empty.
        if (!T_NUMBER_REGEX.matches(tNumber)) return null
        // An empty IMEI is accepted; a non-empty one must be 15 digits.
        if (imei.isNotEmpty() && !IMEI_REGEX.matches(imei)) return null
        return NfcManager.NfcTagData(
            tNumber = tNumber,
            imei = imei,
            housingVersion = housingVersion,
            creationDate = creationDate,
        )
    }

    /**
     * Parses a battery payload
     * `BATT|BATTERY_ID|CAPACITY_MAH|VOLTAGE_V|CHEMISTRY|DATE`. Trailing fields
     * may be omitted. Returns null when the `BATT` marker is missing (caller
     * should fall back to [parseBox] for untagged payloads) or when the
     * battery ID is malformed.
     */
    fun parseBattery(payload: String): NfcManager.BatteryTagData? {
        val parts = payload.split("|")
        // This repeats the marker check so that direct callers, not only parse, get null for box
        // payloads.
        if (parts.getOrNull(0)?.trim() != BATTERY_MARKER) return null
        val id = parts.getOrNull(1)?.trim() ?: return null
        if (!id.matches(BATTERY_ID_REGEX)) return null
        return NfcManager.BatteryTagData(
            id = id,
            nominalCapacityMah = parts.getOrNull(2)?.trim()?.toIntOrNull()?.takeIf { it > 0 },
            nominalVoltage = parts.getOrNull(3)?.trim()?.toDoubleOrNull()?.takeIf { it > 0 },
            chemistry = parts.getOrNull(4)?.trim().orEmpty(),
            receptionDate = parts.getOrNull(5)?.trim().orEmpty(),
        )
    }

    /** Normalizes user input to `T-XXXX` (accepts "T-0001", "t-1", "1", " 0001 "). */
    fun normalizeTNumber(input: String): String? {
        // "T-" is removed before "t-", so "t-1" becomes "1" and then "T-0001". More than 4 digits,
        // such as "12345", is rejected and not truncated.
        val digits = input.trim().removePrefix("T-").removePrefix("t-").trim()
        if (!digits.matches(Regex("""^\d{1,4}$"""))) return null
        return "T-${digits.padStart(4, '0')}"
    }

    /**
     * Normalizes a battery number to the canonical `R-XXXXXXXX`.
     *
     * Accepts 1 to 8 bare digits (`00000042`, `42`), left-padded with zeros.
     */
    fun batteryIdFromNumber(digits: String): String? {
        val trimmed = digits.trim()
        if (!trimmed.matches(Regex("""^\d{1,8}$"""))) return null
        // "42" becomes "R-00000042". Nine or more digits return null.
        return "$BATTERY_ID_PREFIX${trimmed.padStart(BATTERY_NUMBER_DIGITS, '0')}"
    }

    /**
     * Validates every box field. [strictHousing] controls whether a non-empty
     * housing version must match `x.y.z`.
     */
    fun validateBox(
        tNumber: String,
        imei: String,
        housingVersion: String,
        creationDate: String = "",
        strictHousing: Boolean = true,
    ): Result<NfcManager.NfcTagData> {
        val t = tNumber.trim()
        val i = imei.trim()
        val h = housingVersion.trim()
        val d = creationDate.trim()
        return when {
            !T_NUMBER_REGEX.matches(t) ->
                Result.failure(IllegalArgumentException("Invalid T number (expected T-XXXX, 4 digits)."))
            // Unlike parseBox, validation requires the IMEI to be present. An empty IMEI fails
            // here.
            !IMEI_REGEX.matches(i) ->
                Result.failure(IllegalArgumentException("Invalid IMEI (15 digits required)."))
            strictHousing && h.isNotEmpty() && !HOUSING_VERSION_REGEX.matches(h) ->
                Result.failure(IllegalArgumentException("Invalid housing version (expected x.y.z, e.g. 1.0.0)."))
            d.isNotEmpty() && !DATE_REGEX.matches(d) ->
                Result.failure(IllegalArgumentException("Invalid creation date (expected yyyy-MM-dd)."))
            else -> Result.success(
                NfcManager.NfcTagData(tNumber = t, imei = i, housingVersion = h, creationDate = d)
            )
        }
    }

    /** Validates every battery field. Only [id] is mandatory. */
    fun validateBattery(
        id: String,
        nominalCapacityMah: Int?,
        nominalVoltage: Double?,
        chemistry: String,
        receptionDate: String,
    ): Result<NfcManager.BatteryTagData> {
        val i = id.trim()
        val c = chemistry.trim()
        val d = receptionDate.trim()
        return when {
            !i.matches(BATTERY_ID_REGEX) ->
                Result.failure(IllegalArgumentException("Invalid battery ID (e.g. R-00000042)."))
            nominalCapacityMah != null && nominalCapacityMah <= 0 ->
                Result.failure(IllegalArgumentException("Invalid nominal capacity (positive integer, mAh)."))
            nominalVoltage != null && nominalVoltage <= 0 ->
                Result.failure(IllegalArgumentException("Invalid nominal voltage (positive number, V)."))
            // '|' is the field separator, so a chemistry containing it would shift the fields that
            // follow when the tag is read back.
            c.contains('|') ->
                Result.failure(IllegalArgumentException("Invalid chemistry (no '|')."))
            d.isNotEmpty() && !DATE_REGEX.matches(d) ->
                Result.failure(IllegalArgumentException("Invalid reception date (expected yyyy-MM-dd)."))
            else -> Result.success(
                NfcManager.BatteryTagData(
                    id = i,
                    nominalCapacityMah = nominalCapacityMah,
                    nominalVoltage = nominalVoltage,
                    chemistry = c,
                    receptionDate = d,
                )
            )
        }
    }

    /** Builds a human-readable, multi-line description of [result]. */
    fun describe(result: NfcManager.TagReadResult): String = when (result) {
        is NfcManager.TagReadResult.Box -> buildString {
            append("BOX TAG")
            append("\nT_NUMBER: ").append(result.data.tNumber)
            // Empty optional fields are left out, so a box with only a T number prints two lines.
            if (result.data.imei.isNotEmpty()) append("\nIMEI: ").append(result.data.imei)
            if (result.data.housingVersion.isNotEmpty()) {
                append("\nHousing version: ").append(result.data.housingVersion)
            }
            if (result.data.creationDate.isNotEmpty()) {
                append("\nCreation date: ").append(result.data.creationDate)
            }
        }
        is NfcManager.TagReadResult.Battery -> buildString {
            append("BATTERY TAG")
            append("\nBattery ID: ").append(result.data.id)
            // Null capacity or voltage lines are omitted, the same way as empty strings.
            result.data.nominalCapacityMah?.let { append("\nNominal capacity: ").append(it).append(" mAh") }
            result.data.nominalVoltage?.let { append("\nNominal voltage: ").append(it).append(" V") }
            if (result.data.chemistry.isNotEmpty()) append("\nChemistry: ").append(result.data.chemistry)
            if (result.data.receptionDate.isNotEmpty()) {
                append("\nReception date: ").append(result.data.receptionDate)
            }
        }
    }

    /** Reference of a parsed tag: the T number or the battery id. */
    fun ref(result: NfcManager.TagReadResult): String = when (result) {
        is NfcManager.TagReadResult.Box -> result.data.tNumber
        is NfcManager.TagReadResult.Battery -> result.data.id
    }
}
