package com.tallevo.android.util

import android.content.Context
import android.content.SharedPreferences

import com.tallevo.android.ble.BleManager
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.stats.PwBeCollector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Battery-protection charge limit for the PW-BE peripheral.
 *
 *  - charge as normal while the battery level is below the threshold,
 *  - stop charging by cutting the 5 V rail at ≥ threshold,
 *  - resume when the level falls to ≤ threshold − 5 (hysteresis, avoids cycling),
 *  - a hard safety floor (≤ 30 %) ALWAYS re-enables the rail.
 *
 * Opt-in and OFF by default. A cut is sent with a TTL so the rail comes back
 * on its own if nobody restores it.
 *
 * A firmware that answers "unknown_cmd" is reported as ERROR_FIRMWARE_TOO_OLD.
 */
object ChargeLimitManager {

    private const val TAG = "ChargeLimitManager"
    private const val PREFS = "charge_limit"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_THRESHOLD = "threshold"
    /**
     * A missing key reads as "on", so a fresh install is never treated as cut.
     */
    private const val KEY_RAIL_ON = "rail_on"          // last-known rail state
    private const val KEY_LAST_APPLIED = "last_applied_ms"
    private const val KEY_LAST_ERROR = "last_error"

    const val DEFAULT_THRESHOLD_PERCENT = 80
    const val MIN_THRESHOLD_PERCENT = 50
    const val MAX_THRESHOLD_PERCENT = 95
    const val HYSTERESIS_PERCENT = 5
    /** Hard backstop: at/below this charge always flows regardless of mode. */
    const val SAFETY_FLOOR_PERCENT = 30
    /** Cut TTL sent so an unwatched rail comes back on its own. */
    const val CUT_TTL_SECONDS = 10_800   // 3 h

    /** Firmware rejected the rail command as unknown. */
    const val ERROR_FIRMWARE_TOO_OLD = "fw_too_old"

    internal fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    /**
     * Clamped on read as well, so a stored value outside 50..95 is never used as is.
     */
    fun threshold(context: Context): Int =
        prefs(context).getInt(KEY_THRESHOLD, DEFAULT_THRESHOLD_PERCENT)
            .coerceIn(MIN_THRESHOLD_PERCENT, MAX_THRESHOLD_PERCENT)

    /** True when the app last cut the rail. */
    fun isSupplyCut(context: Context): Boolean = !prefs(context).getBoolean(KEY_RAIL_ON, true)

    data class State(
        val enabled: Boolean,
        val threshold: Int,
        val railOn: Boolean,
        val batteryLevel: Int,
        val lastAppliedMs: Long,
        val lastError: String?
    )

    fun state(context: Context): State {
        val p = prefs(context)
        return State(
            enabled = p.getBoolean(KEY_ENABLED, false),
            threshold = threshold(context),
            railOn = p.getBoolean(KEY_RAIL_ON, true),
            batteryLevel = BatteryInfoProvider.getBatteryInfo(context).level,
            lastAppliedMs = p.getLong(KEY_LAST_APPLIED, 0L),
            lastError = p.getString(KEY_LAST_ERROR, null)
        )
    }

    /**
     * Pure decision: should the 5 V rail be ON given the current state?
     * Disabled or at/below the safety floor always charges; otherwise the rail
     * is off at/above the threshold, on at/below (threshold − HYSTERESIS), and
     * kept as it is in between.
     */
    fun desiredRailOn(enabled: Boolean, threshold: Int, level: Int, railOnNow: Boolean): Boolean {
        // Checked first so the floor wins even when enabled and above the threshold, e.g. a
        // threshold of 50 with a level of 30.
        if (!enabled || level <= SAFETY_FLOOR_PERCENT) return true
        if (level >= threshold) return false
        // Dead band: with threshold 80, levels 76 to 79 keep the current rail state, so a cut made
        // at 80 holds until the level falls to 75.
        if (level > threshold - HYSTERESIS_PERCENT) return railOnNow   // dead band: keep
        return true
    }

    /**
     * Stores the enable flag and the (clamped) threshold; no link work is done here.
     */
    fun setEnabled(context: Context, enabled: Boolean, threshold: Int = threshold(context)) {
        // The stored threshold is clamped, while the log entry below records the value as passed
        // in.
        prefs(context).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putInt(KEY_THRESHOLD, threshold.coerceIn(MIN_THRESHOLD_PERCENT, MAX_THRESHOLD_PERCENT))
            .apply()
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "charge_limit_setting", mapOf("enabled" to enabled.toString(), "threshold" to threshold.toString())
        )
    }

    /**
     * Applies the desired rail state over an already open session. Nothing is sent
     * while the rail is on and should stay on. Returns null on success, an error code otherwise.
     */
    suspend fun enforceInOpenSession(context: Context): String? {
        return try {
            val p = prefs(context)
            val enabled = p.getBoolean(KEY_ENABLED, false)
            val railOnNow = p.getBoolean(KEY_RAIL_ON, true)
            val level = BatteryInfoProvider.getBatteryInfo(context).level
            val want = desiredRailOn(enabled, threshold(context), level, railOnNow)
            // Only "on and staying on" is skipped. A rail already off gets the cut, with its TTL,
            // sent again on every pass.
            if (want && railOnNow) null else sendRailCommand(context, want, level)
        } catch (e: Exception) {
            // Messages are cut to 120 characters. With no message, the exception's class name is
            // used.
            recordError(context, e.message?.take(120) ?: e.javaClass.simpleName)
        }
    }

    /**
     * One-off enforcement: connect to the stored peripheral, apply the command,
     * disconnect. Held under the shared session mutex so it can't overlap the
     * collector's own BLE session (or vice versa).
     */
    suspend fun applyNow(context: Context): String? = withContext(Dispatchers.IO) {
        PwBeCollector.sessionMutex.withLock {
            try {
                // This return leaves the whole withContext block from inside the lock. The finally
                // below still runs, so disconnect is called even though no connect was made.
                val tNumber = NfcManager.getStoredTNumber(context)
                    ?: return@withContext "no_t_number"
                // A failed connect becomes an exception and ends up as a recorded error code.
                BleManager.connectToPwBe(tNumber, context, null).getOrThrow()
                val level = BatteryInfoProvider.getBatteryInfo(context).level
                val want = desiredRailOn(isEnabled(context), threshold(context), level,
                    prefs(context).getBoolean(KEY_RAIL_ON, true))
                sendRailCommand(context, want, level)
            } catch (e: Exception) {
                recordError(context, e.message?.take(120) ?: e.javaClass.simpleName)
            } finally {
                // Runs on success, on error and on the early return, so the link never stays open
                // after the mutex is released.
                BleManager.disconnect()
            }
        }
    }

    /**
     * Send the rail command and persist the result. [on] is the rail state wanted;
     * a cut is sent with [CUT_TTL_SECONDS] so it reverts on its own.
     * Returns null on success, an error code otherwise.
     */
    private suspend fun sendRailCommand(context: Context, on: Boolean, level: Int): String? {
        val cmd = if (on) {
            """{"cmd":"set_5v","on":true}"""
        } else {
            """{"cmd":"set_5v","on":false,"ttl_s":$CUT_TTL_SECONDS}"""
        }
        val o = BleManager.sendCommand(cmd).fold(
            onSuccess = { reply ->
                val json = try {
                    JSONObject(reply)
                } catch (e: Exception) {
                    // The return inside the inline fold lambda leaves sendRailCommand itself, so
                    // nothing is stored as applied.
                    return recordError(context, "bad_reply")
                }
                val err = json.optString("error").ifBlank { null }
                if (err != null) {
                    return recordError(
                        context, if (err == "unknown_cmd") ERROR_FIRMWARE_TOO_OLD else err
                    )
                }
                json
            },
            onFailure = { return recordError(context, it.message?.take(120) ?: it.javaClass.simpleName) }
        )
        // The rail state stored is the one the firmware reports. If the reply has no "v5", the
        // requested state is assumed to have taken effect.
        val v5 = o.optInt("v5", if (on) 1 else 0) == 1
        prefs(context).edit()
            .putBoolean(KEY_RAIL_ON, v5)
            .putLong(KEY_LAST_APPLIED, System.currentTimeMillis())
            .remove(KEY_LAST_ERROR)
            .apply()
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "charge_limit_applied", mapOf(
                "rail_on" to v5.toString(),
                "requested" to on.toString(),
                "pgood" to o.optInt("pg", -1).toString(),
                "ttl_s" to o.optInt("v5_ttl_s", 0).toString(),
                "battery" to level.toString()
            )
        )
        return null
    }

    private fun recordError(context: Context, code: String): String {
        // The error stays stored until a later successful command removes it.
        prefs(context).edit().putString(KEY_LAST_ERROR, code).apply()
        MasterLogger.log(
            MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "charge_limit_failed", mapOf("error" to code)
        )
        return code
    }
}
