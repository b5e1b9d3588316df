/*
 * Supplies configuration defaults from the config_schema.json asset by walking its categories and
 * then their properties objects. Each property's "default" becomes a string entry keyed by the
 * property name, and the property names together form the schema key set. getDefaults,
 * getSchemaKeys and getSchema each fill their own cache field on first call, and clearCache resets
 * all three together. When the asset can't be read or parsed, or yields nothing, defaults and keys
 * come from a hardcoded map instead; getSchema alone has no such fallback.
 */
package com.tallevo.android.util

import android.content.Context
import java.io.IOException
import org.json.JSONObject

//
//  ConfigDefaults: centralized lookups for config_schema.json.
//
//  Default values are loaded from config_schema.json in the application assets and cached in memory,
//  with a hardcoded fallback when the schema can't be read or holds no defaults.
//
object ConfigDefaults {

    private const val TAG = "ConfigDefaults"
    private const val SCHEMA_FILE = "config_schema.json"

    /**
     * Null means not loaded yet; once filled it holds either the schema defaults or the hardcoded
     * map, never the two merged.
     */
    private var cachedDefaults: Map<String, String>? = null

    /**
     * Names of every category's properties, or the hardcoded map's keys; stays null until the
     * first getSchemaKeys call.
     */
    private var cachedSchemaKeys: Set<String>? = null

    /**
     * Filled separately from the other two caches, so the asset can be read up to three times,
     * once per lookup.
     */
    private var cachedSchema: JSONObject? = null

    fun getDefaults(context: Context): Map<String, String> {
        // The !! below holds because loadDefaultsFromSchema catches every exception and returns
        // the fallback map.
        if (cachedDefaults == null) {
            cachedDefaults = loadDefaultsFromSchema(context)
            MasterLogger.log(
                level = MasterLogger.Level.DEBUG,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "get_defaults",
                message = "defaults_loaded",
                metadata = mapOf("count" to cachedDefaults?.size.toString())
            )
        }
        return cachedDefaults!!
    }

    fun getSchemaKeys(context: Context): Set<String> {
        if (cachedSchemaKeys == null) {
            cachedSchemaKeys = loadSchemaKeys(context)
        }
        return cachedSchemaKeys!!
    }

    fun getSchema(context: Context): JSONObject {
        // No try here: a missing asset throws IOException and malformed JSON throws JSONException
        // to the caller, and nothing is cached, so the next call reads the asset again.
        if (cachedSchema == null) {
            val json = context.assets.open(SCHEMA_FILE).bufferedReader().use { it.readText() }
            cachedSchema = JSONObject(json)
        }
        return cachedSchema!!
    }

    /**
     * Makes all three lookups reread the asset on their next call; maps and the JSONObject already
     * returned to callers are not changed.
     */
    fun clearCache(context: Context) {
        cachedDefaults = null
        cachedSchemaKeys = null
        cachedSchema = null
        MasterLogger.log(
            level = MasterLogger.Level.DEBUG,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = "clear_cache",
            message = "cache_cleared",
            metadata = mapOf("note" to "defaults_cache_cleared")
        )
    }

    // --- Private ---

    private fun loadSchemaKeys(context: Context): Set<String> {
        return try {
            val json = context.assets.open(SCHEMA_FILE).bufferedReader().use { it.readText() }
            val schema = JSONObject(json)
            // Insertion-ordered, so keys follow the parser's category and property order; a name
            // repeated in two categories is kept once.
            val keys = LinkedHashSet<String>()
            if (schema.has("categories")) {
                val categories = schema.getJSONObject("categories")
                // getJSONObject throws if a category is not an object; that lands in the catch
                // below and swaps in the fallback keys.
                categories.keys().forEach { categoryName ->
                    val category = categories.getJSONObject(categoryName)
                    if (category.has("properties")) {
                        category.getJSONObject("properties").keys().forEach { key ->
                            keys.add(key)
                        }
                    }
                }
            }
            // A schema with no categories or no properties gives an empty set, which is handled
            // the same way as a read failure.
            if (keys.isEmpty()) getHardcodedFallbackDefaults(context).keys else keys
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "loadSchemaKeys", e, "Failed to load schema keys, using fallback")
            getHardcodedFallbackDefaults(context).keys.toSet()
        }
    }

    private fun loadDefaultsFromSchema(context: Context): Map<String, String> {
        return try {
            // Any exception, including the IllegalStateException raised for an unreadable asset
            // and JSONException for malformed content, ends in the hardcoded map.
            parseSchemaDefaults(context)
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "loadDefaultsFromSchema", e, "Failed to load defaults from schema, using fallback")
            getHardcodedFallbackDefaults(context)
        }
    }

    private fun parseSchemaDefaults(context: Context): Map<String, String> {
        val jsonString: String
        try {
            jsonString = context.assets.open(SCHEMA_FILE).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            // Rewrapped so the message names the asset; loadDefaultsFromSchema still catches it as
            // a plain Exception.
            throw IllegalStateException("Could not read $SCHEMA_FILE from assets", e)
        }

        val schema = JSONObject(jsonString)
        val defaults = mutableMapOf<String, String>()

        // A missing categories object leaves the map empty, which triggers the fallback further
        // down.
        val categories = if (schema.has("categories")) schema.getJSONObject("categories") else null
        categories?.keys()?.forEach { categoryName ->
            val category = categories.getJSONObject(categoryName)
            if (category.has("properties")) {
                val properties = category.getJSONObject("properties")
                properties.keys().forEach { key ->
                    val prop = properties.getJSONObject(key)
                    // Properties without a default are skipped, so they appear in getSchemaKeys
                    // but not in getDefaults.
                    if (prop.has("default")) {
                        val defaultValue = prop.get("default")
                        // Any JSON type is kept as its text: 90 becomes "90", true becomes "true",
                        // JSON null becomes "null", and a nested object becomes its JSON text.
                        val defaultStr = defaultValue.toString()
                        // If two categories define the same key, the one iterated later overwrites
                        // the earlier default.
                        defaults[key] = defaultStr
                    }
                }
            }
        }

        // The fallback is all-or-nothing: a single schema default is enough for only schema values
        // to be returned, with no fallback entries merged in.
        if (defaults.isEmpty()) {
            MasterLogger.log(
                level = MasterLogger.Level.WARN,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "parse_schema",
                message = "no_defaults",
                metadata = mapOf("note" to "using_fallback")
            )
            return getHardcodedFallbackDefaults(context)
        }

        return defaults
    }

    private fun getHardcodedFallbackDefaults(context: Context): Map<String, String> {
        // Logs a warning on every call; getSchemaKeys and getDefaults call this separately on
        // failure, so one bad asset can log it twice.
        MasterLogger.log(
            level = MasterLogger.Level.WARN,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = "get_hardcoded_defaults",
            message = "fallback_defaults",
            metadata = mapOf("note" to "using_emergency_fallback")
        )

        // Every value is a String, like schema defaults after toString, so callers parse numbers
        // and flags themselves; ConfigHelper.getHardcodedDefault repeats some of these keys with
        // the same values.
        return mapOf(
            "nIdDevice" to "0",
            "local_image_resolution" to "XL",
            "remote_image_resolution" to "XL",
            "image_rotation" to "180",
            "jpeg_quality" to "90",
            "api_host" to "api.service.example",
            "upload_host" to "new-image.service.example",
            "log_host" to "log-remote.service.example",
            "update_host" to "updates-firmware.service.example",
            "upload_path" to "/image",
            "protocol_version" to "1.1",
            "task_scheduler" to "enabled",
            "mission" to "timelapse",
            "log_compression" to "disabled",
            "log_profile" to "development",
            "auto_log_upload" to "enabled",
            "cmd_status_report" to "disabled",
            "motion_mode" to "periodic",
            "motion_zones" to "",
            "motion_capture" to "capture image camera wide size XL send",
            "motion_sensitivity" to "standard",
            "motion_night" to "off",
            "motion_period" to "20",
            "motion_instant_fps" to "10",
            "motion_zone_edge" to "hardened",
            "motion_zone_mask" to "4095",
            "motion_confirm" to "2",
            "motion_cooldown_ms" to "10000",
            "motion_daily_quota" to "50",
            "motion_night_when" to "light",
            "motion_night_from" to "20:00",
            "motion_night_to" to "07:00",
            "motion_quota_spread" to "first",
            "motion_adaptive" to "off",
            "motion_night_frame_max_ms" to "2000",
            "motion_night_iso_max" to "3200",
            "capture_night" to "hdr",
            "capture_iso_max" to "0",
            "capture_shutter_max" to "1000",
            "smart_detection" to "disabled",
            "smart_classes" to "none",
            "smart_motion" to "off",
            "smart_track_tuning" to "default",
            "smart_unmatched" to "keep",
            "smart_night_filter" to "enabled",
            "smart_blur_faces" to "disabled",
            "smart_blur_plates" to "disabled",
            "smart_read_plates" to "disabled",
            "smart_resolution" to "auto",
            "smart_accelerator" to "auto",
            "smart_depth" to "enabled",
            // Beep volume — default 20
            "beep_volume" to "20",
            // Shutter sound during capture — disabled by default
            "capture_sound" to "disabled",
        )
    }
}
