/*
 * Refreshes the device's stored configuration from the server as one cancellable command. execute
 * drives the whole flow: it copies tallevo.conf to a backup, reads the current values, fetches and
 * parses the server body, merges the two so that non-blank server values win, removes reset and
 * unknown keys, and validates everything before any write. Only a valid result is saved; the
 * config manager is then reloaded, the logging profile reapplied, the service signalled to restart
 * and an upload of the new configuration queued. An invalid result or any exception ends in
 * FAILURE after the refusal is reported through SendConfCommand, and the exception path also
 * copies the backup back over tallevo.conf.
 */
package com.tallevo.android.command.impl

import android.content.Context
import android.content.Intent
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandPriority
import com.tallevo.android.command.CommandSource
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.service.TallevoService
import com.tallevo.android.util.ConfJson
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfigDefaults
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.ConfigValidator
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.IdUtils
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerConfText
import com.tallevo.android.util.ServerUrlBuilder
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.Properties
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Command to refresh configuration from server
 * Downloads configuration, merges it with the current one, validates it, and applies changes
 */
class RefreshConfCommand(
    private val context: Context,
    private val metadata: CommandMetadata
) : Command {

    companion object {
        private const val TAG = "RefreshConfCommand"
        /**
         * restartServices puts this action on the intent it sends to TallevoService.
         */
        private const val ACTION_RESTART_AFTER_CONFIG_CHANGE = "com.tallevo.android.service.RESTART_AFTER_CONFIG_CHANGE"
    }

    /**
     * cancel may set this from any thread. execute only polls it between stages, so a stage that
     * is already running, such as the blocking HTTP call, runs to its end first.
     */
    private val cancelled = AtomicBoolean(false)

    override fun cancel() {
        cancelled.set(true)
    }

    override fun isCancelled(): Boolean = cancelled.get()

    override suspend fun execute(): Command.Result {
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "execute",
            "config_refresh_start", mapOf("source" to metadata.source.toString()))

        if (isCancelled()) return Command.Result.CANCELLED

        // Backup in a fixed location next to tallevo.conf. createBackup overwrites it on each run.
        val backupFile = File(context.filesDir, "tallevo.conf.backup")

        // Everything from the backup through the apply steps sits inside this try. An exception
        // from any of them lands in the catch, which restores the backup and reports a refusal.
        try {
            // 1. Create backup of current configuration
            createBackup(backupFile)

            // 2. Load current configuration
            val currentProps = loadCurrentConfiguration()

            // Check if cancelled before network operation
            if (isCancelled()) return Command.Result.CANCELLED

            // 3. Download server configuration (body may be JSON or plain lines)
            val serverBody = downloadConfiguration()

            if (isCancelled()) return Command.Result.CANCELLED

            // The parsed result supplies the properties, a JSON-or-lines flag, a count of dropped
            // lines and a list of reset keys, all of which are used below.
            val serverParsed = ServerConfText.parse(serverBody)
            val serverProps = serverParsed.properties
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                "execute", "config_server_body_parsed",
                mapOf("format" to (if (serverParsed.json) "json" else "lines"),
                    "keys" to serverProps.size.toString(),
                    "dropped_lines" to serverParsed.droppedLines.toString(),
                    "resets" to serverParsed.resets.joinToString(",")))

            // 4. Merge: non-blank server values override current ones
            val mergedProps = mergeConfigurations(currentProps, serverProps)

            // 4b. Honour the server's explicit per-key resets, but only for
            //     keys our schema knows.
            val known = ConfigDefaults.getSchemaKeys(context)
            // Resets are applied after the merge, so they beat both sides. If the current file has
            // x=1, the server sends x=2 and also lists x in its resets, the merged set ends
            // without x. Reset names outside the schema are ignored.
            serverParsed.resets.filter { it in known }.forEach { mergedProps.remove(it) }

            // 5. CRITICAL: Validate config BEFORE saving
            if (isCancelled()) return Command.Result.CANCELLED

            // isValid below is the verdict computed on the set before stripping. Removing unknown
            // keys here changes only what gets saved, not that verdict.
            val validationResult = ConfigValidator(context).validate(mergedProps)
            if (validationResult.unknownProperties.isNotEmpty()) {
                // Strip keys unknown to the schema instead of refusing
                validationResult.unknownProperties.forEach { mergedProps.remove(it) }
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    "execute", "unknown_properties_stripped",
                    mapOf("count" to validationResult.unknownProperties.size.toString(),
                        "keys" to validationResult.unknownProperties.joinToString(",")))
            }

            // Nothing has been written to tallevo.conf before this point. Every earlier exit leaves
            // the file as it was.
            if (validationResult.isValid) {
                // This is the last checkpoint where a cancel still leaves tallevo.conf untouched.
                if (isCancelled()) return Command.Result.CANCELLED

                // 6. Save merged configuration
                saveMergedConfiguration(mergedProps)

                // 7. Reload ConfigManager instance
                ConfManager.getInstance(context).reload()

                // 8. Apply logging profile from config
                applyLoggingProfile()

                // 9. Restart services
                restartServices()

                // 10. Delete backup file on success
                if (backupFile.exists()) {
                    // After this deletion, an exception in the later steps still reaches the
                    // catch. There restoreBackup finds no file, so the new configuration stays in
                    // place even though a refusal is reported.
                    backupFile.delete()
                }

                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    "execute", "config_refreshed", mapOf("status" to "success"))

                // A cancel seen here returns CANCELLED even though the new configuration is
                // already saved and applied. Only the upload and the NFC read are skipped.
                if (isCancelled()) return Command.Result.CANCELLED

                // 11. Send updated conf to server (enqueued, not executed inline)
                val cm = CommandManager.getInstance(context)
                // The copy keeps this command's other metadata fields but marks the follow-up as
                // system-originated with HIGH priority. Because it is enqueued, it runs separately
                // from this command instead of inside it.
                val sendMeta = metadata.copy(source = CommandSource.SYSTEM, priority = CommandPriority.HIGH)
                cm.enqueueCommand(SendConfCommand(context, sendMeta, "refresh conf"), sendMeta)
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    "execute", "send_conf_queued", mapOf("action" to "upload_updated_config"))

                // 12. Read NFC
                val nfcData = NfcManager.readAtInit(context)
                if (nfcData != null) {
                    // Only the length of the IMEI is logged, not its value. A null read is skipped
                    // silently.
                    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                        "execute", "nfc_init_read",
                        mapOf("t_number" to nfcData.tNumber, "imei_len" to nfcData.imei.length.toString()))
                }

                return Command.Result.SUCCESS
            } else {
                // Validation failed: cap the joined errors at 400 chars
                val joined = validationResult.errors.joinToString("; ").take(400)
                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH,
                    "execute", "merged_config_validation_failed",
                    mapOf("error_count" to validationResult.errors.size.toString(),
                        "errors" to joined))

                // Do NOT save invalid config
                if (backupFile.exists()) {
                    // On this path tallevo.conf was never written, so the backup is simply
                    // discarded and no restore is needed.
                    backupFile.delete()
                }

                // Report the refusal to the server before failing
                answerRefused("server configuration invalid: $joined")

                return Command.Result.FAILURE
            }
        } catch (e: Exception) {
            // When e.message is null, the template renders the literal text "null".
            val errorMsg = "Error refreshing configuration: ${e.message}"
            ExceptionHandler.handle(context, TAG, "refresh configuration", e, errorMsg)

            // Restore backup if something went wrong
            restoreBackup(backupFile)

            // Report the refusal to the server before failing
            answerRefused(e.message ?: e.javaClass.simpleName)

            return Command.Result.FAILURE
        }
    }

    /**
     * Create a backup of the current configuration
     */
    private fun createBackup(backupFile: File) {
        val currentConfFile = File(context.filesDir, "tallevo.conf")
        // If tallevo.conf is absent, no backup is made and any file already at the backup path is
        // left as it is. A copy failure propagates to execute's catch.
        if (currentConfFile.exists()) {
            currentConfFile.copyTo(backupFile, overwrite = true)
            MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
                "createBackup", "backup_created", mapOf("status" to "success"))
        }
    }

    /**
     * Load the current configuration from file
     */
    private fun loadCurrentConfiguration(): Properties {
        val props = Properties()
        val currentConfFile = File(context.filesDir, "tallevo.conf")

        if (currentConfFile.exists()) {
            try {
                // A null decode result leaves props empty. A decode exception is logged and also
                // yields empty props, so the merge then proceeds with the server values alone.
                ConfJson.decode(currentConfFile.readText())?.let { props.putAll(it) }
            } catch (e: Exception) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                    "loadCurrentConfiguration", "config_load_failed", mapOf("error" to e.message.toString()))
            }
        } else {
            // No existing config values file (first run)
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                "loadCurrentConfiguration", "no_existing_config",
                mapOf("status" to "using_defaults"))
        }

        return props
    }

    /**
     * Merge configurations:
     * - Non-blank current values are taken first
     * - Non-blank server values then override them
     * - Blank values from either side are skipped and logged
     */
    private fun mergeConfigurations(current: Properties, server: Properties): Properties {
        // Example: current {a=1, b=" "} and server {a=2, c=""} give merged {a=2} with two skips.
        // Current {a=1} and server {a=""} keep a=1, because a blank server value never erases a
        // current one.
        val merged = Properties()
        var emptyValuesSkipped = 0

        // Start with current values
        current.stringPropertyNames().forEach { key ->
            val value = current.getProperty(key)
            // isNotBlank also rejects whitespace-only values, so "  " counts as empty on both
            // sides.
            if (value != null && value.isNotBlank()) {
                merged.setProperty(key, value)
            } else {
                // Empty value in current - drop it
                emptyValuesSkipped++
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.CONFIG_MANAGER,
                    "mergeConfigurations", "empty_current_value_dropped",
                    mapOf("key" to key))
            }
        }

        // Apply server values (only if not empty)
        server.stringPropertyNames().forEach { key ->
            val serverValue = server.getProperty(key)
            if (serverValue != null && serverValue.isNotBlank()) {
                merged.setProperty(key, serverValue)
            } else {
                // Server value is empty - skip
                emptyValuesSkipped++
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.CONFIG_MANAGER,
                    "mergeConfigurations", "empty_server_value_skipped",
                    mapOf("key" to key, "current_value" to (merged.getProperty(key) ?: "<missing>")))
            }
        }

        if (emptyValuesSkipped > 0) {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.CONFIG_MANAGER,
                "mergeConfigurations", "merge_completed_with_skips",
                mapOf("skipped_empty_values" to emptyValuesSkipped.toString()))
        }

        return merged
    }

    /**
     * Save merged configuration to file
     */
    private fun saveMergedConfiguration(props: Properties) {
        val confFile = File(context.filesDir, "tallevo.conf")
        try {
            // The file layout comes from ConfJson.encode, which combines the schema from
            // ConfigDefaults with props. Any failure is rethrown as a plain Exception carrying
            // only the message, and execute's catch then restores the backup.
            ConfJson.write(confFile,
                ConfJson.encode(ConfigDefaults.getSchema(context), props))
            MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
                "saveMergedConfiguration", "config_saved",
                mapOf("property_count" to props.size.toString()))
        } catch (e: Exception) {
            throw Exception("Failed to save merged configuration: ${e.message}")
        }
    }

    /**
     * Download configuration from server
     */
    private fun downloadConfiguration(): String {
        val url = buildUrl()
        // Log the redacted target only, never the URL
        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, "downloadConfiguration",
            "config_download_start", mapOf("url" to "<redacted>"))

        // A new client is built on every call, with connect, read and write each capped at 30
        // seconds. execute() below blocks whatever thread is running this suspend function.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val response = client.newCall(request).execute()

        // Any non-2xx status throws, and the message carries the status code and reason phrase.
        if (!response.isSuccessful) {
            response.close()
            throw Exception("Server returned error: ${response.code} ${response.message}")
        }

        // A null or empty body throws, but a body made only of whitespace passes through to
        // ServerConfText.parse.
        val responseBody = response.body?.string()
        if (responseBody.isNullOrEmpty()) {
            throw Exception("Server returned empty configuration")
        }

        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
            "downloadConfiguration", "config_downloaded",
            mapOf("size_chars" to responseBody.length.toString()))

        return responseBody
    }

    /**
     * Restore backup configuration
     */
    private fun restoreBackup(backupFile: File) {
        if (backupFile.exists()) {
            try {
                val currentConfFile = File(context.filesDir, "tallevo.conf")
                backupFile.copyTo(currentConfFile, overwrite = true)
                MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
                    "restoreBackup", "config_restored_from_backup",
                    mapOf("status" to "success"))
            } catch (e: Exception) {
                // A failed copy is handled here and not rethrown, so execute still returns FAILURE
                // afterwards.
                ExceptionHandler.handle(context, TAG, "restoreBackup", e, "Failed to restore backup")
            }
        }
    }

    /**
     * Reports a refused configuration to the server through SendConfCommand;
     * failures are only logged.
     */
    private suspend fun answerRefused(reason: String) {
        // SendConfCommand runs inline and is awaited. It gets fresh metadata, not this command's,
        // and the reason is passed as its fourth argument. Its Result is ignored, and any
        // Throwable is only logged, so reporting never changes execute's outcome.
        try {
            val sendMeta = CommandMetadata(CommandSource.SYSTEM)
            SendConfCommand(context, sendMeta, "refresh conf", reason).execute()
        } catch (e: Throwable) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                "answerRefused", "refused_conf_not_sent", mapOf("error" to (e.message ?: "")))
        }
    }

    /**
     * Send intent to restart services
     */
    private fun restartServices() {
        try {
            // The action on this intent tells TallevoService to restart. If startService throws,
            // for example when the platform refuses to start the service, the error is handled
            // here and the refresh still counts as a success.
            val intent = Intent(context, TallevoService::class.java)
            intent.action = ACTION_RESTART_AFTER_CONFIG_CHANGE
            context.startService(intent)
            MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
                "restartServices", "restart_signal_sent", mapOf("service" to "TallevoService"))
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "restartServices", e, "Failed to restart services")
        }
    }

    /**
     * Apply logging profile from configuration
     */
    private fun applyLoggingProfile() {
        try {
            val profileString = ConfigHelper.getLogProfile(context) ?: ""
            // Matching ignores case. A null profile becomes "", and that or any unlisted name such
            // as "verbose" falls back to DEVELOPMENT with a warning.
            val profile = when (profileString.lowercase()) {
                "production" -> MasterLogger.LoggingProfile.PRODUCTION
                "development" -> MasterLogger.LoggingProfile.DEVELOPMENT
                "debug" -> MasterLogger.LoggingProfile.DEBUG
                else -> {
                    MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.CONFIG_MANAGER,
                        "applyLoggingProfile", "unknown_profile",
                        mapOf("profile" to profileString, "fallback" to "DEVELOPMENT"))
                    MasterLogger.LoggingProfile.DEVELOPMENT
                }
            }

            // execute calls this only after ConfManager's reload, so the switch happens once the
            // new file has been written.
            MasterLogger.switchProfile(context, profile)
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.CONFIG_MANAGER,
                "applyLoggingProfile", "profile_apply_failed",
                mapOf("error" to (e.message ?: "Unknown error")), e)
        }
    }

    /**
     * Build URL for configuration refresh
     */
    private fun buildUrl(): String {
        // When api_host is unset in ConfManager, the fixed default host is used instead.
        val host = ConfManager.getInstance(context).get("api_host") ?: "api.confhost.example"
        val imei = IdUtils.getDeviceId(context)
        // If the package lookup throws, the string "unknown" is sent as sVer.
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "buildUrl", e, "Failed to get app version")
            "unknown"
        }
        val dvp = ConfigHelper.getProtocolVersion(context)

        // ServerUrlBuilder picks the scheme for the host. The query values are inserted as they
        // are, without URL encoding.
        val baseUrl = "${ServerUrlBuilder.schemeFor(host)}://$host/dv/dv.php5"
        return "$baseUrl?imei=$imei&sVer=$version&DVP=$dvp&pgl=Remote/RefreshFile&sFN=Conf"
    }
}
