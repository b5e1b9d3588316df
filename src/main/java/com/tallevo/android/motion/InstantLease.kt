package com.tallevo.android.motion

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs an instant capture job and reports how it ended. */
internal object InstantLease {
    /**
     * Launches [body] and calls [onEnd] once the job completes, with the failure
     * reason (null on cancellation) and whether [body] was started.
     */
    fun launch(
        scope: CoroutineScope,
        body: suspend () -> String?,
        onEnd: (failure: String?, ran: Boolean) -> Unit,
    ): Job {
        // Stays false if the job is cancelled before body starts, so onEnd can tell the body never
        // ran.
        val ran = AtomicBoolean(false)
        var failure: String? = null
        val job = scope.launch {
            ran.set(true)
            failure = body()
        }
        job.invokeOnCompletion { cause ->
            val reason = when (cause) {
                null -> failure
                is CancellationException -> null
                else -> cause.message ?: "instantCameraFailed"
            }
            onEnd(reason, ran.get())
        }
        return job
    }
}
