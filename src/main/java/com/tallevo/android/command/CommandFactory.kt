/*
 * Turns raw command text into a Command. The text is reduced to its body, classified by
 * CommandVocabulary into a Kind using the command's source, and each Kind is mapped to one command
 * class. Text with no Kind falls back to a bare key=value setting, and anything else yields null.
 * Set conf texts that cannot be parsed become a RefusedConfCommand carrying the reason, so they
 * still produce a command. Some branches read metadata.source to tell scheduled CRON runs from
 * other sources.
 */
package com.tallevo.android.command

import android.content.Context
import com.tallevo.android.command.impl.AddTaskCommand
import com.tallevo.android.command.impl.CaptureCommand
import com.tallevo.android.command.impl.HourlyStatCommand
import com.tallevo.android.command.impl.OsUpdateCommand
import com.tallevo.android.command.impl.PwbeUpdateCommand
import com.tallevo.android.command.impl.RebootCommand
import com.tallevo.android.command.impl.RefreshConfCommand
import com.tallevo.android.command.impl.RefreshTaskCommand
import com.tallevo.android.command.impl.RefusedConfCommand
import com.tallevo.android.command.impl.ResetConfCommand
import com.tallevo.android.command.impl.ResetDepthCommand
import com.tallevo.android.command.impl.ResetLogsCommand
import com.tallevo.android.command.impl.ResetTaskCommand
import com.tallevo.android.command.impl.SendConfCommand
import com.tallevo.android.command.impl.SendDailyCommand
import com.tallevo.android.command.impl.SendLogCommand
import com.tallevo.android.command.impl.SendPendingCommand
import com.tallevo.android.command.impl.SendStatCommand
import com.tallevo.android.command.impl.SendTaskCommand
import com.tallevo.android.command.impl.SetConfBatchCommand
import com.tallevo.android.command.impl.SetConfCommand
import com.tallevo.android.command.impl.SetTasksCommand
import com.tallevo.android.command.impl.SoftwareUpdateCommand
import com.tallevo.android.command.impl.UpdateAllCommand
import com.tallevo.android.motion.MotionConfig
import com.tallevo.android.motion.MotionControlCommand
import com.tallevo.android.motion.MotionTestCommand
import com.tallevo.android.motion.SetZonesCommand

/**
 * Factory for creating commands from their textual body.
 *
 * The vocabulary lives in [CommandVocabulary].
 */
object CommandFactory {

    /**
     * Refusal of a set conf, carrying its reason.
     */
    private fun refusedConf(context: Context, reason: String): Command =
        RefusedConfCommand(context, "set conf", reason)

    /**
     * Returns null only when no Kind is found and the text is not a single-word key=value pair;
     * every known Kind yields a command.
     */
    fun fromString(rawCommand: String, context: Context, metadata: CommandMetadata): Command? {
        val cmd = CommandVocabulary.body(rawCommand)
        // Classification also takes metadata.source; a null Kind hands the body to implicitSetConf
        // instead.
        val kind = CommandVocabulary.kindOf(cmd, metadata.source)
            ?: return implicitSetConf(cmd, context, metadata)
        // Splits on runs of whitespace, so 'motion  ON' gives [motion, ON]; only the MOTION branch
        // reads args, taking its second word lowercased.
        val args = cmd.split(Regex("\\s+"))

        return when (kind) {
            CommandVocabulary.Kind.MOTION_TEST -> MotionTestCommand(MotionConfig.read(context))
            CommandVocabulary.Kind.MOTION -> MotionControlCommand(
                context, args[1].lowercase(), fromCron = metadata.source == CommandSource.CRON
            )
            CommandVocabulary.Kind.CAPTURE -> CaptureCommand(metadata, cmd)
            CommandVocabulary.Kind.UPDATE_PWBE -> PwbeUpdateCommand(context, metadata, cmd)
            // UPDATE_CORE and UPDATE_DEV build the same class with the same arguments; only the
            // body text passed in tells them apart.
            CommandVocabulary.Kind.UPDATE_CORE -> SoftwareUpdateCommand(context, metadata, cmd)
            CommandVocabulary.Kind.UPDATE_OS -> OsUpdateCommand(context, metadata, cmd)
            CommandVocabulary.Kind.UPDATE_DEV -> SoftwareUpdateCommand(context, metadata, cmd)
            CommandVocabulary.Kind.UPDATE -> UpdateAllCommand(context, metadata, cmd)
            CommandVocabulary.Kind.REFRESH_TASK -> RefreshTaskCommand(context, metadata)
            CommandVocabulary.Kind.REFRESH_CONF -> RefreshConfCommand(context, metadata)
            CommandVocabulary.Kind.ADD_TASK -> AddTaskCommand(context, metadata, cmd)
            CommandVocabulary.Kind.SEND_TASK -> SendTaskCommand(context, metadata)
            CommandVocabulary.Kind.RESET_TASK -> ResetTaskCommand(context, metadata)
            CommandVocabulary.Kind.SET_TASKS -> SetTasksCommand(context, metadata, cmd)
            // The request token is taken from the body by SendConfCommand; the label passed is
            // always 'send conf'.
            CommandVocabulary.Kind.SEND_CONF -> SendConfCommand(
                context, metadata, "send conf", request = SendConfCommand.requestToken(cmd)
            )
            CommandVocabulary.Kind.RESET_CONF -> ResetConfCommand(context)
            CommandVocabulary.Kind.SET_CONF -> setConf(cmd, context, metadata)
            // An item that is neither key=value nor zones also refuses the whole batch, so
            // SetConfBatchCommand only receives fully parsed items.
            CommandVocabulary.Kind.SET_CONF_BATCH -> when (val parsed = CommandBatch.conf(cmd)) {
                // A cut batch changes nothing: the answer is a refusal with
                // the reason, instead of doing half.
                is CommandBatch.Parsed.Refused -> refusedConf(context, parsed.reason)
                is CommandBatch.Parsed.Ok -> SetConfBatchCommand(context, metadata, parsed.items)
            }
            CommandVocabulary.Kind.SET_ZONES -> SetZonesCommand(context, metadata, cmd)
            CommandVocabulary.Kind.SEND_PENDING -> SendPendingCommand(metadata, cmd)
            CommandVocabulary.Kind.LOG_STAT -> HourlyStatCommand(metadata)
            CommandVocabulary.Kind.SEND_DAILY -> SendDailyCommand(context)
            CommandVocabulary.Kind.SEND_STAT -> SendStatCommand(metadata, cmd)
            // manual is the inverse of the motion branch's fromCron test: any source but CRON,
            // UNKNOWN included, counts as manual.
            CommandVocabulary.Kind.SEND_LOG -> SendLogCommand(
                context, manual = metadata.source != CommandSource.CRON
            )
            CommandVocabulary.Kind.RESET_LOGS -> ResetLogsCommand(context)
            CommandVocabulary.Kind.RESET_DEPTH -> ResetDepthCommand(context)
            CommandVocabulary.Kind.REBOOT -> RebootCommand(context)
        }
    }

    private fun setConf(cmd: String, context: Context, metadata: CommandMetadata): Command {
        // Assumes the body starts with the eight characters of 'set conf'; 'set conf gps = on'
        // leaves rest 'gps = on'.
        val rest = cmd.substring(8).trim()   // cuts off "set conf"
        val eq = rest.indexOf('=')
        // eq > 0 demands a key before '=': 'gps = on' gives eq 4, key 'gps', value 'on', while
        // '=on' (eq 0) or no '=' (eq -1) falls to the refusal. Unlike implicitSetConf, a key with
        // blanks is accepted here.
        if (eq > 0) {
            val key = rest.substring(0, eq).trim()
            val value = rest.substring(eq + 1).trim()
            if (key.isNotEmpty() && value.isNotEmpty()) {
                return SetConfCommand(context, metadata, key, value)
            }
        }
        return refusedConf(context, "expected set conf <key> = <value>, got '${rest.take(40)}'")
    }

    // A raw KEY=VALUE string.
    // <key> is a single word (no blank); anything else yields no command.
    private fun implicitSetConf(cmd: String, context: Context, metadata: CommandMetadata): Command? {
        val eq = cmd.indexOf('=')
        // No '=' or a leading '=' ('=5') means the text is no setting, so fromString returns null.
        if (eq <= 0) return null
        val key = cmd.substring(0, eq).trim()
        val value = cmd.substring(eq + 1).trim()
        // Both sides are trimmed, so 'mode = fast' gives key 'mode' and value 'fast', whereas 'two
        // words=x' is rejected for the blank inside its key.
        if (key.isEmpty() || value.isEmpty() || key.contains(' ')) return null
        return SetConfCommand(context, metadata, key, value)
    }
}
