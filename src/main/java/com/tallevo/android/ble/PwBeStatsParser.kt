/*
 * Converts the PW-BE stats JSON text into a PwBeStats value and back again. parse reads the
 * top-level fields with defaults, then hands the current, environment and peripheral blocks to
 * three helpers, each of which accepts alternate key names. A successful parse is logged with
 * counts. Any exception is logged with the input length and turns into null. toJsonObject writes
 * only the first key name of each pair or group, so a blob that used alternate keys comes back out
 * under those names.
 */
package com.tallevo.android.ble

import com.tallevo.android.data.PwBeCurrents
import com.tallevo.android.data.PwBeEnvironmentStats
import com.tallevo.android.data.PwBePeripheral
import com.tallevo.android.data.PwBeStats
import com.tallevo.android.util.MasterLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the `stats` JSON blob transferred over BLE from the PW-BE peripheral.
 * Expected format: { "v":"2.0", "id":"...", "volt":{...}, "curr":{...}, "env":{...}, "ext":[...] }
 * All fields are optional — unknown keys are silently ignored.
 */
object PwBeStatsParser {

    private const val TAG = "PwBeStatsParser"

    fun parse(json: String): PwBeStats? {
        return try {
            val root = JSONObject(json)

            val version = root.optString("v", "2.0")
            val deviceId = root.optString("id", "T-0000")
            val firmwareVersion = root.optString("fw", "unknown")
            // isNull is true for a missing key as well as a JSON null, so "hw" and "sn" end up
            // null when absent, null or blank, never as an empty string.
            val hardwareVersion = if (!root.isNull("hw")) root.optString("hw").takeIf { it.isNotBlank() } else null
            val serialNumber = if (!root.isNull("sn")) root.optString("sn").takeIf { it.isNotBlank() } else null
            val timestamp = root.optLong("ts", 0L)
            val sampleCount = root.optInt("n", 0)
            val periodSeconds = root.optInt("period_s", 0)

            // Voltage block — key "volt", "voltage" or "bat"
            val voltBlock = root.optJSONObject("volt") ?: root.optJSONObject("voltage") ?: root.optJSONObject("bat")
            // v_bat wins, then v_avg, then 0; for example {"bat":{"v_avg":3.7}} with no "volt" or
            // "voltage" object yields 3.7f.
            val batteryVoltage = if (voltBlock != null) {
                voltBlock.optDouble("v_bat", voltBlock.optDouble("v_avg", 0.0)).toFloat()
            } else 0f

            val currents = parseCurrents(root)
            val environment = parseEnv(root)
            val peripherals = parsePeripherals(root)

            val stats = PwBeStats(
                version = version,
                deviceId = deviceId,
                firmwareVersion = firmwareVersion,
                hardwareVersion = hardwareVersion,
                serialNumber = serialNumber,
                timestamp = timestamp,
                sampleCount = sampleCount,
                periodSeconds = periodSeconds,
                batteryVoltage = batteryVoltage,
                currents = currents,
                environment = environment,
                peripherals = peripherals
            )

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "pwbe_stats_parsed",
                mapOf(
                    "id" to deviceId,
                    "n_samples" to sampleCount.toString(),
                    "peripherals" to peripherals.size.toString(),
                    "env" to (environment != null).toString()
                )
            )
            // The success log records only the id and counts, not the values.
            stats
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "pwbe_stats_parse_error",
                mapOf("error" to (e.message ?: "unknown"), "json_len" to json.length.toString())
            )
            // Callers must handle null. Malformed text fails here, because the JSONObject
            // constructor throws, and so does any other exception raised while building the
            // result.
            null
        }
    }

    private fun parseCurrents(root: JSONObject): PwBeCurrents? {
        // The keys are tried in the order curr, current, i. The first one holding an object is
        // used, and none means no currents at all rather than zeros.
        val block = root.optJSONObject("curr") ?: root.optJSONObject("current") ?: root.optJSONObject("i")
            ?: return null
        // Each field prefers the long key, such as i_bat, over the short one, such as bat, and
        // defaults to 0.
        return PwBeCurrents(
            bat = block.optDouble("i_bat", block.optDouble("bat", 0.0)).toFloat(),
            ext = block.optDouble("i_ext", block.optDouble("ext", 0.0)).toFloat(),
            core = block.optDouble("i_core", block.optDouble("core", 0.0)).toFloat()
        )
    }

    private fun parseEnv(root: JSONObject): PwBeEnvironmentStats? {
        val block = root.optJSONObject("env") ?: return null
        val env = PwBeEnvironmentStats(
            tempAvg = block.optDouble("t_avg", 0.0).toFloat(),
            pressureAvg = block.optDouble("p_avg", 0.0).toFloat(),
            humidityAvg = block.optDouble("h_avg", 0.0).toFloat()
        )
        // An env block whose three averages all come out as 0 is reported as absent. This also
        // turns the "env" flag in the parse log to false.
        return if (env.tempAvg != 0f || env.pressureAvg != 0f || env.humidityAvg != 0f) env else null
    }

    private fun parsePeripherals(root: JSONObject): List<PwBePeripheral> {
        val array: JSONArray = root.optJSONArray("ext") ?: root.optJSONArray("per") ?: return emptyList()
        // Entries that are not objects are skipped. The sort is stable, so connected peripherals
        // come first and keep their original order. For example, [A off, B on, C off] becomes [B,
        // A, C].
        return (0 until array.length()).mapNotNull { i ->
            array.optJSONObject(i)?.let { obj ->
                PwBePeripheral(
                    id = obj.optString("id", ""),
                    connected = obj.optBoolean("conn", false),
                    lastSeen = obj.optLong("last_seen", 0L)
                )
            }
        }.sortedByDescending { it.connected }
    }

    /** Serialise PwBeStats back to JSON (mirrors the protocol schema) */
    fun toJsonObject(stats: PwBeStats): JSONObject {
        // The volt block is always written, even at 0. Currents and environment are omitted when
        // null, ext when the list is empty, and hw and sn when null.
        val root = JSONObject()
        root.put("v", stats.version)
        root.put("id", stats.deviceId)
        root.put("fw", stats.firmwareVersion)
        stats.hardwareVersion?.let { root.put("hw", it) }
        stats.serialNumber?.let { root.put("sn", it) }
        root.put("ts", stats.timestamp)
        root.put("n", stats.sampleCount)
        root.put("period_s", stats.periodSeconds)

        val volt = JSONObject()
        // Widening a Float shows its binary value, so 3.7f is written as 3.700000047683716. The
        // same applies to every Float field below.
        volt.put("v_bat", stats.batteryVoltage.toDouble())
        root.put("volt", volt)

        stats.currents?.let { curr ->
            val currObj = JSONObject()
            currObj.put("i_bat", curr.bat.toDouble())
            currObj.put("i_ext", curr.ext.toDouble())
            currObj.put("i_core", curr.core.toDouble())
            root.put("curr", currObj)
        }

        stats.environment?.let { env ->
            val envObj = JSONObject()
            envObj.put("t_avg", env.tempAvg.toDouble())
            envObj.put("p_avg", env.pressureAvg.toDouble())
            envObj.put("h_avg", env.humidityAvg.toDouble())
            root.put("env", envObj)
        }

        if (stats.peripherals.isNotEmpty()) {
            val extArray = JSONArray()
            stats.peripherals.forEach { peripheral ->
                val obj = JSONObject()
                obj.put("id", peripheral.id)
                obj.put("conn", peripheral.connected)
                obj.put("last_seen", peripheral.lastSeen)
                extArray.put(obj)
            }
            root.put("ext", extArray)
        }

        return root
    }
}
