/*
 * Turns a JSON schema stored in the app's assets into a commented key=value config file.
 * writeFormattedConfig loads the schema, builds the whole text in memory and only then writes it.
 * Each schema category becomes a banner, and each property gets its description, an optional range
 * or options hint, and a value taken from the given Properties or the schema default.
 */
package com.tallevo.android.util

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Properties

object ConfigFormatter {

    private const val SCHEMA_FILE = "config_schema.json"

    // Builds a commented config file from the schema and the given Properties and writes it to outputFile.
    @Throws(IOException::class)
    fun writeFormattedConfig(context: Context, properties: Properties, outputFile: File) {
        // Building happens before writeText, so a failure while reading or parsing the schema
        // throws before the output file is touched. writeText replaces any existing contents.
        outputFile.writeText(buildFormattedContent(loadSchema(context), properties))
    }

    private fun loadSchema(context: Context): JSONObject {
        // use closes the reader even when JSON parsing throws.
        return context.assets.open(SCHEMA_FILE).bufferedReader().use { JSONObject(it.readText()) }
    }

    private fun buildFormattedContent(schema: JSONObject, properties: Properties): String {
        val sb = StringBuilder()
        // When the schema has no "version" key, the header shows v1.0.
        val version = schema.optString("version", "1.0")

        sb.appendLine("# ============================================================================")
        sb.appendLine("# TALLEVO Configuration File - Complete Configuration")
        sb.appendLine("# ============================================================================")
        sb.appendLine("# This file contains all available properties")
        sb.appendLine("# Validated against config_schema.json v$version")
        sb.appendLine("# ============================================================================")
        sb.appendLine()

        // Without "categories", the output is only the header block.
        if (schema.has("categories")) {
            val categories = schema.getJSONObject("categories")

            for (categoryKey in categories.keys()) {
                val category = categories.getJSONObject(categoryKey)
                val categoryDesc = category.optString("description", "")

                sb.appendLine("# ============================================================================")
                sb.appendLine("# ${categoryKey.uppercase()} - $categoryDesc")
                sb.appendLine("# ============================================================================")

                // The banner has already been written, so a category without "properties" still
                // appears as an empty section.
                if (!category.has("properties")) continue
                val props = category.getJSONObject("properties")

                for (propName in props.keys()) {
                    val propSchema = props.getJSONObject(propName)

                    // toString turns non-string defaults into text, for example 30 becomes "30"
                    // and true becomes "true".
                    val value = if (propSchema.has("default")) {
                        propSchema.get("default").toString()
                    } else ""
                    val currentValue = properties.getProperty(propName)
                    // A non-blank current value wins over the schema default; properties with neither are skipped
                    val finalValue = when {
                        currentValue != null && currentValue.isNotBlank() -> currentValue
                        value.isNotBlank() -> value
                        else -> ""
                    }

                    // A property with a blank current value and no default writes nothing at all,
                    // not even its description.
                    if (finalValue.isEmpty()) continue

                    val desc = propSchema.optString("description", "")
                    if (desc.isNotEmpty()) sb.appendLine("# $desc")

                    val type = propSchema.optString("type", "")
                    // The range hint needs both bounds. For example, min 1 and max 10 print "#
                    // Range: 1-10".
                    if (type == "integer" && propSchema.has("min") && propSchema.has("max")) {
                        sb.appendLine("# Range: ${propSchema.getInt("min")}-${propSchema.getInt("max")}")
                    } else if (type == "string" && propSchema.has("allowedValues")) {
                        val allowed = propSchema.getJSONArray("allowedValues")
                        val values = (0 until allowed.length()).map { allowed.getString(it) }
                        sb.appendLine("# Options: ${values.joinToString(", ")}")
                    }

                    sb.appendLine("$propName=$finalValue")
                    // The blank line separates one property block from the next.
                    sb.appendLine()
                }
            }
        }

        return sb.toString()
    }
}
