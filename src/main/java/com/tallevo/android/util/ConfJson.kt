/*
 * Turns flat key/value settings into sectioned JSON shaped by a schema, writes that JSON to disk,
 * and renders such JSON back as an aligned plain-text summary. encode walks the schema's
 * categories and asks typed for each value. write persists the result, and describe reads the text
 * back and formats each value through shown. decode only turns away text that is not an object
 * before handing it on.
 */
package com.tallevo.android.util

import java.util.Locale
import java.util.Properties

import org.json.JSONObject

object ConfJson {
    private const val ZONES = "motion_zones"   // embedded object, the only non-scalar value

    /**
     * Every schema category with a properties object yields a section even when none of its keys
     * has a value, so the output can hold empty sections.
     */
    fun encode(schema: JSONObject, properties: Properties): JSONObject {
        val result = JSONObject()
        result.put("version", schema.optString("version"))
        // Without categories the result holds only the version.
        val categories = schema.optJSONObject("categories") ?: return result
        for (name in categories.keys()) {
            val section = categories.optJSONObject(name)?.optJSONObject("properties")
                ?: continue
            val out = JSONObject()
            for (key in section.keys()) {
                val spec = section.optJSONObject(key) ?: continue
                // A stored property wins over the schema default; a key with neither is left out
                // of its section.
                val raw = properties.getProperty(key)
                    ?: spec.opt("default")?.toString()      // falls back to the schema default
                    ?: continue
                out.put(key, typed(key, raw, spec.optString("type")))
            }
            result.put(name, out)
        }
        return result
    }

    /** Integers are parsed, the zones value is parsed as a JSON object; everything else stays text. */
    private fun typed(key: String, raw: String, type: String): Any = when {
        // Text that does not parse, such as "12a", is kept as "12a" rather than dropped.
        type == "integer" -> raw.trim().toIntOrNull() ?: raw
        // Only the zones key is parsed as JSON, and a blank zones value stays text.
        key != ZONES || raw.isBlank() -> raw
        else -> runCatching { JSONObject(raw) }.getOrDefault(raw)
    }

    /** The Properties this file holds, or null when it is not a JSON object. */
    fun decode(text: String): Properties? = text.trim()
        .takeIf { it.startsWith("{") }
        ?.let { ServerConfText.fromJson(it) }

    /** Write atomically through a temporary file that replaces the target. */
    @Throws(java.io.IOException::class)
    fun write(file: java.io.File, json: JSONObject) {
        // The temporary file sits beside the target, so the rename stays within one directory.
        val tmp = java.io.File(file.parentFile, file.name + ".tmp")
        tmp.outputStream().use {
            it.write(
                json.toString(2)
                    .replace("\\/", "/")   // keep slashes unescaped
                    .toByteArray(Charsets.UTF_8)
            )
            // Syncing before the rename means the target is replaced only by bytes already flushed
            // to the device.
            it.fd.sync()
        }
        // If the rename fails, the temporary file is removed so no stray .tmp is left behind.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw java.io.IOException("Cannot replace ${file.name}")
        }
    }

    fun describe(text: String): String {
        if (text.isBlank()) return "Empty configuration file."
        val root = text.trim().takeIf { it.startsWith("{") }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return "Not a JSON configuration file."

        // Only top-level object values count as sections; scalars such as the version are skipped.
        val sections = root.keys().asSequence()
            .filter { root.opt(it) is JSONObject }
            .toList()
        // One width over all sections keeps the values aligned across sections: with keys "fps"
        // and "motion_zones", every key is padded to 12.
        val width = sections.flatMap {
            root.getJSONObject(it).keys().asSequence()
        }.maxOfOrNull { it.length } ?: 0

        return buildString {
            root.optString("version").takeIf { it.isNotEmpty() }?.let {
                append("schema ").append(it).append('\n')
            }
            for (section in sections) {
                // A blank line separates sections, and also follows the schema line when one was
                // written.
                if (isNotEmpty()) append('\n')
                append(section.uppercase(Locale.ROOT)).append('\n')
                val props = root.getJSONObject(section)
                for (key in props.keys()) {
                    append("  ").append(key.padEnd(width))
                        .append("  ").append(shown(props.opt(key)))
                        .append('\n')
                }
            }
        }.trimEnd()
    }

    /**
     * For example, {"camera":"front","rotation":90,"zones":[a,b]} becomes "front · 90° · 2 zones";
     * empty or negative parts are dropped.
     */
    private fun shown(value: Any?): String = when {
        value is JSONObject && value.has("zones") -> listOfNotNull(
            value.optString("camera").ifEmpty { null },
            value.optInt("rotation", -1).takeIf { it >= 0 }?.let { "$it°" },
            value.optJSONArray("zones")?.let {
                val n = it.length()
                if (n == 1) "1 zone" else "$n zones"
            },
            value.optInt("revision", -1).takeIf { it >= 0 }?.let { "revision $it" },
        ).joinToString(" · ")
        // Null, JSON null and empty text all show as a dash.
        value == null || value == JSONObject.NULL || value.toString().isEmpty() -> "—"
        else -> value.toString()
    }
}
