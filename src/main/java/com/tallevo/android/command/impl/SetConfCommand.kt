package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfRefusals
import com.tallevo.android.util.ConfigValidator
import com.tallevo.android.util.MasterLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * `set conf <key> = <value>` (or a bare `key=value`): stores one conf value.
 *
 * The value is checked against the conf schema first; a refused value changes nothing and its
 * reason is recorded in [ConfRefusals], which the next `send conf` reports. A stored value is
 * followed by a (coalesced) upload of the conf document.
 */
class SetConfCommand(
    private val context: Context,
    private val metadata: CommandMetadata,
    private val key: String,
    private val value: String
) : Command {

    companion object {
        private const val TAG = "SetConfCommand"
    }

    private val cancelled = AtomicBoolean(false)

    override fun cancel() { cancelled.set(true) }
    override fun isCancelled(): Boolean = cancelled.get()

    override suspend fun execute(): Command.Result {
        if (cancelled.get()) return Command.Result.CANCELLED
        val refusal = ConfigValidator(context).validateSingle(key, value)
            ?: try {
                ConfManager.getInstance(context).set(key, value)
                null
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
        if (refusal != null) {
            ConfRefusals.record(context, "set conf $key", refusal)
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.CONFIG_MANAGER, TAG,
                "set_conf_refused", mapOf("key" to key, "reason" to refusal, "source" to metadata.source.toString()))
            return Command.Result.FAILURE
        }
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.CONFIG_MANAGER, TAG,
            "set_conf_applied", mapOf("key" to key, "source" to metadata.source.toString()))
        SendConfCommand.enqueue(context, "set conf")
        return Command.Result.SUCCESS
    }

    override fun toString(): String = "set conf $key=$value"
}
