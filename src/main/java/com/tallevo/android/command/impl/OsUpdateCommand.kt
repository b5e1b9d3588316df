/*
 * Turns an "update os" command string into one action and an optional version tag, then drives
 * OsUpdateManager through check, download, install or clear, logging each outcome through
 * MasterLogger. The full update runs check, then download only when that exact version is not
 * already staged, then install. It polls a volatile cancel flag between those stages. Most paths
 * end by sending a stat report through SendStatCommand, bounded by a timeout, whose failure never
 * changes the command's result.
 */
package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.NetworkManager
import com.tallevo.android.util.OsUpdateManager
import kotlinx.coroutines.withTimeoutOrNull

/**
 * OxygenOS firmware updates, with each stage logged and a stat report sent.
 *
 *   update os check              look the catalog up, log what's available
 *   update os                    check + download + install (the whole update)
 *   update os force              same, passing `force` to the download
 *   update os <targetVersion>    update to a specific version tag, not "latest"
 *   update os clear              throw away a staged package
 *
 * `update os download` and `update os install` are no longer supported and fail.
 * Logic lives in [OsUpdateManager].
 */
class OsUpdateCommand(
    private val context: Context,
    private val metadata: CommandMetadata,
    private val rawCommand: String
) : Command {

    /**
     * Volatile so that a cancel() made on another thread is seen by the coroutine running
     * execute(). It is polled only between stages in runFull, so a download or install already
     * under way runs to its end.
     */
    @Volatile private var isCancelled = false

    override suspend fun execute(): Command.Result {
        // Lowercases the command, splits on whitespace and strips trailing punctuation. For
        // example, "Update OS force;" becomes ["update", "os", "force"].
        val tokens = rawCommand.trim().lowercase().split(Regex("\\s+")).map { it.trim(';', ',', '.') }.filter { it.isNotEmpty() }
        // Takes the token right after "os". "update os" gives getOrNull(2) = null, and "update os
        // force" also gives null because "force" is a flag, not an action. If "os" is absent,
        // indexOf returns -1, so the first token becomes the action.
        val action = tokens.getOrNull(tokens.indexOf("os") + 1)?.takeIf { it != "force" }
        // Matches "force" anywhere in the command, so "update os check force" sets it even though
        // the check path never reads it.
        val force = tokens.contains("force")
        // The version tag is case-sensitive, so read it from the raw command, not
        // the lowercased tokens. Only a token shaped like a tag (contains '_') counts.
        val rawVersion = if (action != null && '_' in action) rawTargetVersion(action) else null

        // The log records "full" for a missing action and "latest" when no version tag was found.
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand",
            "execution_start", mapOf("action" to (action ?: "full"), "force" to force, "version" to (rawVersion ?: "latest"))
        )
        // Any action other than the listed words falls to the full update. A token without '_'
        // leaves rawVersion null, so "update os now" updates to the latest version.
        return when (action) {
            "check" -> runCheck()
            "download",
            "install" -> {
                // These removed actions fail without sending a stat report.
                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "action_removed", mapOf("action" to action, "hint" to "use 'update os' (does everything) or 'update os check'"))
                Command.Result.FAILURE
            }
            "clear" -> runClear()
            null -> runFull(rawVersion, force)
            else -> runFull(rawVersion, force)
        }
    }

    /** The token of the raw command whose lowercase form equals [lowercased],
     *  returned in its original case. Null if there is none. */
    private fun rawTargetVersion(lowercased: String): String? =
        rawCommand.trim().split(Regex("\\s+"))
            .map { it.trim(';', ',', '.') }
            .firstOrNull { it.lowercase() == lowercased }

    /** The whole update in one command: check, download unless this version is
     *  already staged, then install. */
    private suspend fun runFull(version: String?, force: Boolean): Command.Result {
        // Every check result except Found ends the command with SUCCESS. The log names that
        // result's class as the reason.
        val available = when (val c = OsUpdateManager.check(context, version)) {
            is OsUpdateManager.CheckResult.Found -> c.available
            else -> {
                // Nothing to download: report and finish successfully.
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "download_nothing_to_do", mapOf("reason" to c::class.java.simpleName, "current" to OsUpdateManager.currentOtaVersion(), "requested" to (version ?: "latest")))
                reportStat(); return Command.Result.SUCCESS
            }
        }

        // If this exact version is already downloaded, skip the download and go
        // straight to the install.
        val state = OsUpdateManager.state(context)
        // Counts as staged only when the status is DOWNLOADED and the staged version equals the
        // catalog's. A different staged version leads to download being called again.
        val haveLocally = state.status == OsUpdateManager.Status.DOWNLOADED &&
            state.targetVersion == available.version

        if (isCancelled) return Command.Result.CANCELLED
        if (!haveLocally) {
            val dl = downloadAndReport(available, force)
            // A failed download is returned as is; downloadAndReport has already sent the stat
            // report for it.
            if (dl != Command.Result.SUCCESS) return dl
        }

        if (isCancelled) return Command.Result.CANCELLED
        // runInstall reads the state again and refuses unless it is DOWNLOADED, so the install
        // gets no version passed in.
        return runInstall()
    }

    private suspend fun runCheck(): Command.Result {
        // Called without a version, unlike runFull, so a check never targets a specific tag.
        val found = OsUpdateManager.check(context)
        val state = OsUpdateManager.state(context)
        val modem = NetworkManager.activeNetworkTransport(context)
        val head = mapOf(
            "current" to OsUpdateManager.currentOtaVersion(),
            "product" to OsUpdateManager.productId(),
            "staged" to state.status.name,
            "transport" to modem
        )
        // Any other check result logs nothing of its own, but the status block and stat report
        // still follow.
        when (found) {
            is OsUpdateManager.CheckResult.Found -> {
                // Despite its name, this holds bytes until the integer division below. For
                // example, 1,610,612,736 bytes / 1024 / 1024 = 1536.
                val sizeMb = found.available.size
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "check_available",
                    head + mapOf(
                        "available" to found.available.version,
                        "sizeMb" to sizeMb / 1024L / 1024L
                    ))
            }
            OsUpdateManager.CheckResult.UpToDate ->
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "check_up_to_date", head)
            OsUpdateManager.CheckResult.NoManifest ->
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "check_no_manifest",
                    head + mapOf("hint" to "nothing published for this product, or server unreachable"))
            else -> {}
        }
        // Log the full os_update status as one JSON block.
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "os_update_stat_block",
            mapOf("json" to OsUpdateManager.statusJson(context).toString()))
        // The check reports SUCCESS whatever it found, including NoManifest.
        reportStat()
        return Command.Result.SUCCESS
    }

    private suspend fun downloadAndReport(available: OsUpdateManager.Available, force: Boolean): Command.Result {
        // Maps each download outcome to a result: Ok gives SUCCESS, no Wi-Fi gives NETWORK_ERROR,
        // no space gives DEVICE_ERROR, and Failed gives FAILURE.
        val result = when (val dl = OsUpdateManager.download(context, available, force)) {
            is OsUpdateManager.DownloadResult.Ok -> {
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "download_ok",
                    mapOf("version" to dl.version, "bytes" to dl.bytes))
                Command.Result.SUCCESS
            }
            is OsUpdateManager.DownloadResult.RefusedNoWifi -> {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "download_refused_no_wifi",
                    mapOf("transport" to dl.transport, "sizeMb" to dl.sizeMb, "hint" to "append 'force' to allow cellular"))
                Command.Result.NETWORK_ERROR
            }
            is OsUpdateManager.DownloadResult.RefusedNoSpace -> {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "download_refused_no_space",
                    mapOf("neededMb" to dl.neededMb, "freeMb" to dl.freeMb))
                Command.Result.DEVICE_ERROR
            }
            is OsUpdateManager.DownloadResult.Failed -> {
                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "download_failed",
                    mapOf("reason" to dl.reason))
                Command.Result.FAILURE
            }
        }
        // On success no report is sent here, because runInstall sends one. A full update that
        // downloads and installs therefore reports once.
        if (result != Command.Result.SUCCESS) reportStat()
        return result
    }

    private suspend fun runInstall(): Command.Result {
        val state = OsUpdateManager.state(context)
        // Also guards the case where a download returned Ok but the stored state is not
        // DOWNLOADED.
        if (state.status != OsUpdateManager.Status.DOWNLOADED) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "install_refused_nothing_staged",
                mapOf("status" to state.status.name, "hint" to "no verified package staged — run 'update os'"))
            reportStat()
            return Command.Result.FAILURE
        }
        reportStat()  // report the staged state before installing
        // The version logged on submission comes from the state read before the install, shown as
        // "?" when it is null.
        return when (val r = OsUpdateManager.install(context)) {
            is OsUpdateManager.InstallResult.Submitted -> {
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "install_submitted",
                    mapOf("version" to (state.targetVersion ?: "?"), "note" to "~15 min apply, then OxygenOS reboots the box itself"))
                Command.Result.SUCCESS
            }
            is OsUpdateManager.InstallResult.Refused -> {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "install_refused",
                    mapOf("reason" to r.reason))
                Command.Result.FAILURE
            }
            is OsUpdateManager.InstallResult.Error -> {
                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "install_error",
                    mapOf("code" to r.code, "name" to r.name, "message" to r.message))
                // Errors with a code and name map to DEVICE_ERROR, while a plain refusal maps to
                // FAILURE.
                Command.Result.DEVICE_ERROR
            }
        }
    }

    private suspend fun runClear(): Command.Result {
        // The state is read before clearing so the log can show the status, byte count and version
        // that were discarded.
        val before = OsUpdateManager.state(context)
        OsUpdateManager.clear(context)
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand", "cleared",
            mapOf("previous_status" to before.status.name, "freed_bytes" to before.stagedBytes, "version" to (before.targetVersion ?: "none")))
        reportStat()
        return Command.Result.SUCCESS
    }

    /** Send a stat report via SendStatCommand. Best-effort: a failure is logged
     *  and swallowed here. */
    private suspend fun reportStat() {
        try {
            // withTimeoutOrNull returns null after 90 s instead of throwing. A stat send that
            // times out is therefore dropped silently, not logged as stat_report_failed.
            withTimeoutOrNull(STAT_TIMEOUT_MS) {
                SendStatCommand(metadata, "send stat").execute()
            }
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "OsUpdateCommand",
                "stat_report_failed", mapOf("error" to (e.message ?: e.javaClass.simpleName)))
        }
    }

    /**
     * Only sets the flag. Nothing already running is interrupted, and the action stops at
     * runFull's next check.
     */
    override fun cancel() { isCancelled = true }
    override fun isCancelled(): Boolean = isCancelled

    companion object {
        /**
         * 90,000 ms is 90 seconds for each stat report. A full update may wait up to this long for
         * each report it sends.
         */
        private const val STAT_TIMEOUT_MS = 90_000L
    }
}
