package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerDefaults
import com.tallevo.android.util.ServerUrlBuilder
import com.tallevo.android.util.UpdateManager
import java.util.Locale

/**
 * Self-update of the app (product `tallevo-core5`):
 * - `update core`: the published release, when newer than the installed one;
 * - `update core force`: the published release even when it is not newer (downgrade allowed);
 * - `update dev`: the dev build (`dev.json`), whatever its version.
 *
 * The APK is downloaded and its signature checked ([UpdateManager.downloadAndVerifySigned])
 * before a silent install as device owner.
 */
class SoftwareUpdateCommand(
    private val context: Context,
    private val metadata: CommandMetadata,
    private val rawCommand: String
) : Command {

    companion object {
        private const val TAG = "SoftwareUpdateCommand"
    }

    @Volatile private var cancelled = false

    override fun cancel() { cancelled = true }
    override fun isCancelled(): Boolean = cancelled

    override suspend fun execute(): Command.Result {
        val words = rawCommand.trim().lowercase(Locale.ROOT).split(Regex("\\s+"))
        val dev = words.getOrNull(1) == "dev"
        val force = "force" in words
        val product = ServerDefaults.UPDATE_PRODUCT_CORE5
        val um = UpdateManager(context)
        val installed = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0"
        } catch (e: Exception) {
            "0.0.0"
        }
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG, "update_start",
            mapOf("channel" to if (dev) "dev" else "release", "force" to force.toString(),
                "installed" to installed, "source" to metadata.source.toString()))

        // Forced: asked as from version 0.0.0, so the published release always counts as an update.
        val info = if (dev) um.checkUpdateStaticDev(product)
            else um.checkUpdateStatic(if (force) "0.0.0" else installed, product)
        if (info == null) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "manifest_unavailable",
                mapOf("product" to product, "hint" to (ServerUrlBuilder.describeUpdateHostOverride(context) ?: "none")))
            return Command.Result.NETWORK_ERROR
        }
        if (!info.updateAvailable) {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG, "up_to_date",
                mapOf("installed" to installed, "published" to info.version))
            return Command.Result.SUCCESS
        }
        if (cancelled) return Command.Result.CANCELLED

        val apk = um.downloadAndVerifySigned(info)
        if (apk == null || !apk.exists()) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "download_or_verify_failed", mapOf("version" to info.version))
            return Command.Result.FAILURE
        }
        if (cancelled) return Command.Result.CANCELLED

        val downgrade = um.isDowngrade(installed, info.version)
        if (downgrade && !(force || dev)) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG, "downgrade_refused",
                mapOf("installed" to installed, "published" to info.version))
            return Command.Result.FAILURE
        }
        val committed = um.installApkSilently(apk, info.version, info.sha256, allowDowngrade = downgrade)
        MasterLogger.log(
            if (committed) MasterLogger.Level.INFO else MasterLogger.Level.ERROR,
            MasterLogger.Component.SYSTEM_HEALTH, TAG, if (committed) "install_committed" else "install_failed",
            mapOf("version" to info.version, "downgrade" to downgrade.toString())
        )
        return if (committed) Command.Result.SUCCESS else Command.Result.FAILURE
    }

    override fun toString(): String = rawCommand.trim()
}
