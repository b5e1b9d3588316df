/*
 * Keeps the app's configuration as one shared instance holding an in-memory Properties map
 * mirrored to a JSON file in the app's files directory. Construction and reload decode that file.
 * A file that cannot be parsed is renamed aside and replaced by defaults. Otherwise keys outside
 * the schema are dropped, a retired value is migrated and missing defaults are filled in, with
 * each change saved. Writes through set and setAll validate, store and save, then raise a
 * DeferredSignal that calls MotionController.configurationChanged. Migrations are recorded through
 * ConfRefusals, which keeps them in SharedPreferences until acknowledged.
 */
package com.tallevo.android.util

import android.content.Context
import com.tallevo.android.motion.InstantCapturePlan
import com.tallevo.android.motion.MotionController
import com.tallevo.android.motion.MotionParams
import org.json.JSONObject
import java.io.File
import java.util.Properties

/**
 * Configuration manager for the tallevo.conf file. Handles loading, saving, and default value management.
 */
class ConfManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "ConfManager"
        private const val CONF_FILE = "tallevo.conf"

        /** Name the unparseable configuration file is kept under for diagnostics. */
        const val UNREADABLE_FILE = "tallevo.conf.unreadable"

        /**
         * Volatile so the unlocked fast path on the next line can read an instance published by
         * another thread without taking the lock.
         */
        @Volatile private var instance: ConfManager? = null
        @Volatile private var isInitializing = false

        fun getInstance(context: Context): ConfManager {
            instance?.let { return it }

            return synchronized(this) {
                instance ?: run {
                    // The JVM monitor is reentrant, so a getInstance call made from inside the
                    // constructor on the same thread reaches here with the flag still set, and it
                    // throws instead of building a second instance.
                    if (isInitializing) {
                        throw IllegalStateException("ConfManager is already being initialized - circular dependency detected")
                    }
                    isInitializing = true
                    try {
                        // The application context is kept so the long-lived instance never holds
                        // an Activity.
                        ConfManager(context.applicationContext).also {
                            instance = it
                            isInitializing = false
                        }
                    } catch (e: Exception) {
                        // The flag is cleared on failure so a later getInstance can retry
                        // construction.
                        isInitializing = false
                        throw e
                    }
                }
            }
        }

        /**
         * After this, the next getInstance builds a fresh manager that rereads the file; callers
         * already holding the old instance keep using it.
         */
        @Synchronized
        fun resetInstance() {
            instance = null
            isInitializing = false
        }
    }

    private val properties = Properties()
    private val confFile = File(context.filesDir, CONF_FILE)

    // File size if it could not be parsed as JSON (diagnostic, session-only).
    @Volatile
    var unreadableFileSize: Long? = null
        private set

    /**
     * Init blocks and property initializers run in declaration order, so this runs before motion
     * is assigned; the load path below only saves and never raises the motion signal.
     */
    init {
        if (confFile.exists()) {
            try {
                loadAndValidateConfiguration()
            } catch (e: Exception) {
                ExceptionHandler.handle(context, TAG, "init", e, "Error loading configuration, creating defaults")
                createDefaultConfiguration()
            }
        } else {
            createDefaultConfiguration()
        }
    }

    // Notifies the motion controller of configuration changes; beginBatch/endBatch group them.
    private val motion = DeferredSignal {
        MotionController.configurationChanged(context)
    }

    private fun loadAndValidateConfiguration() {
        // A null result means the text is not valid configuration JSON; exceptions such as a
        // failed read instead propagate to the caller, which falls back to defaults.
        val parsed = ConfJson.decode(confFile.readText())
        if (parsed == null) {
            unreadableFileSize = confFile.length()
            // The rename result is ignored; the save inside createDefaultConfiguration then writes
            // a new file under the normal name.
            confFile.renameTo(File(context.filesDir, UNREADABLE_FILE))
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                "load_and_validate_configuration", "config_not_json_reset",
                mapOf("file_size" to unreadableFileSize.toString(),
                    "kept_as" to UNREADABLE_FILE))
            createDefaultConfiguration()
            return
        }
        // The steps below run in order: unknown keys are removed first, the retired value is then
        // rewritten, and only absent keys get defaults, so migrated or existing values are never
        // overwritten.
        properties.putAll(parsed)
        stripUnknownProperties()
        migrateRetiredValues()
        validateAndAddDefaults()
        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
            "load_and_validate_configuration", "config_loaded",
            mapOf("properties_count" to properties.size.toString()))
    }

    private fun stripUnknownProperties() {
        // If the schema cannot be loaded, every key is kept rather than risking the removal of
        // valid settings.
        val validKeys = try {
            ConfigDefaults.getSchemaKeys(context)
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "stripUnknownProperties", e, "Could not load schema keys, skipping strip")
            return
        }
        // stringPropertyNames only lists entries whose key and value are both Strings.
        val toRemove = properties.stringPropertyNames().filter { it !in validKeys }
        if (toRemove.isNotEmpty()) {
            toRemove.forEach { properties.remove(it) }
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                "strip_unknown_properties", "obsolete_keys_removed",
                mapOf("count" to toRemove.size.toString(),
                    "keys" to toRemove.joinToString(",")))
        }
    }

    /** Retired enum values, migrated in place (capture_night "exposure" becomes "hdr"). */
    private fun migrateRetiredValues() {
        if (properties.getProperty("capture_night") == "exposure") {
            properties.setProperty("capture_night", "hdr")
            // The migrated value is saved at once, independently of any later save in
            // validateAndAddDefaults.
            save()
            ConfRefusals.record(context, "capture_night", "exposure retired (schema 4.7): hdr used")
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                "migrate_retired_values", "capture_night_exposure_migrated", mapOf("to" to "hdr"))
        }
    }

    private fun validateAndAddDefaults() {
        var hasChanges = false
        val defaultProps = getDefaultProperties()

        for ((key, defaultValue) in defaultProps) {
            // Only absent keys are filled; a present but invalid value is left as it is.
            if (!properties.containsKey(key)) {
                properties.setProperty(key, defaultValue)
                hasChanges = true

                MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
                    "validate_and_add_defaults", "default_property_added",
                    mapOf("key" to "<redacted>", "value" to "<redacted>"))
            }
        }

        // The file is rewritten only when at least one default was added, so a complete
        // configuration is not saved again.
        if (hasChanges) {
            save()
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                "validate_and_add_defaults", "missing_defaults_added", mapOf("status" to "completed"))
        }
    }

    private fun createDefaultConfiguration() {
        // Clearing first ensures no key outside the defaults survives.
        properties.clear()
        val defaultProps = getDefaultProperties()
        for ((key, value) in defaultProps) {
            properties.setProperty(key, value)
        }
        save()

        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            "create_default_configuration", "default_config_created",
            mapOf("properties_count" to properties.size.toString()))
    }

    private fun getDefaultProperties(): Map<String, String> = ConfigDefaults.getDefaults(context)

    operator fun get(key: String): String? {
        return properties.getProperty(key)
    }

    fun set(key: String, value: String) {
        synchronized(this) {
            // This may throw before anything is stored, so a rejected instant capture plan leaves
            // the map and the file unchanged. set stores the value untrimmed and skips
            // validateSingle.
            validateInstant(mapOf(key to value))
            properties.setProperty(key, value)
            save()
        }
        // Runs outside the lock. For example, motion_mode, mission or image_rotation raise the
        // signal, while capture_night does not.
        if (key.startsWith("motion_") || key in setOf("mission", "image_rotation")) { motionChanged() }
    }

    /**
     * Applies a whole batch at once. All changes are validated first; any invalid
     * value refuses the whole batch. Values are trimmed, written with a single
     * save, and the motion controller is notified once.
     */
    fun setAll(changes: Map<String, String>) {
        synchronized(this) {
            // Every entry is checked before any write, so one bad value throws
            // IllegalArgumentException and the whole batch is refused with nothing changed.
            validateInstant(changes)
            val validator = ConfigValidator(context)
            for ((key, value) in changes) {
                if (validator.validateSingle(key, value) != null) {
                    throw IllegalArgumentException("Invalid $key")
                }
            }
            // Same monitor as getAll, so a snapshot sees either none or all of the batch.
            synchronized(properties) {
                for ((key, value) in changes) properties.setProperty(key, value.trim())
            }
            save()
        }
        // Raised for every batch, whether or not it touches motion keys.
        motionChanged()
    }

    fun beginBatch() { motion.begin() }

    fun endBatch() { motion.end() }

    private fun motionChanged() = motion.raise()

    /**
     * When the instant motion mode is in effect (set now or already configured), the
     * capture plan must parse; otherwise the change is rejected.
     */
    private fun validateInstant(changes: Map<String, String>) {
        // Values in the pending changes win over stored ones. With motion_mode stored as instant
        // and changes holding only motion_capture, that new capture is parsed; a change setting
        // another mode skips the check.
        val mode = changes["motion_mode"] ?: get("motion_mode")
        if (mode != "instant") return
        val capture = changes["motion_capture"] ?: get("motion_capture") ?: MotionParams().capture
        // The parsed plan is discarded; only whether parsing throws matters.
        InstantCapturePlan.parse(capture)
    }

    /**
     * Returns the full effective configuration as a ConfJson object, encoded against the schema.
     */
    fun toJson(): JSONObject = ConfJson.encode(ConfigDefaults.getSchema(context), getAll())

    fun getAll(): Properties {
        return synchronized(properties) {
            // A copy is returned so callers cannot change the live map.
            properties.clone() as Properties
        }
    }

    fun reload() {
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            "reload", "config_reload_start", mapOf("status" to "starting"))

        // Cleared first so keys deleted from the file do not linger after loading.
        properties.clear()

        if (confFile.exists()) {
            try {
                loadAndValidateConfiguration()
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    "reload", "config_reloaded", mapOf("properties_count" to properties.size.toString()))
            } catch (e: Exception) {
                ExceptionHandler.handle(context, TAG, "reload", e, "Error reloading configuration")
                createDefaultConfiguration()
            }
        } else {
            createDefaultConfiguration()
        }

        // The reloaded configuration has to reach the motion controller.
        motionChanged()
    }

    fun reset() {
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            "reset", "config_reset_start", mapOf("status" to "starting"))

        try {
            // A failed delete is only logged; the save further down overwrites the file with
            // defaults anyway.
            if (confFile.exists()) {
                if (confFile.delete()) {
                    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                        "reset", "config_file_deleted", mapOf("status" to "success"))
                } else {
                    MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                        "reset", "config_file_delete_failed", mapOf("status" to "failed"))
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "reset", e, "Error deleting configuration file")
        }

        properties.clear()
        // The defaults cache is dropped so they are computed again before being applied.
        ConfigDefaults.clearCache(context)
        val defaults = getDefaultProperties()
        for ((key, value) in defaults) {
            properties.setProperty(key, value)
        }
        save()

        // The reset configuration has to reach the motion controller.
        motionChanged()

        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            "reset", "config_reset_completed", mapOf("properties_count" to properties.size.toString()))
    }

    private fun save() {
        try {
            // Write errors are handled and not rethrown, so callers continue with the in-memory
            // values even when the file was not updated.
            ConfJson.write(confFile, ConfJson.encode(ConfigDefaults.getSchema(context), properties))

            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                "save", "config_saved",
                mapOf("status" to "success",
                    "file_size" to confFile.length().toString()))
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "save", e, "Error writing configuration")
        }
    }
}
