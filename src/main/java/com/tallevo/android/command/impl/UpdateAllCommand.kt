package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.MasterLogger.Component
import com.tallevo.android.util.MasterLogger.Level

/**
 * `update all`: runs `update pwbe` and, only if that succeeds and the command was not
 * cancelled, `update core` — both through their own Command units
 * (`PwbeUpdateCommand` / `SoftwareUpdateCommand`).
 *
 * `update all force` forces CORE only (PWBE always runs as plain `update pwbe`).
 */
class UpdateAllCommand(
    private val context: Context,
    private val metadata: CommandMetadata,
    private val rawCommand: String
) : Command {

    @Volatile
    private var cancelled = false
    @Volatile
    private var current: Command? = null

    override suspend fun execute(): Command.Result {
        // "force" counts anywhere as a separate word, in any case; "Update All FORCE" forces.
        val force = rawCommand.trim().lowercase().split(Regex("""\s+""")).contains("force")
        MasterLogger.log(
            Level.INFO, Component.SYSTEM_HEALTH, TAG, "execution_start",
            mapOf("raw" to rawCommand, "force" to force.toString())
        )

        // Δ1 — PWBE.
        val pwbe = PwbeUpdateCommand(context, metadata, "update pwbe")
        // Set before execute so a cancel during PWBE reaches the running command.
        current = pwbe
        val pwbeResult = pwbe.execute()
        // A cancel wins over PWBE's result, and CORE5 never starts.
        if (cancelled) return Command.Result.CANCELLED
        if (pwbeResult != Command.Result.SUCCESS) {
            MasterLogger.log(
                Level.ERROR, Component.SYSTEM_HEALTH, TAG, "aborted_pwbe_failed",
                mapOf(
                    "pwbe_result" to pwbeResult.name,
                    "note" to "CORE5 update skipped"
                )
            )
            // PWBE's own result is passed on unchanged, so the caller sees why the update stopped.
            return pwbeResult
        }

        // Δ2 — CORE5, forced only when requested.
        MasterLogger.log(Level.INFO, Component.SYSTEM_HEALTH, TAG, "pwbe_ok_continue_core5")
        // Only CORE5 gets the force flag.
        val coreRaw = if (force) "update core force" else "update core"
        val core = SoftwareUpdateCommand(context, metadata, coreRaw)
        current = core
        // A cancel that arrived before CORE5 was set as current stops it here.
        if (cancelled) return Command.Result.CANCELLED
        // CORE5's result is the overall result.
        return core.execute()
    }

    override fun cancel() {
        cancelled = true
        current?.cancel()
    }

    override fun isCancelled(): Boolean = cancelled

    companion object {
        private const val TAG = "UpdateAllCommand"
    }
}
