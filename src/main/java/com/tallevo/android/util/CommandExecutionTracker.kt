package com.tallevo.android.util

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Global Command Execution Serialization Tracker
 *
 * ARCHITECTURE:
 * - Prevents concurrent execution of the same (normalized) command
 * - Tracks execution time with cooldown to prevent rapid re-execution
 * - Blocks if the command is currently running or still in its cooldown
 * - Automatic cleanup of stale entries (running for more than 5 minutes)
 *
 * USAGE:
 * ```
 * val tracker = CommandExecutionTracker.getInstance(context)
 * val exec = tracker.tryStartExecution(command)
 * if (exec != null) {
 *     try {
 *         // Execute command
 *     } finally {
 *         tracker.completeExecution(exec)
 *     }
 * }
 * ```
 */
class CommandExecutionTracker private constructor(private val context: Context) {

    companion object {
        private const val TAG = "CommandExecTracker"
        private const val COOLDOWN_MS = 5000L  // 5 seconds cooldown between command executions
        private const val CLEANUP_INTERVAL_MS = 60000L  // Clean up every 60 seconds
        private const val MAX_TRACKING_TIME_MS = 300000L  // Remove entries older than 5 minutes (stale execution)

        @Volatile
        private var instance: CommandExecutionTracker? = null

        fun getInstance(context: Context): CommandExecutionTracker {
            return instance ?: synchronized(this) {
                // Holding only the application context keeps the process-wide singleton from
                // retaining an Activity. The second null check inside the lock, together with
                // @Volatile, stops two threads from each creating an instance.
                instance ?: CommandExecutionTracker(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Represents a single command execution with timing information
     */
    data class CommandExecution(
        val command: String,
        val normalizedCommand: String,
        val startTime: Long,
        var endTime: Long? = null,
        val requestId: String = generateRequestId()
    ) {
        val durationMs: Long? get() = if (endTime != null) endTime!! - startTime else null
        val ageMs: Long get() = System.currentTimeMillis() - startTime
        val isCompleted: Boolean get() = endTime != null

        /**
         * A second call overwrites endTime, which restarts the cooldown from that later moment.
         */
        fun markCompleted() {
            endTime = System.currentTimeMillis()
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.CRON_SCHEDULER,
                "mark_completed",
                "command_execution_completed",
                mapOf(
                    "request_id" to requestId,
                    "duration_ms" to durationMs.toString(),
                    "command" to "<redacted>"
                )
            )
        }

        companion object {
            /**
             * One counter is shared by all executions and only changes under the companion's lock.
             * Two ids made in the same millisecond still differ, as cmd_<ms>_0 and cmd_<ms>_1.
             */
            private var counter = 0L
            private fun generateRequestId(): String =
                synchronized(this) { "cmd_${System.currentTimeMillis()}_${counter++}" }
        }
    }

    /**
     * Tracks active and recent executions, indexed by normalized command
     */
    private val executions = ConcurrentHashMap<String, CommandExecution>()

    @Volatile
    private var cleanupJobStarted = false

    init {
        // Start background cleanup job once
        startCleanupJob()
    }

    /**
     * Normalize command for tracking purposes
     * Removes variable timing values (like intervals) to track similar commands together
     */
    private fun normalizeCommand(command: String): String {
        // Both words must appear. For example, "burst 3 interval 10s" and "burst 3 interval 2m"
        // both become "burst 3 interval X" and so block each other. The regex only matches whole
        // digits followed by s, m or h, so a value like "1.5s" is left as it is. All other
        // commands are tracked by their exact text.
        return if (command.contains("burst") && command.contains("interval")) {
            // For burst commands, normalize the interval value
            command.replace(Regex("interval\\s+\\d+[smh]"), "interval X")
        } else {
            command
        }
    }

    /**
     * Attempt to start execution for a command.
     *
     * @return CommandExecution if execution can proceed, null if blocked
     */
    @Synchronized
    fun tryStartExecution(command: String): CommandExecution? {
        val normalizedCmd = normalizeCommand(command)
        val currentTime = System.currentTimeMillis()

        // Check existing execution
        val existing = executions[normalizedCmd]

        if (existing != null) {
            val currentExecutionTime = currentTime - existing.startTime
            // This is the time elapsed since completion, not the time left. It is null while the
            // entry is still running.
            val cooldownRemaining = if (existing.endTime != null) {
                currentTime - existing.endTime!!
            } else {
                null
            }

            // Case 1: Command currently running
            if (!existing.isCompleted) {
                val ageMs = existing.ageMs
                // Check if execution is too old (stale)
                if (ageMs > MAX_TRACKING_TIME_MS) {
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        MasterLogger.Component.CRON_SCHEDULER,
                        "try_start_execution",
                        "stale_execution_detected",
                        mapOf(
                            "age_ms" to ageMs.toString(),
                            "max_tracking_ms" to MAX_TRACKING_TIME_MS.toString(),
                            "action" to "allowing_new_execution"
                        )
                    )
                    // Remove stale entry and allow new execution
                    executions.remove(normalizedCmd)
                } else {
                    // Still running normally, block this execution
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        MasterLogger.Component.CRON_SCHEDULER,
                        "try_start_execution",
                        "command_already_running",
                        mapOf(
                            "time_since_start_ms" to currentExecutionTime.toString(),
                            "request_id" to existing.requestId,
                            "action" to "blocking"
                        )
                    )
                    return null
                }
            } else {
                // Case 2: Command completed but still in cooldown
                if (cooldownRemaining != null && cooldownRemaining < COOLDOWN_MS) {
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        MasterLogger.Component.CRON_SCHEDULER,
                        "try_start_execution",
                        "command_in_cooldown",
                        mapOf(
                            "time_since_completion_ms" to cooldownRemaining.toString(),
                            "cooldown_ms" to COOLDOWN_MS.toString(),
                            "request_id" to existing.requestId,
                            "action" to "blocking"
                        )
                    )
                    return null
                }

                // Case 3: Cooldown expired, allow execution
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.CRON_SCHEDULER,
                    "try_start_execution",
                    "cooldown_expired",
                    mapOf(
                        "time_since_completion_ms" to cooldownRemaining.toString(),
                        "previous_request_id" to existing.requestId,
                        "action" to "allowing_new_execution"
                    )
                )
                // Remove old entry before creating new one
                executions.remove(normalizedCmd)
            }
        }

        // Start new execution
        val newExecution = CommandExecution(
            command = command,
            normalizedCommand = normalizedCmd,
            startTime = currentTime
        )
        // Any entry still present for this key is replaced, so only the newest execution is
        // tracked.
        executions[normalizedCmd] = newExecution

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.CRON_SCHEDULER,
            "try_start_execution",
            "execution_started",
            mapOf(
                "request_id" to newExecution.requestId,
                "active_commands" to executions.size.toString()
            )
        )
        return newExecution
    }

    /**
     * Mark execution as completed and start cooldown period
     */
    fun completeExecution(execution: CommandExecution) {
        // The entry is kept in the map so the cooldown check can see its endTime. If the entry was
        // already replaced or cleared, this only changes the detached object.
        execution.markCompleted()
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.CRON_SCHEDULER,
            "complete_execution",
            "execution_marked_completed",
            mapOf(
                "request_id" to execution.requestId,
                "duration_ms" to execution.durationMs.toString(),
                "remaining_cooldown_ms" to COOLDOWN_MS.toString()
            )
        )
    }

    /**
     * Mark the execution with the given request id as completed
     */
    fun completeExecutionById(requestId: String) {
        // This is a linear scan over all entries. An id that is no longer tracked does nothing.
        executions.values.firstOrNull { it.requestId == requestId }?.let {
            completeExecution(it)
        }
    }

    /**
     * Start background cleanup job (once)
     */
    private fun startCleanupJob() {
        // The constructor is only reached through getInstance, so this guard and the single
        // instance together start one loop per process.
        if (cleanupJobStarted) return
        cleanupJobStarted = true

        // The loop is not tied to any lifecycle and runs until the process ends.
        GlobalScope.launch(Dispatchers.Default) {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.CRON_SCHEDULER,
                "start_cleanup_job",
                "cleanup_job_started",
                mapOf("interval_ms" to CLEANUP_INTERVAL_MS.toString())
            )

            while (true) {
                // The wait comes before the work, so the first cleanup runs 60 s after creation.
                // The catch keeps the loop alive after a failed pass.
                try {
                    delay(CLEANUP_INTERVAL_MS)
                    performCleanup()
                } catch (e: Exception) {
                    ExceptionHandler.handle(context, "CommandExecTracker", "cleanup job", e,
                        "Error in CommandExecutionTracker cleanup job")
                }
            }
        }
    }

    /**
     * Clean up stale and completed entries
     */
    @Synchronized
    private fun performCleanup() {
        val currentTime = System.currentTimeMillis()
        val toRemove = mutableListOf<String>()

        // Keys are collected first and removed after the scan, so nothing is removed while the map
        // is being iterated.
        executions.forEach { (cmd, exec) ->
            val shouldRemove = if (exec.isCompleted) {
                // Completed: remove once the cooldown has passed
                (exec.endTime?.let { currentTime - it } ?: 0L) >= COOLDOWN_MS
            } else {
                // Running: remove if way too old
                exec.ageMs > MAX_TRACKING_TIME_MS
            }

            if (shouldRemove) {
                toRemove.add(cmd)
            }
        }

        if (toRemove.isNotEmpty()) {
            toRemove.forEach { cmd ->
                val execution = executions.remove(cmd)
                // The entry may already be gone by now, in which case the logged fields read
                // "null".
                MasterLogger.log(
                    MasterLogger.Level.DEBUG,
                    MasterLogger.Component.CRON_SCHEDULER,
                    "perform_cleanup",
                    "execution_cleaned_up",
                    mapOf(
                        "request_id" to "${execution?.requestId}",
                        "was_completed" to "${execution?.isCompleted}",
                        "age_ms" to "${execution?.ageMs}"
                    )
                )
            }
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.CRON_SCHEDULER,
                "perform_cleanup",
                "cleanup_completed",
                mapOf(
                    "removed_count" to toRemove.size.toString(),
                    "remaining_count" to executions.size.toString()
                )
            )
        }
    }

    /**
     * Get current status for debugging/monitoring
     */
    fun getStats(): Map<String, Any> {
        val currentTime = System.currentTimeMillis()
        val running = executions.values.count { !it.isCompleted }
        // This also counts completed entries whose cooldown has ended but which cleanup has not
        // yet removed, for up to 60 s.
        val completedRecent = executions.values.count { it.isCompleted }
        // This is the age of the entry with the earliest start, reported as 0 when nothing is
        // tracked.
        val oldestEntry = executions.values.minByOrNull { it.startTime }?.let {
            currentTime - it.startTime
        }

        return mapOf(
            "total_tracked" to executions.size,
            "active_executions" to running,
            "completed_in_cooldown" to completedRecent,
            "oldest_execution_age_ms" to (oldestEntry ?: 0L)
        )
    }

    /**
     * Force clear all tracked executions (for debugging/testing)
     */
    fun forceCleanAll() {
        val count = executions.size
        // Running entries are dropped too, so the same command can start again at once.
        executions.clear()
        MasterLogger.log(
            MasterLogger.Level.WARN,
            MasterLogger.Component.CRON_SCHEDULER,
            "force_clean_all",
            "all_executions_cleared",
            mapOf("cleared_count" to count.toString())
        )
    }
}
