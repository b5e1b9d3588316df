package com.tallevo.android.data

import org.json.JSONObject

/**
 * EEPROM data read from the box.
 *
 * Wire keys: `rom`, `type`, `date`, `ver`, `label` and `vcc` (voltage for `PW-BX`,
 * wattage for `PW-SE`).
 */
data class EepromData(
    val rom: String? = null,        // main firmware version
    val type: String? = null,       // "PW-BX" | "PW-DK" | "PW-SE"
    val date: String? = null,       // manufacturing date
    val version: String? = null,    // product version (`ver` key)
    val label: String? = null,      // product label
    val voltage: String? = null,    // input voltage (`vcc` key for PW-BX)
    val wattage: String? = null,    // wattage (`vcc` key for PW-SE)
    val empty: Boolean = false,     // true if EEPROM is blank/unprogrammed
    val error: String? = null       // error code if read failed
) {
    val hasError: Boolean get() = error != null
    val userErrorMessage: String
        get() = when (error) {
            "not_initialized" -> "EEPROM module not initialized"
            "eeprom_read_failed" -> "EEPROM read failed"
            "no_device" -> "No device connected - connect a device to the box"
            else -> "EEPROM error: ${error ?: "unknown"}"
        }

    /** JSON command to program the EEPROM; only the fields that are set are sent. */
    fun toWriteJson(): String {
        // If both voltage and wattage are set, voltage is sent as vcc.
        val parts = mutableListOf("\"cmd\":\"write_eeprom\"")
        type?.let { parts.add("\"type\":\"$it\"") }
        date?.let { parts.add("\"date\":\"$it\"") }
        version?.let { parts.add("\"ver\":\"$it\"") }
        label?.let { parts.add("\"label\":\"$it\"") }
        (voltage ?: wattage)?.let { parts.add("\"vcc\":\"$it\"") }
        // type PW-BX with voltage 24V gives {"cmd":"write_eeprom","type":"PW-BX","vcc":"24V"}.
        return "{${parts.joinToString(",")}}"
    }

    /** JSON command that writes every EEPROM field as an explicit empty string. */
    fun toEraseJson(): String {
        // Unlike toWriteJson, which drops null fields, this sends every key with an empty value so
        // each field is written.
        return "{\"cmd\":\"write_eeprom\",\"type\":\"\",\"date\":\"\",\"ver\":\"\",\"label\":\"\",\"vcc\":\"\"}"
    }

    /**
     * The first field of this record that disagrees with [readBack], as a caption fragment like
     * `vcc reads 110V, expected 24V` (an empty field reads as `empty`), or `null` when they all
     * match.
     *
     * The `vcc` value is compared as whichever of [voltage] / [wattage] each record has.
     */
    fun mismatchIn(readBack: EepromData): String? {
        // List order decides which mismatch is reported first. rom is not compared, and vcc
        // matches when voltage on one side equals wattage on the other.
        val differing = listOf(
            "type" to (type to readBack.type),
            "date" to (date to readBack.date),
            "version" to (version to readBack.version),
            "label" to (label to readBack.label),
            "vcc" to ((voltage ?: wattage) to (readBack.voltage ?: readBack.wattage)),
        ).firstOrNull { (_, pair) -> pair.first != pair.second } ?: return null
        val (name, pair) = differing
        return "$name reads ${pair.second ?: "empty"}, expected ${pair.first ?: "empty"}"
    }

    companion object {
        /** Product type codes */
        const val TYPE_DOCK = "PW-DK"
        const val TYPE_SOLAR = "PW-SE"
        const val TYPE_POWER = "PW-BX"

        val TYPE_DISPLAY_NAMES = mapOf(
            TYPE_DOCK to "DOCK ($TYPE_DOCK)",
            TYPE_SOLAR to "SOL ($TYPE_SOLAR)",
            TYPE_POWER to "PWR ($TYPE_POWER)"
        )

        /** All known product type codes. */
        val ALL_TYPES = listOf(TYPE_DOCK, TYPE_SOLAR, TYPE_POWER)

        /** Known versions per product type. */
        val VERSIONS_PER_TYPE = mapOf(
            TYPE_DOCK to listOf("v5.0.0"),
            TYPE_SOLAR to listOf("v5.0.1"),
            TYPE_POWER to listOf("v5.0.0")
        )

        /** Voltage options for power box. */
        val VOLTAGES = listOf("230V", "24V")

        /** Wattage options for solar. */
        val SOLAR_WATTAGES = listOf("40W")

        /** Label prefix (operator-facing form is digits only). */
        const val LABEL_PREFIX = "PW-"

        /** Fixed length of the product-label number digits. */
        const val LABEL_DIGITS = 6

        /**
         * Validate + normalize an operator label entry of 1 to [LABEL_DIGITS] digits, zero-padded
         * on the left (`15` -> `000015`), or null if invalid.
         */
        fun labelFromInput(input: String): String? {
            val digits = input.trim()
            // " 15 " trims to "15" and pads to "000015"; "", "1234567" and "12a" give null.
            if (!digits.matches(Regex("^\\d{1,$LABEL_DIGITS}$"))) return null
            return digits.padStart(LABEL_DIGITS, '0')
        }

        fun fromJson(json: JSONObject): EepromData {
            // A reply without an "ok" key counts as success; a failure without "error" gets
            // "unknown".
            if (!json.optBoolean("ok", true)) {
                return EepromData(
                    error = json.optString("error", "unknown"),
                )
            }
            // An empty EEPROM returns all fields null, whatever other keys the reply carries.
            if (json.optBoolean("empty", false)) {
                return EepromData(empty = true)
            }
            // Blank values become null, so a field written as an empty string reads back as null
            // and mismatchIn reports it as "empty". vcc is kept only for PW-BX (as voltage) or
            // PW-SE (as wattage); for any other type it is dropped. rom is not blank-filtered.
            val vcc = json.optString("vcc", null)?.takeIf { it.isNotBlank() }
            val type = json.optString("type", null)?.takeIf { it.isNotBlank() }
            // `vcc` holds the voltage for a power box and the wattage for a solar unit.
            return EepromData(
                rom = json.optString("rom", null),
                type = type,
                date = json.optString("date", null)?.takeIf { it.isNotBlank() },
                version = json.optString("ver", null)?.takeIf { it.isNotBlank() },
                label = json.optString("label", null)?.takeIf { it.isNotBlank() },
                voltage = if (type == TYPE_POWER) vcc else null,
                wattage = if (type == TYPE_SOLAR) vcc else null,
            )
        }
    }

    /** Digits of [label] (e.g. "000057"), the operator-facing number. */
    fun labelNumber(): String = label?.filter { it.isDigit() } ?: ""
}
