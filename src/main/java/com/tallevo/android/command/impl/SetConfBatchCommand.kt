/*
 * Applies a list of conf items between ConfManager.beginBatch and endBatch. It runs one child
 * command per item: SetConfCommand for keys and SetZonesCommand for zone specs. Items run one at a
 * time in list order, and the running child is kept so cancel can reach it. Any child result other
 * than SUCCESS, including CANCELLED, counts as refused, and a single refusal makes the whole batch
 * FAILURE.
 */
package com.tallevo.android.command.impl

import android.content.Context

import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandBatch
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.motion.SetZonesCommand
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.MasterLogger

import java.util.concurrent.atomic.AtomicBoolean

/**
 * SetConfBatchCommand - Apply many conf values in one batch.
 *
 * Executes individual conf/zones items inside ConfManager.beginBatch/endBatch and counts
 * the items that did not succeed.
 */
class SetConfBatchCommand(
    private val context: Context,
    private val metadata: CommandMetadata,
    private val items: List<CommandBatch.ConfItem>
) : Command {

    private val cancelled = AtomicBoolean(false)
    /**
     * Volatile so that cancel, called from another thread, sees the child that is currently
     * executing.
     */
    @Volatile private var current: Command? = null

    override suspend fun execute(): Command.Result {
        val confManager = ConfManager.getInstance(context)
        confManager.beginBatch()
        var refused = 0
        try {
            for (item in items) {
                // The flag is checked between items; an early CANCELLED return skips the
                // batch_applied log, but endBatch still runs through finally.
                if (cancelled.get()) return Command.Result.CANCELLED
                val child = when (item) {
                    is CommandBatch.ConfItem.Key -> SetConfCommand(context, metadata, item.key, item.value)
                    is CommandBatch.ConfItem.Zones -> SetZonesCommand(context, metadata, "set zones ${item.spec}")
                }
                current = child
                when (child.execute()) {
                    Command.Result.SUCCESS -> {}
                    else -> refused++
                }
            }
        } finally {
            current = null
            // Placed in finally so the batch closes after an exception, an early cancel return or
            // normal completion.
            confManager.endBatch()
        }

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "set_conf",
            "batch_applied",
            mapOf(
                "source" to metadata.source.toString(),
                "items" to items.size.toString(),
                "refused" to refused.toString()
            )
        )
        // For example, 5 items with 1 refused gives FAILURE; an empty list gives SUCCESS.
        return if (refused == 0) Command.Result.SUCCESS else Command.Result.FAILURE
    }

    override fun cancel() {
        cancelled.set(true)
        current?.cancel()
    }

    override fun isCancelled(): Boolean = cancelled.get()
}
