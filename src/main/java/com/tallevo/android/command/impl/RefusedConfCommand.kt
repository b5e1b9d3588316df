package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.util.ConfRefusals
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Stands in for an inbound conf verb the app does not implement.
 * Rather than silently swallowing or mis-dispatching it, it records the
 * verb and reason via [ConfRefusals] and fails.
 */
class RefusedConfCommand(
    private val context: Context,
    private val command: String,
    private val reason: String
) : Command {

    private val cancelled = AtomicBoolean(false)

    override fun cancel() {
        cancelled.set(true)
    }

    override fun isCancelled(): Boolean = cancelled.get()

    /**
     * The result is always FAILURE, even when recording succeeds. An exception from record is not
     * caught and reaches the caller.
     */
    override suspend fun execute(): Command.Result {
        ConfRefusals.record(context, command, reason)
        return Command.Result.FAILURE
    }
}
