package com.tallevo.android.motion

/**
 * Counts consecutive positive samples toward a trigger, outside the cooldown
 * and within the daily quota; any other sample resets the count.
 */
object MotionTriggerPolicy {
    data class Outcome(val confirmations: Int, val trigger: Boolean)

    fun observe(
        previous: Int,
        positive: Boolean,
        required: Int,
        now: Long,
        cooldownEnds: Long,
        triggersToday: Int,
        dailyQuota: Int,
    ): Outcome = if (now >= cooldownEnds && triggersToday < dailyQuota && positive) {
        /**
         * With required 3, positives give 1 and 2, and the third triggers and resets to 0, so each
         * trigger needs a fresh run of positives.
         */
        val confirmations = previous + 1
        if (confirmations >= required) Outcome(0, true) else Outcome(confirmations, false)
    } else {
        Outcome(0, false)
    }
}
