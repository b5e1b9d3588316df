package com.tallevo.android.command.impl

import kotlin.math.pow

/**
 * A parsed burst — several photos from one terse line:
 * “capture burst count 5 interval 2s xres 1024 yres 768.jpg” fires five
 * captures interval apart from one command.
 */
data class BurstSpec(
    val count: Int,
    val intervalMs: Long,
    /** The image line it repeats, replayed through the trigger path. */
    val imageCommand: String,
    val spread: String = EVEN,
    /**
     * How many photos fire BEFORE the trigger line's own photo —
     * `count 5 before 2` captures two photos a beat apart, then the trigger's
     * photo, then two more. `0` keeps the trigger first, as sent.
     */
    val before: Int = 0,
) {
    init {
        require(before in 0..MAX_BEFORE && before <= count - 1) {
            "before must leave the trigger its own photo"
        }
    }

    /** Photos that fire after the trigger's own photo — the rest of `count`. */
    val after: Int get() = count - 1 - before

    /** Gaps between the photos: fixed ones for those before the trigger's, then spread ones for those after. */
    fun gaps(): List<Long> {
        // One photo has no gaps. With before equal to count − 1, only the fixed gaps remain.
        if (count <= 1) return emptyList()
        val befores = List(before) { BEFORE_GAP_MS }
        if (after <= 0) return befores
        val total = intervalMs * after
        if (spread == EVEN) return befores + List(after) { intervalMs }
        val weights = (0 until after).map { 2.0.pow(it) }
        val sum = weights.sum()
        // Weights double per gap, so gap i takes total·2^i/(2^after−1): for after 3 and interval
        // 3000 that is 1285, 2571 and 5142 ms. Truncation can leave the sum a little under total,
        // and the 100 ms floor can push it over.
        val gaps = weights.map { total * it / sum }.map { it.toLong().coerceAtLeast(MIN_INTERVAL_MS) }
        return befores + if (spread == LEFT) gaps else gaps.reversed()
    }

    companion object {
        const val EVEN = "even"
        const val LEFT = "left"   // last gaps longest
        const val RIGHT = "right" // first gaps longest

        const val DEFAULT_INTERVAL_MS = 3_000L
        /** Gap between the photos fired before the trigger's own, fixed. */
        const val BEFORE_GAP_MS = 500L
        const val MAX_BEFORE = 2
        const val MIN_INTERVAL_MS = 100L

        val SPREADS = setOf(EVEN, LEFT, RIGHT)
        val TERMS: Map<String, Set<String>> = mapOf(
            "spread" to SPREADS,
            "before" to (0..MAX_BEFORE).map(Int::toString).toSet(),
        )

        /** Parsed line, or null when it is not a burst. */
        fun parse(command: String): BurstSpec? = read(command).first

        /** Why a burst line was refused, or null when it parsed or is not a burst. */
        fun refusal(command: String): String? = read(command).second

        private fun read(command: String): Pair<BurstSpec?, String?> {
            val tokens = command.trim().split(Regex("\\s+"))
            // Returns null for both so that a line that is not a burst is told apart from a
            // refused burst.
            if (tokens.size < 2 ||
                !tokens[0].equals("capture", true) ||
                !tokens[1].equals("burst", true)
            ) return null to null

            var idx = 2
            val rest = mutableListOf<String>()
            var count: Int? = null
            var intervalMs: Long? = null
            var spread = EVEN
            var before = 0
            while (idx < tokens.size) {
                val key = tokens[idx].lowercase()
                // A key given as the last token gets a null value and is refused.
                val value = tokens.getOrNull(idx + 1)
                when (key) {
                    "count" -> count = value?.toIntOrNull()?.takeIf { it >= 1 }
                        ?: return null to "count wants a number of photos, at least 1 (got '${value ?: ""}')"
                    "interval" -> {
                        val ms = value?.let(::parseDuration)
                            ?: return null to "interval wants a duration (500ms, 2s, 1m), got '${value ?: ""}'"
                        if (ms < MIN_INTERVAL_MS) return null to "interval below 100 ms"
                        intervalMs = ms
                    }
                    "spread" -> spread = value?.lowercase()?.takeIf { it in SPREADS }
                        ?: return null to "unknown spread '${value ?: ""}': even, left or right"
                    "before" -> before = value?.toIntOrNull()?.takeIf { it in 0..MAX_BEFORE }
                        ?: return null to "before wants 0, 1 or 2, got '${value ?: ""}'"
                    else -> { rest += tokens[idx]; idx++; continue }
                }
                idx += 2
            }
            val n = count ?: return null to "a burst needs count (e.g. count 5)"
            // Checked here so a bad line is refused with a reason instead of the init require
            // throwing.
            if (before > n - 1) return null to "before must leave the trigger its own photo"
            val spec = BurstSpec(
                count = n,
                intervalMs = intervalMs ?: DEFAULT_INTERVAL_MS,
                imageCommand = ("capture image " + rest.joinToString(" ")).trim(),
                spread = spread,
                before = before,
            )
            return spec to null
        }

        /** `2s`, `500ms`, `1m`, or a bare number of seconds (`2 = 2s`). */
        fun parseDuration(text: String): Long? {
            val t = text.lowercase()
            val ms = when {
                // "ms" must be tested before "s", since "500ms" also ends in "s" and would leave
                // "500m" unparsed.
                t.endsWith("ms") -> t.dropLast(2).toLongOrNull()
                t.endsWith("s") -> t.dropLast(1).toLongOrNull()?.times(1_000)
                t.endsWith("m") -> t.dropLast(1).toLongOrNull()?.times(60_000)
                else -> t.toLongOrNull()?.times(1_000)
            }
            // Negative durations give null, and the caller refuses them.
            return ms?.takeIf { it >= 0 }
        }
    }
}
