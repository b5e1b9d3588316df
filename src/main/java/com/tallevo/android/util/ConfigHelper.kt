/*
 * Resolves a config key to a typed value through a fixed chain: the value ConfManager holds, then
 * the caller's fallback, then this object's hardcoded table, then ConfigDefaults' schema defaults,
 * and finally 0, 0L, "" or false. A stored value that fails to parse as the requested type counts
 * as absent, so the chain goes on to the next step. Only IllegalStateException from ConfManager is
 * caught, and it skips straight to the fallback step. Named accessors fix each key and its
 * fallback, so the ones passing a non-null fallback never reach the default tables.
 */
package com.tallevo.android.util

import android.content.Context

//
//  Typed config reads: value from ConfManager, else the caller's fallback,
//  else a hardcoded or schema default.
//

object ConfigHelper {

    fun getString(context: Context, key: String, fallback: String? = null): String {
        return try {
            // Example: "jpeg_quality" with no stored value and a null fallback returns "90",
            // converted from the hardcoded Int by getDefaultString.
            ConfManager.getInstance(context).get(key) ?: fallback ?: getDefaultString(context, key)
        } catch (e: IllegalStateException) {
            // ConfManager unavailable — use fallback or default
            fallback ?: getDefaultString(context, key)
        }
    }

    fun getInt(context: Context, key: String, fallback: Int? = null): Int {
        return try {
            // A stored "abc" fails toIntOrNull and is treated as missing: with fallback 90 the
            // result is 90, not an error.
            ConfManager.getInstance(context).get(key)?.toIntOrNull()
                ?: fallback ?: getDefaultInt(context, key)
        } catch (e: IllegalStateException) {
            // ConfManager unavailable — use fallback or default
            fallback ?: getDefaultInt(context, key)
        }
    }

    fun getLong(context: Context, key: String, fallback: Long? = null): Long {
        return try {
            // Same chain as getInt, but stored values beyond Int range, such as "10000000000",
            // still parse here.
            ConfManager.getInstance(context).get(key)?.toLongOrNull()
                ?: fallback ?: getDefaultLong(context, key)
        } catch (e: IllegalStateException) {
            // ConfManager unavailable — use fallback or default
            fallback ?: getDefaultLong(context, key)
        }
    }

    fun getBoolean(context: Context, key: String, fallback: Boolean? = null): Boolean {
        return try {
            // Matching ignores case and accepts four spellings each way; any other text, such as
            // "on", and a missing key both go to the fallback.
            when (ConfManager.getInstance(context).get(key)?.lowercase()) {
                "enabled", "1", "yes", "true" -> true
                "disabled", "0", "no", "false" -> false
                else -> fallback ?: getDefaultBoolean(context, key)
            }
        } catch (e: IllegalStateException) {
            // ConfManager unavailable — use fallback or default
            fallback ?: getDefaultBoolean(context, key)
        }
    }

    fun getProtocolVersion(context: Context): String     = getString (context, "protocol_version", "1.1")
    fun getImageRotation(context: Context): Int           = getInt    (context, "image_rotation", 180)
    fun getJpegQuality(context: Context): Int             = getInt    (context, "jpeg_quality", 90)
    fun getLogProfile(context: Context): String           = getString (context, "log_profile", "development")
    fun getMission(context: Context): String              = getString (context, "mission", BoxMission.DEFAULT.confValue)
    fun isAutoLogUploadEnabled(context: Context): Boolean = getBoolean(context, "auto_log_upload", true)
    fun isCmdStatusReportEnabled(context: Context): Boolean = getBoolean(context, "cmd_status_report", false)
    /**
     * The nested getJpegQuality call runs before getInt, so jpeg_quality is read even when
     * jpeg_quality_day is set; an unset day value, and likewise the night variant, takes that
     * result.
     */
    fun getJpegQualityDay(context: Context): Int          = getInt    (context, "jpeg_quality_day", getJpegQuality(context))
    fun getJpegQualityNight(context: Context): Int        = getInt    (context, "jpeg_quality_night", getJpegQuality(context))
    /**
     * No fallback and no hardcoded entry, so an unset key is resolved from the schema defaults,
     * and otherwise gives 0L.
     */
    fun getLightingCacheDurationMs(context: Context): Long = getLong  (context, "lighting_cache_duration_ms")
    fun getCommandTimeoutSeconds(context: Context): Int   = getInt    (context, "command_timeout_seconds", ServerDefaults.COMMAND_TIMEOUT_SECONDS.toInt())

    private fun getDefaultString(context: Context, key: String): String {
        // The hardcoded table wins over the schema file: image_rotation's Int 180 becomes "180"
        // even if the schema lists another default.
        val hardcodedDefault = getHardcodedDefault(key)
        if (hardcodedDefault != null) return hardcodedDefault.toString()

        return try {
            val defaults = ConfigDefaults.getDefaults(context)
            // A key absent from both tables gives an empty string, the same result as a configured
            // empty value.
            defaults[key] ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    private fun getDefaultInt(context: Context, key: String): Int {
        val hardcodedDefault = getHardcodedDefault(key)
        if (hardcodedDefault != null) {
            // A non-numeric String or any other type maps to 0 rather than throwing; "nIdDevice"
            // gives 0 from "0".
            return when (hardcodedDefault) {
                is Int -> hardcodedDefault
                is String -> hardcodedDefault.toIntOrNull() ?: 0
                else -> 0
            }
        }

        return try {
            val defaults = ConfigDefaults.getDefaults(context)
            defaults[key]?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            0
        }
    }

    private fun getDefaultLong(context: Context, key: String): Long {
        val hardcodedDefault = getHardcodedDefault(key)
        if (hardcodedDefault != null) {
            // Accepts Int as well, since the table stores numbers as Int; beep_volume gives 20L.
            return when (hardcodedDefault) {
                is Long -> hardcodedDefault
                is Int -> hardcodedDefault.toLong()
                is String -> hardcodedDefault.toLongOrNull() ?: 0L
                else -> 0L
            }
        }

        return try {
            val defaults = ConfigDefaults.getDefaults(context)
            defaults[key]?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    private fun getDefaultBoolean(context: Context, key: String): Boolean {
        val hardcodedDefault = getHardcodedDefault(key)
        if (hardcodedDefault != null) {
            // Only enabled, 1, yes and true count as true; "disabled" and any unrecognised text
            // give false, so cmd_status_report resolves to false.
            return when (hardcodedDefault) {
                is Boolean -> hardcodedDefault
                is String -> when (hardcodedDefault.lowercase()) {
                    "enabled", "1", "yes", "true" -> true
                    else -> false
                }
                else -> false
            }
        }

        return try {
            val defaults = ConfigDefaults.getDefaults(context)
            // Schema booleans arrive as text, so a JSON true becomes "true" and matches here; a
            // missing key gives false.
            when (defaults[key]?.lowercase()) {
                "enabled", "1", "yes", "true" -> true
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Types are mixed, with Int for numeric keys and String for the rest, and each getDefault
     * method converts them. Keys listed here never consult ConfigDefaults, so editing the schema
     * does not change their defaults.
     */
    private fun getHardcodedDefault(key: String): Any? {
        return when (key) {
            "nIdDevice" -> "0"
            "image_rotation" -> 180
            "local_image_resolution" -> "XL"
            "remote_image_resolution" -> "XL"
            "jpeg_quality" -> 90
            "protocol_version" -> "1.1"
            "task_scheduler" -> "enabled"
            "mission" -> "timelapse"
            "log_profile" -> "development"
            "log_compression" -> "disabled"
            "auto_log_upload" -> "enabled"
            "cmd_status_report" -> "disabled"
            // Beep volume defaults
            "beep_volume" -> 20
            "capture_sound" -> "disabled"
            else -> null
        }
    }
}
