package com.tallevo.android.motion

/**
 * Back-off after camera failures of the sampler or the stream. Busy or cancelled runs are no
 * failures. From the [FREE_FAILURES]+1st failure in a row, sampling is suspended for
 * [FIRST_SUSPENSION_MS], doubling with each further failure up to [MAX_SUSPENSION_MS].
 */
object MotionFailurePolicy {

    data class State(val failures: Int, val suspendedUntil: Long)

    const val FREE_FAILURES = 2
    const val FIRST_SUSPENSION_MS = 60_000L
    const val MAX_SUSPENSION_MS = 30 * 60_000L

    /** Reasons that say the camera was busy or the run was called off, not that it failed. */
    val NOT_FAILURES = setOf("cameraBusy", "cameraRecoveryBusy", "cancelled", "cancelledOrTimeout", "queueExpired")

    fun observe(state: State, reason: String, nowMs: Long): State {
        if (reason in NOT_FAILURES) return state
        val failures = state.failures + 1
        if (failures <= FREE_FAILURES) return State(failures, state.suspendedUntil)
        // 3rd failure: 1 min, 4th: 2 min, 5th: 4 min ... capped at 30 min.
        val doublings = (failures - FREE_FAILURES - 1).coerceAtMost(10)
        val wait = (FIRST_SUSPENSION_MS shl doublings).coerceAtMost(MAX_SUSPENSION_MS)
        return State(failures, maxOf(state.suspendedUntil, nowMs + wait))
    }
}
