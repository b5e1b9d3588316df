package com.tallevo.android.util

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.abs

/**
 * Shared, persistent battery-consumption tracker.
 *
 * All aggregates live in plain SharedPreferences, never in any in-memory-only
 * field, so one "since last reset" window spans every [sample] call.
 *
 *  - **Sampled current**, gated on Discharging so a charging reading never
 *    inflates the min/max/average.
 *  - **Charge-counter drain** (primary average source), always a DIFFERENCE
 *    between two consecutive samples. Short total windows would quantize the
 *    counter's resolution into meaningless rates, hence [MIN_COUNTER_TIME_MS].
 *
 * [sample] only reads battery state ([BatteryInfoProvider.getBatteryInfo]) and
 * persists the result.
 */
object PowerConsumptionTracker {

    private const val PREFS_NAME = "PowerConsumptionTracker"
    private const val TAG = PREFS_NAME

    private const val KEY_MIN_MA = "min_ma"
    private const val KEY_MAX_MA = "max_ma"
    // Accumulators, not the derived average — recording a new sample is
    // add-and-increment rather than fetching any previously-derived value back out.
    private const val KEY_SUM_MA = "sum_ma"

    private const val KEY_SAMPLE_COUNT = "sample_count"
    private const val KEY_LAST_SAMPLE_TS = "last_sample_ts"
    // Charging state of the previous sample, stored alongside KEY_LAST_SAMPLE_TS
    // so the next pair can tell whether either end was charging.
    private const val KEY_LAST_WAS_CHARGING = "last_was_charging"
    // Charge-counter accumulators: sum of counter drops between consecutive
    // non-charging samples for KEY_DISCHARGED_MAH, counter rises for pairs with
    // a charging end for KEY_CHARGED_MAH, and the elapsed real-time gaps
    // between those same pairs.
    private const val KEY_DISCHARGED_MAH = "discharged_mah"
    private const val KEY_DISCHARGE_TIME_MS = "discharge_time_ms"
    private const val KEY_CHARGED_MAH = "charged_mah"
    private const val KEY_CHARGE_TIME_MS = "charge_time_ms"
    private const val KEY_LAST_COUNTER_MAH = "last_counter_mah"

    // Minimum accumulated discharge time before the charge-counter average is
    // used in getSummary().
    private const val MIN_COUNTER_TIME_MS = 30L * 60 * 1000
    // Upper bound on a plausible current; anything at or above it is treated
    // as corrupt sensor state and dropped.
    private const val MAX_PLAUSIBLE_MA = 10_000
    // Longest gap between two samples that still forms a counter pair. 2 hours.
    private const val MAX_GAP_MS = 2L * 60 * 60 * 1000

    /**
     * applicationContext so every caller's Context resolves to the same preference file.
     */
    private fun getPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

    /**
     * Takes one battery sample and folds it into the running min/max/avg. `@Synchronized`
     * so this read-modify-write never interleaves between callers on different threads.
     *
     * Only a discharging current within 1 until [MAX_PLAUSIBLE_MA] counts toward the
     * min/max/avg itself — the charge-counter pair accumulation below runs for every sample
     * regardless, and the counter anchor always advances.
     */
    @Synchronized
    fun sample(context: Context) {
        // Any failure reading battery state or preferences is logged, and the whole sample is
        // dropped.
        try {
            val info = BatteryInfoProvider.getBatteryInfo(context)
            val prefs = getPrefs(context)
            val editor = prefs.edit()
            val nowMs = System.currentTimeMillis()

            // One status read per sample decides what counts as drain.
            val isDischarging = info.status == "Discharging"

            // Unsigned magnitude, gated on Discharging (not just current > 0)
            // so a charging reading can't inflate MAX.
            val absCurrentMa = abs(info.current)
            // The range drops zero and anything from MAX_PLAUSIBLE_MA up. abs(Int.MIN_VALUE) stays
            // negative and is dropped too.
            if (isDischarging && absCurrentMa in 1 until MAX_PLAUSIBLE_MA) {
                // KEY_MIN_MA defaults to -1 (not 0) so the very first real sample
                // always wins the < comparison; preferences have no "unset"
                // sentinel other than an out-of-band value like this.
                val currentMin = prefs.getInt(KEY_MIN_MA, -1)
                if (currentMin < 0 || absCurrentMa < currentMin) {
                    editor.putInt(KEY_MIN_MA, absCurrentMa)
                }
                val currentMax = prefs.getInt(KEY_MAX_MA, 0)
                if (absCurrentMa > currentMax) {
                    editor.putInt(KEY_MAX_MA, absCurrentMa)
                }
                // A Long sum so the running total does not overflow over many samples.
                editor.putLong(KEY_SUM_MA, prefs.getLong(KEY_SUM_MA, 0L) + absCurrentMa)
                editor.putInt(KEY_SAMPLE_COUNT, prefs.getInt(KEY_SAMPLE_COUNT, 0) + 1)
            }

            // Charge-counter pair accumulation between the previous sample and
            // this one. A pair where neither end was charging and the counter
            // dropped counts as discharge; a pair with a charging end where the
            // counter rose counts as charge. Pairs with an implausible rate or a
            // gap outside 1..MAX_GAP_MS are skipped.
            val lastTs = prefs.getLong(KEY_LAST_SAMPLE_TS, 0L)
            val lastCounter = prefs.getInt(KEY_LAST_COUNTER_MAH, -1)
            val lastWasCharging = prefs.getBoolean(KEY_LAST_WAS_CHARGING, false)
            val dtMs = nowMs - lastTs
            // Needs a prior sample (lastTs > 0), a stored anchor (-1 means none) and a reported
            // counter. A dtMs of at least 1 keeps the division below from dividing by zero. A
            // clock stepped backwards or a gap over two hours skips the pair.
            if (lastTs > 0 && lastCounter >= 0 &&
                info.chargeCounter > 0 && dtMs in 1..MAX_GAP_MS
            ) {
                val deltaMah = lastCounter - info.chargeCounter
                // This is the drop per hour in mA, truncated: 5 mAh over 60,000 ms gives 3,600,000
                // * 5 / 60,000 = 300. It is negative when the counter rose.
                val rateMaH = 3600L * 1000L * deltaMah / dtMs
                // A deltaMah of 0 still qualifies, so an idle pair adds its time with no charge
                // and pulls the counter average down.
                if (!lastWasCharging && !info.isCharging &&
                    deltaMah >= 0 && rateMaH < MAX_PLAUSIBLE_MA
                ) {
                    editor.putLong(
                        KEY_DISCHARGED_MAH,
                        prefs.getLong(KEY_DISCHARGED_MAH, 0L) + deltaMah
                    )
                    editor.putLong(
                        KEY_DISCHARGE_TIME_MS,
                        prefs.getLong(KEY_DISCHARGE_TIME_MS, 0L) + dtMs
                    )
                } else if ((lastWasCharging || info.isCharging) &&
                    deltaMah < 0 && -rateMaH < MAX_PLAUSIBLE_MA
                ) {
                    // deltaMah is negative here, so subtracting it adds the rise in mAh.
                    editor.putLong(
                        KEY_CHARGED_MAH,
                        prefs.getLong(KEY_CHARGED_MAH, 0L) - deltaMah
                    )
                    editor.putLong(
                        KEY_CHARGE_TIME_MS,
                        prefs.getLong(KEY_CHARGE_TIME_MS, 0L) + dtMs
                    )
                }
                // Any other pair is dropped entirely — but the anchor still
                // advances below so the NEXT pair measures cleanly.
            }
            // Runs whether or not the pair counted, even when the counter is unreported, so the
            // next pair always starts from this sample.
            editor.putInt(KEY_LAST_COUNTER_MAH, info.chargeCounter)
            editor.putLong(KEY_LAST_SAMPLE_TS, nowMs)
            editor.putBoolean(KEY_LAST_WAS_CHARGING, info.isCharging)
            // All puts of this sample go out in one apply(). If anything above throws, none of
            // them are written.
            editor.apply()
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "power_sample_failed", mapOf("error" to (e.message ?: "unknown"))
            )
        }
    }

    data class Summary(
        val minMa: Int,
        val maxMa: Int,
        val avgMa: Int,
        /** Where [avgMa] came from: "chargeCounter" (charge-counter pairs),
         * "samples" (sample mean) or "none" (no data yet). */
        val avgSource: String,
        val sampleCount: Int,
        val dischargedMah: Long,
        val dischargeTimeS: Long,
        val chargedMah: Long,
        val chargeTimeS: Long
    )

    /** Current since-last-[reset] aggregates. `@Synchronized` for the same
     * reason [sample] is — never reads a torn write if read concurrently with
     * a [sample] running on another thread.
     *
     * avgMa comes from the charge-counter pair accumulators when at least
     * [MIN_COUNTER_TIME_MS] of discharge time was accumulated, otherwise from
     * the sample sums — labeled in [Summary.avgSource]. */
    @Synchronized
    fun getSummary(context: Context): Summary {
        val prefs = getPrefs(context)
        val sampleCount = prefs.getInt(KEY_SAMPLE_COUNT, 0)
        /**
         * The -1 unset marker reads as 0 here.
         */
        val minMa = prefs.getInt(KEY_MIN_MA, -1).coerceAtLeast(0)
        val maxMa = prefs.getInt(KEY_MAX_MA, 0)
        val dischargedMah = prefs.getLong(KEY_DISCHARGED_MAH, 0L)
        val dischargeTimeMs = prefs.getLong(KEY_DISCHARGE_TIME_MS, 0L)
        /**
         * 150 mAh over 3,600,000 ms gives 3,600,000 * 150 / 3,600,000 = 150 mA. Below 30 minutes
         * of discharge time the sample mean is used instead.
         */
        val counterAvg = if (dischargeTimeMs >= MIN_COUNTER_TIME_MS) {
            (3600L * 1000L * dischargedMah / dischargeTimeMs).toInt()
        } else null
        /**
         * Integer mean, truncated toward zero.
         */
        val sampleAvg = if (sampleCount > 0) {
            (prefs.getLong(KEY_SUM_MA, 0L) / sampleCount).toInt()
        } else null
        /**
         * The counter average wins whenever it exists, even if sample data is also present.
         */
        val (avgMa, avgSource) = when {
            counterAvg != null -> counterAvg to "chargeCounter"
            sampleAvg != null -> sampleAvg to "samples"
            else -> 0 to "none"
        }
        return Summary(
            minMa = minMa,
            maxMa = maxMa,
            avgMa = avgMa,
            avgSource = avgSource,
            sampleCount = sampleCount,
            dischargedMah = dischargedMah,
            dischargeTimeS = dischargeTimeMs / 1000,
            chargedMah = prefs.getLong(KEY_CHARGED_MAH, 0L),
            chargeTimeS = prefs.getLong(KEY_CHARGE_TIME_MS, 0L) / 1000
        )
    }

    /** Clears all aggregates and starts a fresh window. KEY_LAST_SAMPLE_TS,
     * KEY_LAST_COUNTER_MAH and KEY_LAST_WAS_CHARGING are NOT cleared — the
     * very next [sample] call folds in exactly one pair across the gap. */
    @Synchronized
    fun reset(context: Context) {
        // Because the anchor is kept, the next sample pairs with the one taken before reset if the
        // gap is within MAX_GAP_MS, and that pair lands in the new window.
        getPrefs(context).edit()
            .putInt(KEY_MIN_MA, -1)
            .putInt(KEY_MAX_MA, 0)
            .putLong(KEY_SUM_MA, 0L)
            .putInt(KEY_SAMPLE_COUNT, 0)
            .putLong(KEY_DISCHARGED_MAH, 0L)
            .putLong(KEY_DISCHARGE_TIME_MS, 0L)
            .putLong(KEY_CHARGED_MAH, 0L)
            .putLong(KEY_CHARGE_TIME_MS, 0L)
            .apply()
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "power_counters_reset", mapOf("status" to "aggregates_reset_snapshot_kept")
        )
    }
}
