package com.tallevo.android.command

import android.content.Context
import com.tallevo.android.motion.MotionTestCommand
import com.tallevo.android.stats.Bx5ActivityRecorder
import com.tallevo.android.util.ConfRefusals
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerDefaults
import com.tallevo.android.util.ServerUrlBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * The command queue of the box.
 *
 * Every source (cron, local API, in-process requeues, the app) hands its commands to
 * [enqueueCommand]; they run one at a time off the main thread, highest [CommandPriority] first and
 * in arrival order within a priority. After each command the listeners get its result, and the
 * server gets it on `Remote/CmdStatus` when the conf key `cmd_status_report` is enabled.
 *
 * A [MotionTestCommand] is not executed but dispatched (its run ends in the capture service);
 * its result comes back through [completeMotionTest].
 */
class CommandManager private constructor(private val context: Context) {

    /** Told the result of every command the manager ran. */
    interface CommandListener {
        fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata)
    }

    companion object {
        private const val TAG = "CommandManager"

        @Volatile
        private var instance: CommandManager? = null

        fun getInstance(context: Context): CommandManager =
            instance ?: synchronized(this) {
                instance ?: CommandManager(context.applicationContext ?: context).also { instance = it }
            }
    }

    private class Queued(
        val command: Command,
        val metadata: CommandMetadata,
        val seq: Long,
        val onDone: ((Command.Result) -> Unit)?
    )

    private val sequence = AtomicLong()
    private val queue = PriorityBlockingQueue<Queued>(16, compareBy<Queued>({ rank(it.metadata.priority) }, { it.seq }))
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val listeners = CopyOnWriteArrayList<CommandListener>()

    /** Motion tests dispatched and not yet completed, with the completion their sender asked for. */
    private val pendingMotionTests =
        Collections.synchronizedMap(IdentityHashMap<Command, ((Command.Result) -> Unit)?>())

    @Volatile
    private var running: Command? = null

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(ServerDefaults.COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ServerDefaults.COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ServerDefaults.COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    init {
        // The two listeners of the tree that nothing else registers.
        listeners.add(Bx5ActivityRecorder())
        listeners.add(UpdateStatReporter(this.context))
        scope.launch {
            for (signal in wake) {
                while (true) {
                    val next = queue.poll() ?: break
                    run(next)
                }
            }
        }
    }

    fun addListener(listener: CommandListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: CommandListener) {
        listeners.remove(listener)
    }

    /**
     * Queues [command]. [onDone] (optional) is told its result after the listeners.
     */
    fun enqueueCommand(
        command: Command,
        metadata: CommandMetadata,
        onDone: ((Command.Result) -> Unit)? = null
    ) {
        queue.add(Queued(command, metadata, sequence.incrementAndGet(), onDone))
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.COMMAND_MANAGER, "enqueue", "command_enqueued",
            mapOf(
                "command" to describe(command),
                "source" to metadata.source.name,
                "priority" to metadata.priority.name,
                "queued" to queue.size.toString()
            )
        )
        wake.trySend(Unit)
    }

    /**
     * Turns a command text into its command and queues it. A text that is no command is refused:
     * the refusal is recorded in [ConfRefusals] and null is returned.
     */
    fun submit(
        rawCommand: String,
        metadata: CommandMetadata,
        onDone: ((Command.Result) -> Unit)? = null
    ): Command? {
        var failure: String? = null
        val command = try {
            CommandFactory.fromString(rawCommand, context, metadata)
        } catch (e: Exception) {
            failure = e.message ?: e.javaClass.simpleName
            null
        }
        if (command == null) {
            val text = CommandVocabulary.body(rawCommand)
            val reason = when {
                text.isEmpty() -> "empty command"
                failure != null -> "malformed command: $failure"
                else -> "unknown command from ${metadata.source.name.lowercase(Locale.ROOT)}"
            }
            ConfRefusals.record(context, text.take(60), reason)
            MasterLogger.log(
                MasterLogger.Level.WARN, MasterLogger.Component.COMMAND_MANAGER, "submit", "command_refused",
                mapOf("command" to text.take(60), "source" to metadata.source.name, "reason" to reason)
            )
            return null
        }
        enqueueCommand(command, metadata, onDone)
        return command
    }

    /** Result of a motion test dispatched by this manager (or started by the local API). */
    fun completeMotionTest(command: Command, result: Command.Result, metadata: CommandMetadata) {
        val onDone = pendingMotionTests.remove(command)
        report(command, result, metadata, onDone)
    }

    /** Cancels the running command and drops the queued ones. */
    fun cancelAll() {
        queue.clear()
        running?.cancel()
    }

    private suspend fun run(item: Queued) {
        val command = item.command
        if (command.isCancelled()) {
            report(command, Command.Result.CANCELLED, item.metadata, item.onDone)
            return
        }
        if (command is MotionTestCommand) {
            pendingMotionTests[command] = item.onDone
            try {
                command.dispatch(context, item.metadata)
            } catch (e: Exception) {
                if (pendingMotionTests.containsKey(command)) {
                    completeMotionTest(command, Command.Result.FAILURE, item.metadata)
                }
            }
            return
        }
        val started = System.currentTimeMillis()
        running = command
        val result = try {
            command.execute()
        } catch (e: CancellationException) {
            Command.Result.CANCELLED
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR, MasterLogger.Component.COMMAND_MANAGER, "run", "command_threw",
                mapOf("command" to describe(command), "error" to (e.message ?: e.javaClass.simpleName)), e
            )
            Command.Result.FAILURE
        } finally {
            running = null
        }
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.COMMAND_MANAGER, "run", "command_executed",
            mapOf(
                "command" to describe(command),
                "source" to item.metadata.source.name,
                "result" to result.name,
                "duration_ms" to (System.currentTimeMillis() - started).toString()
            )
        )
        report(command, result, item.metadata, item.onDone)
    }

    private fun report(
        command: Command,
        result: Command.Result,
        metadata: CommandMetadata,
        onDone: ((Command.Result) -> Unit)?
    ) {
        for (listener in listeners) {
            try {
                listener.onCommandExecuted(command, result, metadata)
            } catch (e: Exception) {
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.COMMAND_MANAGER, "report", "listener_failed",
                    mapOf("listener" to listener.javaClass.name, "error" to (e.message ?: e.javaClass.simpleName))
                )
            }
        }
        try {
            onDone?.invoke(result)
        } catch (_: Exception) {
        }
        if (ConfigHelper.isCmdStatusReportEnabled(context)) {
            scope.launch { sendStatus(command, result, metadata) }
        }
    }

    /** Posts one command result to the server's `Remote/CmdStatus`. */
    private fun sendStatus(command: Command, result: Command.Result, metadata: CommandMetadata) {
        try {
            val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
            // Posted like the other files the box sends (LogFlush): a named JSON file on the log host.
            val url = ServerUrlBuilder.buildLogUrl(
                context, ServerDefaults.CMDSTATUS_PGL, "$stamp.cmd", ServerDefaults.LOG_UPLOAD_PATH
            )
            val body = JSONObject()
                .put("command", describe(command))
                .put("class", command.javaClass.simpleName)
                .put("result", result.name)
                .put("source", metadata.source.name)
                .put("priority", metadata.priority.name)
                .put("submittedTs", metadata.timestamp)
                .put("completedTs", System.currentTimeMillis())
            metadata.additionalData.forEach { (k, v) -> body.put(k, v.toString()) }
            val request = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody("application/json".toMediaTypeOrNull()))
                .build()
            http.newCall(request).execute().use { response ->
                MasterLogger.log(
                    if (response.isSuccessful) MasterLogger.Level.INFO else MasterLogger.Level.WARN,
                    MasterLogger.Component.COMMAND_MANAGER, "cmd_status", "cmd_status_sent",
                    mapOf("code" to response.code.toString(), "result" to result.name)
                )
            }
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN, MasterLogger.Component.COMMAND_MANAGER, "cmd_status", "cmd_status_failed",
                mapOf("error" to (e.message ?: e.javaClass.simpleName))
            )
        }
    }

    private fun describe(command: Command): String {
        val text = command.toString()
        // The default toString is "Class@hash": the class name says more.
        return if (text.startsWith(command.javaClass.name + "@")) command.javaClass.simpleName else text
    }

    /** Lower runs first: a higher [CommandPriority] before a lower one. */
    private fun rank(priority: CommandPriority): Int = -priority.ordinal
}
