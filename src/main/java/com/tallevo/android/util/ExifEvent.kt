/*
 * Builds a JSON event for a captured photo from ExifMetadata, then offers two ways to shrink it.
 * build normalizes the command source, reshapes the motion trigger or cron line into a data
 * section, writes blank identifiers as JSON null and stamps the capture time in the given zone.
 * slim copies a fixed set of fields from such an event into a new object, keeping only values of
 * the expected JSON type. fit mutates an event in place, removing heavy motion sections one at a
 * time until a size check supplied by the caller passes.
 */
package com.tallevo.android.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** Assembles the EXIF event JSON. */
object ExifEvent {
    /**
     * Pattern letter Z prints the offset as +HHMM with no colon, so noon UTC in zone UTC gives
     * "...T12:00:00+0000". Locale.ROOT keeps the output independent of the device locale.
     */
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)

    fun datetime(epochMs: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(epochMs).atZone(zone).format(format)

    fun build(
        metadata: ExifMetadata,
        tNumber: String?,
        pwbeSerial: String?,
        zone: ZoneId,
        deviceMake: String? = null,
        deviceModel: String? = null,
    ): JSONObject {
        // Matching is case-insensitive because uppercase() uses invariant rules, so "motion" gives
        // "Motion". A null or unrecognized source maps to "Unknown".
        val source = when (metadata.commandSource?.uppercase() ?: "UNKNOWN") {
            "LOCAL" -> "Local"
            "MOTION" -> "Motion"
            "MQTT" -> "Mqtt"
            "SMS" -> "Sms"
            "APP" -> "App"
            "CRON" -> "Cron"
            "DEBUG" -> "Debug"
            "SYSTEM" -> "System"
            else -> "Unknown"
        }
        val data = JSONObject()
        // A trigger that does not parse as a JSON object becomes null instead of throwing. For a
        // motion event this just yields a motion object with only the command key.
        val trigger = metadata.trigger?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (source == "Motion") {
            // Parsing the serialized trigger gives a separate object, so the renames and removals
            // below leave trigger itself untouched.
            val motion = JSONObject((trigger ?: JSONObject()).toString())
            val conversions = listOf(
                "sample_ts" to "sampleDatetime",
                "detected_ts" to "detectedDatetime",
            )
            for ((key, newKey) in conversions) {
                // optLong returns -1 when the key is absent or not numeric. The raw key is removed
                // either way, and only non-negative values come back in formatted form; sample_ts
                // 0 in UTC becomes "1970-01-01T00:00:00+0000".
                val ts = motion.optLong(key, -1)
                motion.remove(key)
                if (ts >= 0) motion.put(newKey, datetime(ts, zone))
            }
            if (motion.has("code")) {
                motion.put("motionCode", motion.get("code"))
                motion.remove("code")
            }
            // The motion object always carries command, as JSON null when commandDetails is null.
            motion.put("command", metadata.commandDetails ?: JSONObject.NULL)
            data.put("motion", motion)
        } else if (source == "Cron") {
            data.put("cron", JSONObject().put("cronLine", metadata.commandDetails ?: JSONObject.NULL))
        } else if (metadata.commandDetails != null) {
            data.put("command", metadata.commandDetails)
        }
        // For motion events recognition is not copied here, because it already sits inside the
        // copied motion object.
        if (source != "Motion" && trigger?.optJSONObject("recognition") != null) {
            data.put("recognition", JSONObject(trigger.getJSONObject("recognition").toString()))
        }
        val json = JSONObject()
            .put("source", source)
            .put("app_version", metadata.appVersion)
            .put(
                "id",
                JSONObject()
                    .put("T", tNumber?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    .put("PW-BE", pwbeSerial?.takeIf { it.isNotBlank() } ?: JSONObject.NULL),
            )
            .put("camera_type", metadata.cameraType)
            .put("imei", metadata.deviceId.takeIf { !it.isNullOrBlank() && it != "not_configured" } ?: JSONObject.NULL)
        // The device object appears only when make or model is non-blank, and the blank one is
        // written as JSON null.
        if (!deviceMake.isNullOrBlank() || !deviceModel.isNullOrBlank()) {
            json.put(
                "device",
                JSONObject()
                    .put("make", deviceMake?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    .put("model", deviceModel?.takeIf { it.isNotBlank() } ?: JSONObject.NULL),
            )
        }
        metadata.exposure?.let { json.put("photoExposure", it.toJson()) }
        json.put("datetime", datetime(metadata.captureTimestamp, zone))
            .put("timezone", zone.id)
            .put("data", data)
        return json
    }

    /**
     * Copies the value only when it is a String; an absent key or a value of another type is left
     * out entirely.
     */
    private fun slimText(obj: JSONObject, target: JSONObject, key: String) {
        (obj.opt(key) as? String)?.let { target.put(key, it) }
    }

    /**
     * An absent key stays absent, but a present key is always written, and any non-string value,
     * including JSON null, becomes JSON null.
     */
    private fun slimTextOrNull(obj: JSONObject, target: JSONObject, key: String) {
        if (!obj.has(key)) return
        val value = obj.opt(key)
        target.put(key, if (value is String) value else JSONObject.NULL)
    }

    // Copies a whole-number value as a long; non-integral or non-finite values are skipped.
    private fun slimWhole(obj: JSONObject, target: JSONObject, key: String) {
        // For example, 3.0 becomes 3 and 3.5 is skipped. Non-numeric values, including numeric
        // strings, are skipped too.
        when (val value = obj.opt(key)) {
            is Int -> target.put(key, value.toLong())
            is Long -> target.put(key, value)
            is Number -> {
                val d = value.toDouble()
                if (!d.isInfinite() && !d.isNaN() && d == kotlin.math.round(d)) {
                    target.put(key, d.toLong())
                }
            }
        }
    }

    private fun slimFlag(obj: JSONObject, target: JSONObject, key: String) {
        (obj.opt(key) as? Boolean)?.let { target.put(key, it) }
    }

    /**
     * The compact projection of an event built by [build]. Only the named fields are kept:
     * the header text fields, id, imei, the cron line, the command and selected motion fields.
     * Every included field is emitted as the full event has it - a null command stays a present
     * null. Whole-number measurements keep an integer literal; positiveGridZones stays a
     * numeric array.
     */
    fun slim(event: JSONObject): JSONObject {
        val out = JSONObject()
        slimText(event, out, "source")
        slimText(event, out, "app_version")
        slimText(event, out, "camera_type")
        slimText(event, out, "datetime")
        slimText(event, out, "timezone")
        event.optJSONObject("id")?.let { id ->
            val compact = JSONObject()
            slimTextOrNull(id, compact, "T")
            slimTextOrNull(id, compact, "PW-BE")
            out.put("id", compact)
        }
        slimTextOrNull(event, out, "imei")
        val data = JSONObject()
        event.optJSONObject("data")?.let { dataObj ->
            dataObj.optJSONObject("cron")?.let { cron ->
                val compact = JSONObject()
                slimTextOrNull(cron, compact, "cronLine")
                data.put("cron", compact)
            }
            // A command that is not a string is dropped here, because slimText keeps only strings.
            slimText(dataObj, data, "command")
            dataObj.optJSONObject("motion")?.let { motion ->
                val compact = JSONObject()
                listOf("eventId", "reactivity", "camera", "detector", "sampleDatetime", "detectedDatetime")
                    .forEach { slimText(motion, compact, it) }
                listOf("motionCode", "score", "burstIndex", "burstCount")
                    .forEach { slimWhole(motion, compact, it) }
                slimFlag(motion, compact, "night")
                // Keeps only the whole-number entries of the array.
                motion.optJSONArray("positiveGridZones")?.let { zones ->
                    compact.put("positiveGridZones", JSONArray(
                        (0 until zones.length()).mapNotNull { i ->
                            (zones.opt(i) as? Number)?.toDouble()
                                ?.takeIf { it == kotlin.math.round(it) }?.toLong()
                        }
                    ))
                }
                // This call keeps the motion command as a present null when build stored JSON
                // null.
                slimTextOrNull(motion, compact, "command")
                data.put("motion", compact)
            }
        }
        // data is always present in the output, even when empty.
        return out.put("data", data)
    }

    /**
     * Shrinks [event] in place (mutating the caller's JSONObject) until [fits] accepts the
     * serialized form or nothing remains to shed, trying - in order - motion.proof.frames /
     * pairs, the recognition track footprint, the proof object, and motion.zones.
     * Returns the names of what was dropped.
     */
    fun fit(event: JSONObject, fits: (String) -> Boolean): List<String> {
        // motion is looked up once. If the event has none, every step below returns false and
        // nothing is removed.
        val motion = event.optJSONObject("data")?.optJSONObject("motion")
        val steps = listOf<Pair<String, () -> Boolean>>(
            "frames" to {
                val proof = motion?.optJSONObject("proof")
                // listOf evaluates both removals before any() runs, so frames and pairs are both
                // removed. The step counts as done if either key existed.
                listOf(proof?.remove("frames"), proof?.remove("pairs")).any { it != null }
            },
            "footprint" to {
                motion?.optJSONObject("recognition")?.optJSONObject("track")
                    ?.remove("footprint") != null
            },
            "proof" to { motion?.remove("proof") != null },
            "zones" to { motion?.remove("zones") != null },
        )
        return buildList {
            for ((name, drop) in steps) {
                // fits is checked before each step, so an event that already fits loses nothing.
                // There is no check after the last step, so the returned list does not guarantee
                // the event fits.
                if (fits(event.toString())) return@buildList
                // Only steps that actually removed something are recorded. For example, a proof
                // holding neither frames nor pairs skips "frames" but can still record "proof".
                if (drop()) add(name)
            }
        }
    }
}
