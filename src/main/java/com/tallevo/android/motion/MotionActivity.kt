package com.tallevo.android.motion

import java.util.LinkedHashMap

/**
 * Activity profile of motion states, kept as durations rather than counts: milliseconds spent
 * per state/reason key, plus the number of analyses since the last summary.
 */
internal class MotionActivity(
    private val clock: () -> Long,
) {
    data class Change(val from: String?, val to: String, val afterMs: Long)

    data class Summary(
        val current: String?,
        val currentSinceMs: Long,
        val timeInStateMs: Map<String, Long>,
        val analyses: Long,
    )

    private var key: String? = null
    private var since: Long = 0L

    private val spent = LinkedHashMap<String, Long>()
    private var segmentStart: Long = 0L
    private var analyses: Long = 0

    /** Records one reading. Returns null when the key is unchanged. */
    fun observe(state: String, reason: String): Change? {
        val next = key(state, reason)
        if (next == key) return null

        val now = clock()
        // Time since the last boundary is credited to the outgoing key before the key changes.
        key?.let { spent[it] = (spent[it] ?: 0L) + (now - segmentStart) }
        // The first reading has no previous state, so afterMs is 0.
        val change = Change(from = key, to = next, afterMs = if (key == null) 0L else now - since)

        key = next
        segmentStart = now
        since = now
        return change
    }

    /** Closes the running segment, returns the accumulated times and resets them. */
    fun summary(): Summary {
        val now = clock()
        key?.let { spent[it] = (spent[it] ?: 0L) + (now - segmentStart) }
        // Only the segment start moves here; since is kept, so currentSinceMs spans summaries
        // while timeInStateMs covers only time since the last summary.
        segmentStart = now

        val result = Summary(
            current = key,
            currentSinceMs = if (key == null) 0L else now - since,
            timeInStateMs = LinkedHashMap(spent),
            analyses = analyses,
        )
        spent.clear()
        analyses = 0
        return result
    }

    fun countAnalysis() {
        analyses++
    }

    companion object {
        /**
         * Builds the `state/reason` key; ARMED with reason `sampling` is reported as `ARMED/ready`.
         */
        fun key(state: String, reason: String) =
            if (state == "ARMED" && reason == "sampling") "ARMED/ready" else "$state/$reason"

        fun format(timeInStateMs: Map<String, Long>): String =
            timeInStateMs.entries.joinToString(",") { "${it.key}=${it.value / 1000}s" }
    }
}
