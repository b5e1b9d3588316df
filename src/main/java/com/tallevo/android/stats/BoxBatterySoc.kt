/*
 * Keeps a running state-of-charge estimate for the box battery across stats updates, stored as one
 * JSON string in private shared preferences. update checks the voltage and currents and builds an
 * LfpSoc.Reading. It reuses the stored state only if that state has the same battery id as the
 * label from NfcManager. It then either seeds a new state with LfpSoc.initial or advances the old
 * one with LfpSoc.step, and saves, logs and returns the result. last rebuilds a Reading from the
 * saved JSON without stepping. Both methods are synchronized on the object, so the load, step and
 * save sequence never interleaves.
 */
package com.tallevo.android.stats

import android.content.Context
import com.tallevo.android.data.PwBeStats
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.util.MasterLogger
import org.json.JSONObject
import java.util.Locale

/**
 * State-of-charge estimate for the box battery, persisted in shared
 * preferences together with the id of the battery it belongs to.
 */
object BoxBatterySoc {

    private const val PREFS = "box_battery_soc"
    private const val KEY_STATE = "state"
    private const val TAG = "BoxBatterySoc"

    data class Reading(
        val percent: Double,
        val voltagePercent: Double,
        val anchor: LfpSoc.Anchor,
        val anchorAtMs: Long,
        val updatedAtMs: Long,
        val capacityMah: Int,
        val capacityFromLabel: Boolean,
        val uncountedS: Long,
    ) {
        /**
         * Truncates toward zero, so 50.5 percent of 12000 mAh gives 6060.
         */
        val remainingMah: Int get() = (percent * capacityMah / 100.0).toInt()
    }

    /** Apply one stats update and return the new estimate. */
    @Synchronized
    fun update(
        context: Context,
        stats: PwBeStats,
        nowMs: Long = System.currentTimeMillis(),
    ): Reading? {
        val currents = stats.currents ?: return null
        val voltage = stats.batteryVoltage
        // On a rejected update, nothing is saved, and the stored state stays as it was.
        if (voltage.isInfinite() || voltage.isNaN() || voltage <= 0) return null

        val labelInfo = NfcManager.getStoredBattery(context)
        // Falls back to DEFAULT_CAPACITY_MAH when no label is stored or the label has no nominal
        // capacity.
        val capacity = labelInfo?.nominalCapacityMah ?: DEFAULT_CAPACITY_MAH

        // The temperature comes from the stats average if it is finite. Otherwise it comes from
        // BoxClimate, which returns null once its reading is two hours old or more, so celsius may
        // be null.
        val reading = LfpSoc.Reading(
            atMs = nowMs,
            periodS = stats.periodSeconds.toLong(),
            volts = voltage.toDouble(),
            amps = currents.bat.toDouble(),
            celsius = stats.environment?.tempAvg?.takeIf { t ->
                !t.isInfinite() && !t.isNaN()
            }?.toDouble() ?: BoxClimate.temperature(nowMs),
        )

        val stored = load(context)
        val matchingState = stored?.takeIf {
            // With no stored label, only state that was saved without a label id matches. A
            // different id discards the stored state, and the next step reseeds.
            it.optString("batteryId", "") == (labelInfo?.id ?: "")
        }
        val previous = matchingState?.let { stateOf(it) }
        val step = if (previous == null) {
            val seed = LfpSoc.initial(reading)
            // A freshly seeded state reports its own percent as the voltage percent and no
            // uncounted time.
            LfpSoc.Step(state = seed, voltagePercent = seed.percent, uncountedS = 0)
        } else {
            LfpSoc.step(previous, reading, capacity)
        }
        val state = step.state

        // Every key that stateOf requires must be written here, or the next load fails to parse
        // and the estimate reseeds.
        JSONObject().apply {
            put("percent", state.percent)
            put("hysteresis", state.hysteresis)
            put("anchor", state.anchor.name)
            put("anchorAtMs", state.anchorAtMs)
            put("updatedAtMs", state.updatedAtMs)
            put("voltagePercent", step.voltagePercent)
            put("capacityMah", capacity)
            put("capacityFromLabel", labelInfo?.nominalCapacityMah != null)
            put("batteryId", labelInfo?.id ?: "")
        }.let { save(context, it) }

        // Logs when the state is first seeded or reseeded, when the anchor changes, or when the
        // step reports uncounted seconds.
        if (previous == null || previous.anchor != state.anchor || step.uncountedS > 0) {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "soc_anchor",
                mapOf(
                    "percent" to "%.1f".format(Locale.ROOT, state.percent),
                    "voltage_percent" to "%.1f".format(Locale.ROOT, step.voltagePercent),
                    "anchor" to state.anchor.name,
                    "previous" to (previous?.anchor?.name ?: "none"),
                    "uncounted_s" to step.uncountedS.toString(),
                ),
            )
        }

        return Reading(
            percent = state.percent,
            voltagePercent = step.voltagePercent,
            anchor = state.anchor,
            anchorAtMs = state.anchorAtMs,
            updatedAtMs = state.updatedAtMs,
            capacityMah = capacity,
            capacityFromLabel = labelInfo?.nominalCapacityMah != null,
            uncountedS = step.uncountedS,
        )
    }

    @Synchronized
    fun last(context: Context): Reading? {
        val json = load(context) ?: return null
        val state = stateOf(json) ?: return null
        // The saved JSON stores no uncounted time, so uncountedS is always 0 here. A missing
        // voltagePercent falls back to the stored percent.
        return Reading(
            percent = state.percent,
            voltagePercent = json.optDouble("voltagePercent", state.percent),
            anchor = state.anchor,
            anchorAtMs = state.anchorAtMs,
            updatedAtMs = state.updatedAtMs,
            capacityMah = json.optInt("capacityMah", DEFAULT_CAPACITY_MAH),
            capacityFromLabel = json.optBoolean("capacityFromLabel", false),
            uncountedS = 0,
        )
    }

    private fun stateOf(json: JSONObject): LfpSoc.State? {
        // A missing key or an unknown anchor name yields null. update then reseeds, and last
        // returns null.
        return runCatching {
            LfpSoc.State(
                percent = json.getDouble("percent"),
                hysteresis = json.getDouble("hysteresis"),
                anchor = LfpSoc.Anchor.valueOf(json.getString("anchor")),
                anchorAtMs = json.getLong("anchorAtMs"),
                updatedAtMs = json.getLong("updatedAtMs"),
            )
        }.getOrNull()
    }

    private fun load(context: Context): JSONObject? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_STATE, null) ?: return null
        // Text that does not parse as JSON is treated the same as no saved state.
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    private fun save(context: Context, json: JSONObject) {
        // commit writes synchronously, so the state is stored before update returns.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_STATE, json.toString()).commit()
    }

    /** Capacity assumed when the pack label gives none. */
    const val DEFAULT_CAPACITY_MAH = 12000
}
