package com.tallevo.android.smart

/**
 * The plan for one batch: the model input size and the per-frame crop side.
 *
 * When the subject's resolution [expectedPx] is known, the planner predicts
 * the subject's pixels at each candidate input and picks a crop that still
 * keeps it at [TARGET_PX]. No usable resolution → fall back to a fixed crop.
 *
 * Changed boxes set the crop's floor: the crop is never smaller than
 * [changeSide][Companion.plan].
 */
data class AnalysisPlan(
    val input: Int,        // model input px
    val side: Double,      // per-frame crop side
    val reason: String,    // "forced" · "notLearned" · "night" · "learned" · "outOfRange"
    val expectedPx: Double? = null,
) {
    /** The subject's expected size at the network input: [expectedPx]
     *  scaled by input / side. */
    val personInInput: Double?
        get() = expectedPx?.let { it * input / side }

    companion object {
        /** The input sizes the planner may choose from, lowest first. */
        val PLAN_INPUTS: List<Int> = listOf(320, 640, 960)
        /** Minimum acceptable subject resolution at the chosen input. */
        const val MIN_PX = 64.0
        /** What the planner aims the crop for. */
        const val TARGET_PX = 64.0

        /**
         * Per-frame crop, predicted from the subject's learned resolution.
         * [changeSide] is the union of this batch's changed boxes (0 = none);
         * [minSide] is the camera's zoom floor; [resolution] forces a frame
         * size; [available] is the sizes the model actually has.
         */
        fun plan(
            changeSide: Double,
            minSide: Double,
            limit: Double,
            expectedPx: Double?,
            resolution: String,
            available: List<Int>,
            /** Night mode: keep the fixed crop instead of the learned one. */
            night: Boolean = false,
        ): AnalysisPlan? {
            // With no model sizes there is no plan. This check also keeps the !! below from
            // failing.
            if (available.isEmpty()) return null
            // The floor covers both the changed boxes and the zoom floor, but limit wins: minSide
            // 200, changeSide 500 and limit 400 give 400.
            val floor = minSide.coerceAtLeast(changeSide).coerceAtMost(limit)
            // Forced frame size → nothing to learn.
            resolution.toIntOrNull()?.let {
                // Picks the available size nearest the forced one; on a tie, the earlier entry in
                // available wins.
                return AnalysisPlan(available.minByOrNull { m -> kotlin.math.abs(m - it) }!!,
                    floor, "forced", expectedPx)
            }
            val fixedInput =
                SmartDetector.inputFor(floor, changeSide <= minSide, "auto", available)
                    ?: available.first()
            // A zero or negative resolution counts as not learned.
            if (expectedPx == null || expectedPx <= 0) {
                return fixedPlan(fixedInput, floor, expectedPx, "notLearned")
            }
            // Night mode: no learned crop.
            if (night) return fixedPlan(fixedInput, floor, expectedPx, "night")
            // Only planner sizes no larger than the fixed input are tried, in the order available
            // lists them.
            val sizes = available.filter { it in PLAN_INPUTS && it <= fixedInput }
            // The crop always covers the changed boxes. Take the first input
            // whose crop keeps the subject's predicted resolution at
            // TARGET_PX; none does → the fixed plan.
            for (m in sizes) {
                // Example: expectedPx 100 and m 320 give max(0, 500, 228.6) = 500, so px is 64 and
                // the size passes. Any term above expectedPx*m/64 drops px below target unless
                // limit pulls the side back.
                val side = minOf(maxOf(changeSide, expectedPx * m / TARGET_PX, m / 1.4), limit)
                val px = expectedPx * m / side
                if (px >= TARGET_PX) {
                    return AnalysisPlan(m, side, "learned", expectedPx)
                }
            }
            return fixedPlan(fixedInput, floor, expectedPx, "outOfRange")
        }
        private fun fixedPlan(input: Int, side: Double, expectedPx: Double?, reason: String) =
            AnalysisPlan(input, side, reason, expectedPx)
    }
}
