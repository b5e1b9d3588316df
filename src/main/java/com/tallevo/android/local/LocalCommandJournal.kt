package com.tallevo.android.local

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandFactory
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Commands submitted through the local API: each is built by [CommandFactory] with source LOCAL,
 * queued on [CommandManager], and its entry completed when the manager reports the result.
 */
class LocalCommandJournal(private val context: Context) {
    companion object {
        private const val MAX_ENTRIES = 100
    }

    class Entry(val id: String, val command: String, val submittedTs: Long, val username: String) {
        @Volatile var result: String? = null
            internal set
        @Volatile var completedTs: Long? = null
            internal set

        fun toJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("command", command)
            .put("user", username)
            .put("submittedTs", submittedTs)
            .put("result", result ?: JSONObject.NULL)
            .put("completedTs", completedTs ?: JSONObject.NULL)
    }

    private val entries = ArrayDeque<Entry>()
    private val running = ConcurrentHashMap<Command, Entry>()

    private val listener = object : CommandManager.CommandListener {
        override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) {
            val entry = running.remove(command) ?: return
            entry.completedTs = System.currentTimeMillis()
            entry.result = result.name
        }
    }

    init {
        CommandManager.getInstance(context).addListener(listener)
    }

    /** Queues [command] for [username]; null when the command is not recognised. */
    fun submit(command: String, username: String): Entry? {
        val metadata = CommandMetadata(CommandSource.LOCAL, additionalData = mapOf("user" to username))
        val cmd = CommandFactory.fromString(command, context, metadata) ?: return null
        val entry = Entry(UUID.randomUUID().toString().take(8), command, System.currentTimeMillis(), username)
        synchronized(entries) {
            entries.addFirst(entry)
            while (entries.size > MAX_ENTRIES) entries.removeLast()
        }
        running[cmd] = entry
        CommandManager.getInstance(context).enqueueCommand(cmd, metadata)
        return entry
    }

    fun find(id: String): Entry? = synchronized(entries) { entries.firstOrNull { it.id == id } }

    /** Newest first. */
    fun toJson(): JSONArray = JSONArray().apply {
        synchronized(entries) { entries.forEach { put(it.toJson()) } }
    }

    /** Stops listening; the link is closed. */
    fun close() {
        CommandManager.getInstance(context).removeListener(listener)
    }
}
