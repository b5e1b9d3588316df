/*
 * Runs one motion test cycle as a queued command that is accepted at most once, and turns it away
 * if it was cancelled first or waited in the queue too long. execute claims the command under the
 * object lock and records its coroutine Job so that cancel and cancelAndJoin can stop a running
 * cycle. started signals acceptance, and completion hands the final result to outside waiters.
 * reject marks the command cancelled and completes it as CANCELLED unless an outcome already
 * exists.
 */
package com.tallevo.android.motion

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.LifecycleOwner
import com.tallevo.android.command.Command
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout

class MotionSampleCommand internal constructor(
    private val request: MotionTestCommand,
    private val now: () -> Long,
    private val runCycle: suspend () -> Unit,
) : Command {
    /**
     * Binds the clock to elapsedRealtime and the cycle to MotionRuntime.test; the internal
     * constructor takes both as parameters.
     */
    constructor(context: Context, owner: LifecycleOwner, request: MotionTestCommand) : this(
        request = request,
        now = { SystemClock.elapsedRealtime() },
        runCycle = { MotionRuntime.test(context, owner, request) },
    )

    init {
        // Cancelling the request routes into this command's cancel.
        request.onCancel = ::cancel
    }

    val started = CompletableDeferred<Unit>()
    val completion = CompletableDeferred<Command.Result>()
    /**
     * Wait time counts from construction; created at 1000 ms and executed at 3100 ms gives 2100,
     * which is not under 2000, so execute rejects it.
     */
    private val enqueuedAt = now()
    private val cancelled = AtomicBoolean(false)
    @Volatile private var execution: Job? = null

    override suspend fun execute(): Command.Result = coroutineScope {
        var accepted = false
        synchronized(this@MotionSampleCommand) {
            // Commands that waited in the queue for 2 seconds or longer are rejected.
            if (
                !started.isCompleted &&
                !isCancelled() &&
                now() - enqueuedAt < 2000L
            ) {
                // Set under the same lock that cancel reads, so a concurrent cancel either sees
                // this Job or makes the check above fail.
                execution = coroutineContext[Job]
                started.complete(Unit)
                accepted = true
            }
        }
        if (!accepted) {
            reject("queueExpired")
            Command.Result.CANCELLED
        } else {
            // withTimeout throws a cancellation subtype after 15000 ms, so timeouts and outside
            // cancellation both reach the first catch.
            val result = try {
                withTimeout(15000L) {
                    runCycle()
                }
                Command.Result.SUCCESS
            } catch (_: CancellationException) {
                request.resultData += "reason" to "cancelledOrTimeout"
                MotionRuntime.reference.invalidate()
                MotionLog.failure("cancelledOrTimeout")
                Command.Result.CANCELLED
            } catch (caught: Exception) {
                // Keeps an earlier reason; otherwise uses the exception message, else
                // "sampleFailed".
                request.resultData += "reason" to (request.resultData["reason"]?.toString() ?: caught.message ?: "sampleFailed")
                MotionLog.failure(caught.message ?: "sampleFailed", caught)
                Command.Result.FAILURE
            } finally {
                execution = null
            }
            completion.complete(result)
            result
        }
    }

    fun reject(reason: String) {
        cancelled.set(true)
        // The first outcome sticks; a later reject only sets the flag.
        if (completion.isCompleted) return
        request.resultData += "reason" to reason
        MotionLog.failure(reason)
        completion.complete(Command.Result.CANCELLED)
    }

    override fun cancel() {
        val active = synchronized(this) {
            cancelled.set(true)
            execution
        }
        active?.cancel()
        // A command execute never accepted is completed here with the queue reason.
        if (!started.isCompleted) reject("queueExpired")
    }

    override fun isCancelled(): Boolean = cancelled.get() || request.isCancelled()

    suspend fun cancelAndJoin() {
        val active = synchronized(this) {
            cancelled.set(true)
            execution
        }
        // Suspends until the cycle's cancellation handling has finished.
        active?.cancelAndJoin()
        if (!started.isCompleted) reject("queueExpired")
    }

    override fun toString(): String = "MotionSampleCommand"
}
