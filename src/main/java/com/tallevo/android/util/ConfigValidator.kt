/*
 * Checks a `Properties` configuration against a JSON schema that is read from the app's assets
 * once, when the validator is constructed. `validate` merges every property definition from the
 * schema into one lookup object. It then records keys the schema does not know, reports required
 * keys that are missing, and checks each present value against the rules for its type. A few
 * special keys are handed to `MotionRegions`, `MotionConfig` and `TrackTuning` instead.
 * `validateSingle` runs the same per-value check for one key, and `createErrorFile` renders a
 * failed `ValidationResult` as key=value text. If the schema could not be loaded, both validation
 * methods report "Schema not loaded" rather than checking anything.
 */
package com.tallevo.android.util

import android.content.Context
import com.tallevo.android.motion.MotionConfig
import com.tallevo.android.motion.MotionRegions
import com.tallevo.android.smart.TrackTuning
import java.io.IOException
import java.time.Instant
import java.util.Properties
import org.json.JSONObject

/**
 * Validates configuration properties against the schema loaded from assets.
 * Provides detailed error reporting for invalid configurations.
 */
class ConfigValidator(private val context: Context) {

    companion object {
        private const val TAG = "ConfigValidator"
        private const val SCHEMA_FILE = "config_schema.json"
    }

    /**
     * Stays null when loading or parsing fails, and every public entry point tests it before
     * `extractAllProperties` dereferences it with `!!`.
     */
    private var schema: JSONObject? = null

    init {
        // The asset is read and parsed synchronously inside the constructor, so building a
        // validator costs a file read.
        loadSchema()
    }

    /**
     * Loads the configuration schema from assets.
     * Called automatically during initialization.
     */
    private fun loadSchema() {
        try {
            val schemaStream = context.assets.open(SCHEMA_FILE)
            // `use` closes the reader, and with it the asset stream, even if reading throws.
            val schemaContent = schemaStream.bufferedReader().use { it.readText() }
            // A malformed schema throws `JSONException` here, which is caught by the generic
            // `Exception` branch because the `IOException` branch comes first.
            schema = JSONObject(schemaContent)
            
            // Debug: Schema loading success
            MasterLogger.log(
                MasterLogger.Level.DEBUG,
                MasterLogger.Component.SYSTEM_HEALTH,
                "load_schema",
                "schema_loaded",
                mapOf(
                    "status" to "success"
                )
            )
            
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "loadSchema",
                "schema_loaded",
                mapOf(
                    "status" to "success"
                )
            )
        } catch (e: IOException) {
            // Failures are handed off and not rethrown, so construction still succeeds, leaving
            // `schema` null.
            ExceptionHandler.handle(
                context = context,
                tag = "ConfigValidator",
                operation = "loadSchema",
                exception = e,
                customMessage = "Failed to load configuration schema"
            )
        } catch (e: Exception) {
            ExceptionHandler.handle(
                context = context,
                tag = "ConfigValidator",
                operation = "loadSchema",
                exception = e,
                customMessage = "Error parsing configuration schema"
            )
        }
    }

    /**
     * Validates a set of properties against the schema.
     * Returns validation result with errors and invalid properties.
     */
    fun validate(properties: Properties): ValidationResult {
        if (schema == null) {
            // `unknownProperties` takes its empty default here, because no key can be classified
            // without a schema.
            return ValidationResult(
                isValid = false,
                errors = listOf("Schema not loaded"),
                invalidProperties = emptyList()
            )
        }

        val errors = mutableListOf<String>()
        val invalidProperties = mutableListOf<String>()
        val unknownProperties = mutableListOf<String>()

        // Extract all property definitions (handles both hierarchical and flat schema)
        val allProperties = extractAllProperties()

        // Detect unknown properties (in properties file but not in schema)
        for (key in properties.stringPropertyNames()) {
            // Unknown keys are logged and returned in the result, but they never add to `errors`
            // and so never make the result invalid.
            if (!allProperties.has(key)) {
                unknownProperties.add(key)
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "validate",
                    "unknown_property",
                    mapOf("key" to key)
                )
            }
        }

        // Check each property from schema
        for (propertyName in allProperties.keys()) {
            // `getJSONObject` throws if a schema entry is not an object, and that exception
            // escapes `validate`.
            val propertySchema = allProperties.getJSONObject(propertyName)

            val value = properties.getProperty(propertyName)

            // A missing required key skips value checks through `continue`. A missing optional key
            // is not checked at all, so it passes.
            if (propertySchema.optBoolean("required", false) && value == null) {
                errors.add("$propertyName: Required property is missing")
                invalidProperties.add(propertyName)
                continue
            }

            // An empty string counts as present and is still checked. For example, "" for an
            // integer property fails with an invalid-format message.
            if (value != null) {
                val valueError = validateProperty(propertyName, value, propertySchema)
                if (valueError != null) {
                    errors.add("$propertyName: $valueError")
                    invalidProperties.add(propertyName)
                }
            }
        }
        
        // Validity depends only on `errors`; a file with unknown keys but no errors passes and
        // only reports `unknown_count`.
        val isValid = errors.isEmpty()
        if (isValid) {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "validate",
                "validation_passed",
                mapOf(
                    "status" to "success",
                    "unknown_count" to unknownProperties.size.toString()
                )
            )
        } else {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                "validate",
                "validation_failed",
                mapOf(
                    "error_count" to errors.size.toString()
                )
            )
        }

        return ValidationResult(isValid, errors, invalidProperties, unknownProperties)
    }

    /**
     * Validates a single property value.
     * Returns null if valid, or error message if invalid.
     */
    fun validateSingle(key: String, value: String): String? {
        if (schema == null) {
            return "Schema not loaded"
        }

        // The merged definitions are rebuilt on every call, as in `validate`.
        val allProperties = extractAllProperties()
        if (!allProperties.has(key)) {
            // Unlike `validate`, an unrecognised key here is reported as an error instead of being
            // tolerated.
            return "Unknown property"
        }

        val propertySchema = allProperties.getJSONObject(key)
        return validateProperty(key, value, propertySchema)
    }
    
    /**
     * Extracts all property schemas from the JSON schema (supports both flat and hierarchical formats).
     * Flat schema: { "properties": { "key": {...} } }
     * Hierarchical schema: { "categories": { "essential": { "properties": {...} }, ... } }
     */
    private fun extractAllProperties(): JSONObject {
        val result = JSONObject()
        val schemaObj = schema!!
        
        // Try hierarchical format first
        if (schemaObj.has("categories")) {
            // When "categories" exists, any top-level "properties" object is ignored entirely.
            val categories = schemaObj.getJSONObject("categories")
            for (categoryKey in categories.keys()) {
                val category = categories.getJSONObject(categoryKey)
                if (category.has("properties")) {
                    val properties = category.getJSONObject("properties")
                    for (propKey in properties.keys()) {
                        // Categories share one namespace, so if two categories define the same
                        // key, whichever is iterated last replaces the earlier definition.
                        result.put(propKey, properties.getJSONObject(propKey))
                    }
                }
            }
        } else if (schemaObj.has("properties")) {
            // Fall back to flat format
            return schemaObj.getJSONObject("properties")
        }
        
        // If the schema has neither "categories" nor "properties", this is empty. Every supplied
        // key is then unknown and nothing is required.
        return result
    }

    /**
     * Validates a property value against its schema definition.
     */
    private fun validateProperty(key: String, value: String, propertySchema: JSONObject): String? {
        // The trimmed value is used for every check except motion zones, which receive the raw
        // string.
        val trimmedValue = value.trim()
        
        // Special handling for motion_zones: use MotionRegions for validation
        if (key == "motion_zones") {
            // The parse result is discarded; only whether it throws matters, and the exception
            // message becomes the error text.
            return try {
                MotionRegions.parse(value)
                null
            } catch (e: Exception) {
                e.message ?: "Invalid motion zones"
            }
        }
        // Special handling for motion_capture
        if (key == "motion_capture") {
            // The special keys skip the schema's "type" field, but they still need an entry in the
            // schema to reach this method.
            return MotionConfig.validateCapture(trimmedValue)
        }
        if (key == "smart_track_tuning") {
            return TrackTuning.validate(trimmedValue)
        }
        
        // `getString` throws if a definition has no "type".
        val type = propertySchema.getString("type")
        
        return when (type) {
            "integer" -> validateInteger(trimmedValue, propertySchema)
            "string" -> validateString(trimmedValue, propertySchema)
            else -> "Unknown type: $type"
        }
    }

    /**
     * Validates an integer value (after trimming whitespace).
     */
    private fun validateInteger(value: String, schema: JSONObject): String? {
        val intValue = try {
            // Values outside the Int range, such as "3000000000", fail here as a format error, not
            // as a range error.
            value.toInt()
        } catch (e: NumberFormatException) {
            return "Invalid integer format: '$value'"
        }

        // Both bounds are inclusive. With min 1 and max 10, "0" is below the minimum, "10" passes
        // and "11" exceeds the maximum.
        if (schema.has("min")) {
            val min = schema.getInt("min")
            if (intValue < min) {
                return "Value $intValue is below minimum $min"
            }
        }

        if (schema.has("max")) {
            val max = schema.getInt("max")
            if (intValue > max) {
                return "Value $intValue exceeds maximum $max"
            }
        }

        return null
    }

    /**
     * Validates a string value (after trimming whitespace).
     */
    private fun validateString(value: String, schema: JSONObject): String? {
        // Check pattern
        if (schema.has("pattern")) {
            // The regex is compiled on each call, and `matches` requires the whole value to match.
            // With pattern "[a-z]+", "abc" passes but "abc1" fails.
            val regex = Regex(schema.getString("pattern"))
            if (!regex.matches(value)) {
                return "Value '$value' does not match ${schema.getString("pattern")}"
            }
        }

        // Check comma-separated item lists.
        // A value equal to the declared noneValue is accepted; otherwise every
        // item must be non-empty ("Expected a comma-separated list of: ...") and allowed.
        if (schema.has("allowedItems")) {
            // Matching the noneValue returns success immediately, so any "allowedValues" check
            // below is skipped as well.
            if (schema.has("noneValue") && value.trim() == schema.getString("noneValue")) return null
            val arr = schema.getJSONArray("allowedItems")
            val allowed = (0 until arr.length()).map { arr.getString(it) }.toSet()
            // Items are trimmed after splitting, so "a, b" yields ["a","b"], while "a,,b" or ""
            // produces an empty item and the list-format error.
            val items = value.split(',').map { it.trim() }
            if (items.isEmpty() || items.any { it.isEmpty() }) {
                return "Expected a comma-separated list of: ${allowed.joinToString(", ")}"
            }
            // Items are compared case-sensitively, and every rejected item is listed in one
            // message.
            val bad = items.filter { it !in allowed }
            if (bad.isNotEmpty()) {
                return "Unknown items ${bad.joinToString(", ")}; allowed: ${allowed.joinToString(", ")}"
            }
        }

        // Check allowed values
        if (schema.has("allowedValues")) {
            // The checks run in the order pattern, item list, then whole value, and the first
            // failure is returned.
            val allowedArray = schema.getJSONArray("allowedValues")
            val allowedValues = mutableListOf<String>()
            for (i in 0 until allowedArray.length()) {
                allowedValues.add(allowedArray.getString(i))
            }

            // The comparison is exact and case-sensitive against the trimmed value.
            if (!allowedValues.contains(value)) {
                return "Value '$value' not in allowed values: ${allowedValues.joinToString(", ")}"
            }
        }

        return null
    }

    /**
     * Formats a validation failure result as an error text.
     */
    fun createErrorFile(properties: Properties, validationResult: ValidationResult): String {
        // `Instant.toString` gives an ISO-8601 UTC timestamp.
        val timestamp = Instant.now().toString()
        // The output has four key=value header lines, followed by one "- " line per error. Unknown
        // properties are not written.
        return buildString {
            appendLine("ERROR_TYPE=VALIDATION_FAILED")
            appendLine("TIMESTAMP=$timestamp")
            appendLine("INVALID_PROPERTIES=${validationResult.invalidProperties.joinToString(",")}")
            appendLine("DETAILS=")
            validationResult.errors.forEach { error ->
                appendLine("- $error")
            }
        }
    }

    /**
     * Data class to hold validation results.
     */
    data class ValidationResult(
        val isValid: Boolean,
        val errors: List<String>,
        val invalidProperties: List<String>,
        val unknownProperties: List<String> = emptyList() // Unknown/unused keys
    )
}
