package com.tallevo.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.StatisticsTracker

/**
 * Receives the text commands sent to the box by SMS: the message's parts are joined, counted,
 * logged and handed to [CommandManager] with source SMS (the vocabulary strips the `dvcmd `
 * prefix and refuses what is no command).
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        if (parts.isEmpty()) return
        val text = parts.joinToString("") { it.messageBody.orEmpty() }
        StatisticsTracker.incrementSmsReceived()
        MasterLogger.sms(MasterLogger.Level.INFO, "onReceive", "sms_received",
            metadata = mapOf("parts" to parts.size, "command" to text.take(60)))
        CommandManager.getInstance(context).submit(text, CommandMetadata(CommandSource.SMS))
    }
}
