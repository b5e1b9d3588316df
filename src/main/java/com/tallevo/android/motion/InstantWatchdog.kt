package com.tallevo.android.motion

/**
 * Detects a stream that has stopped delivering frames.
 */
internal object InstantWatchdog {
    const val CHECK_MS = 30_000L
    const val FIRST_FRAME_MS = 25_000L
    const val MIN_GAP_MS = 15_000L
    const val START_LOST_MS = 10_000L

    /**
     * Returns why a started session looks stalled, or null: no first frame
     * within [FIRST_FRAME_MS], or no frame for longer than [MIN_GAP_MS] or
     * five times [frameMaxMs], whichever is greater.
     */
    fun stalled(
        nowMs: Long,
        sessionStartedMs: Long,
        lastFrameMs: Long,
        frameMaxMs: Int,
    ): String? {
        // A start time of zero or less means no session, which is never stalled.
        if (sessionStartedMs <= 0L) return null
        if (lastFrameMs <= 0L) {
            return "noFirstFrame".takeIf { nowMs - sessionStartedMs > FIRST_FRAME_MS }
        }
        // frameMaxMs 4000 gives a 20000 ms gap; 2000 gives 10000, raised to the 15000 floor. The
        // 5L keeps the product in Long.
        val gapMs = maxOf(MIN_GAP_MS, frameMaxMs * 5L)
        return "framesStopped".takeIf { nowMs - lastFrameMs > gapMs }
    }

    /** Whether a request made at [requestedMs] is still within [START_LOST_MS]. */
    fun startPending(requestedMs: Long, nowMs: Long): Boolean =
        requestedMs > 0L && nowMs - requestedMs < START_LOST_MS
}
