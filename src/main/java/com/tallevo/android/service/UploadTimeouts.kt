package com.tallevo.android.service

import kotlin.math.ceil

/**
 * Per-call HTTP timeouts for uploads. The read budget scales with the body
 * size, clamped to [[MIN_READ_SEC], [MAX_READ_SEC]]; the call budget adds
 * [WRITE_MARGIN_SEC] and is capped at [MAX_CALL_SEC].
 */
object UploadTimeouts {
    const val CONNECT_SEC = 15L

    const val WRITE_SEC = 45L
    const val MIN_READ_SEC = 90L
    const val WRITE_MARGIN_SEC = 60L

    /** Timeouts, in seconds, for one upload call. */
    data class Timeouts(
        val connectSec: Long,
        val writeSec: Long,
        val readSec: Long,
        val callSec: Long,
    )

    /**
     * For example, 1.5 MB gives a 150 s read and a 210 s call. 3 MB gives 300 s, clamped to 240,
     * and the call is capped at 280. Negative sizes count as 0, giving 90 s.
     */
    fun forBody(bytes: Long): Timeouts {
        val readSec = ceil(
            bytes.coerceAtLeast(0L).toDouble() / SLOW_UPLINK_BYTES_PER_SEC
        ).toLong().coerceIn(MIN_READ_SEC, MAX_READ_SEC)
        val callSec = (WRITE_MARGIN_SEC + readSec).coerceAtMost(MAX_CALL_SEC)
        return Timeouts(CONNECT_SEC, WRITE_SEC, readSec, callSec)
    }

    /** Body bytes per second assumed when sizing the read timeout. */
    const val SLOW_UPLINK_BYTES_PER_SEC = 10_000L

    /**
     * This is below WRITE_MARGIN_SEC + MAX_READ_SEC (300), so the cap applies to the largest
     * bodies.
     */
    const val MAX_CALL_SEC = 280L
    const val MAX_READ_SEC = 240L
}
