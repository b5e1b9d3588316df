/*
 * Fetches one statistics snapshot from the paired peripheral over BLE and turns each outcome into
 * a Result with a status string; only outside cancellation escapes as an exception. collect holds
 * sessionMutex for the whole session. Within it, collect checks provisioning and the stored T
 * number, connects, sends the stats or live command and parses the reply. On a successful parse it
 * stores side data and may refresh an extension cache before the connection closes. That cache
 * lives in SharedPreferences, keyed by the first peripheral's id with a 24-hour lifetime, and
 * cachedExtIdentity reads it back for every Result.
 */
package com.tallevo.android.stats

import android.content.Context

import com.tallevo.android.ble.BleManager
import com.tallevo.android.ble.PwBeStatsParser
import com.tallevo.android.data.EepromData
import com.tallevo.android.data.PwBeStats
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.StatisticsTracker

import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

object PwBeCollector {

    /**
     * ext is read from the cache even for skipped or failed runs, so it may describe an earlier
     * successful read. live is true only when send_live was accepted and its reply parsed.
     */
    data class Result(
        val stats: PwBeStats?,
        val status: String,     // ok | skipped | error | timeout | parse_fail
        val error: String?,
        val ext: ExtIdentity,
        val live: Boolean = false
    ) {
        /**
         * Rebuilt from stats on every access, and null whenever stats is null.
         */
        val rawJson: JSONObject?
            get() = stats?.let { PwBeStatsParser.toJsonObject(it) }
    }

    private const val TAG = "PwBeCollector"
    private const val PREFS = "bx5_ext_cache"
    private const val KEY_ROM_ID = "rom_id"
    private const val KEY_TYPE = "type"
    private const val KEY_SERIAL = "serial"
    private const val KEY_VERSION = "version"
    private const val KEY_RATING = "rating"
    private const val KEY_READ_AT = "read_at_ms"
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private const val EEPROM_CACHE_TTL_MS = 24 * 60 * 60 * 1000L

    /**
     * collect holds this from connect to disconnect, so two collections never overlap. The Mutex
     * is not reentrant, so calling collect while already holding it suspends forever.
     */
    val sessionMutex = Mutex()

    /**
     * @param live true sends `send_live`; if the peripheral answers with error `unknown_cmd`,
     * the collection falls back to `send_stats`.
     */
    suspend fun collect(context: Context, live: Boolean = false): Result = sessionMutex.withLock {
        // Starts as error; each branch below overwrites status and detail.
        var statsStatus = "error"
        var errorDetail: String? = null
        var stats: PwBeStats? = null
        var liveActuallyUsed = false

        try {
            if (!DeviceProvisioningManager.isProvisioned(context)) {
                statsStatus = "skipped"
                errorDetail = "no_imei"
            } else {
                val targetId = NfcManager.getStoredTNumber(context)
                if (targetId == null) {
                    statsStatus = "skipped"
                    errorDetail = "no_t_number"
                } else {
                    BleManager.connectToPwBe(targetId, context, null).getOrThrow()

                    var reply = BleManager.sendCommand(
                        if (live) """{"cmd":"send_live"}""" else """{"cmd":"send_stats"}"""
                    ).getOrThrow()
                    // On unknown_cmd the live request is retried as send_stats, and
                    // liveActuallyUsed stays false. Any other reply to send_live, even an error,
                    // sets it to true.
                    if (live && replyErrorCode(reply) == "unknown_cmd") {
                        reply = BleManager.sendCommand("""{"cmd":"send_stats"}""").getOrThrow()
                    } else {
                        liveActuallyUsed = live
                    }

                    // A non-blank error field in the final reply marks the run as error, and
                    // parsing is skipped.
                    errorDetail = replyErrorCode(reply)
                    if (errorDetail != null) {
                        statsStatus = "error"
                        stats = null
                    } else {
                        stats = PwBeStatsParser.parse(reply)
                    }
                    // These side effects run only on a parsed snapshot. The cache refresh must
                    // happen here, while the connection from connectToPwBe is still open, before
                    // finally disconnects.
                    if (stats != null) {
                        val tempC = stats.environment?.tempAvg
                        if (tempC != null) {
                            BoxClimate.record(tempC.toDouble())
                        }
                        NfcManager.setStoredPwBeFirmware(context, stats.firmwareVersion)
                        stats.hardwareVersion?.let { NfcManager.setStoredPwBeHardware(context, it) }
                        stats.serialNumber?.let { NfcManager.setStoredPwBeSerial(context, it) }
                        refreshExtCacheIfNeeded(context, stats)
                        statsStatus = "ok"
                    } else if (errorDetail == null) {
                        statsStatus = "parse_fail"
                        errorDetail = "json_invalid"
                    }
                }
            }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            // A TimeoutCancellationException while this coroutine is still active comes from a
            // withTimeout in the called code, so it is reported as timeout. Any other cancellation
            // is logged and rethrown; the tracker and summary log below are then skipped, but
            // finally still disconnects.
            if (ce is kotlinx.coroutines.TimeoutCancellationException &&
                kotlinx.coroutines.currentCoroutineContext().isActive
            ) {
                statsStatus = "timeout"
                errorDetail = ce.message?.take(200) ?: "timeout"
            } else {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "pwbe_collection_cancelled",
                    mapOf("live" to live.toString())
                )
                throw ce
            }
        } catch (e: BleManager.BleTimeoutException) {
            statsStatus = "timeout"
            errorDetail = e.message?.take(200)
        } catch (e: Exception) {
            statsStatus = "error"
            errorDetail = (e.message ?: e::class.java.simpleName).take(200)
        } finally {
            // Runs on every path, including skipped runs where no connection was opened.
            BleManager.disconnect()
        }

        StatisticsTracker.recordPwBeAttempt(statsStatus, errorDetail)
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "pwbe_collection_done",
            mapOf(
                "status" to statsStatus,
                "error" to (errorDetail ?: "none"),
                "live" to liveActuallyUsed.toString(),
                "period_s" to (stats?.periodSeconds?.toString() ?: "n/a")
            )
        )
        // live is reported only when send_live was used and stats parsed, so a live reply with an
        // error yields false.
        return@withLock Result(stats, statsStatus, errorDetail, cachedExtIdentity(context), liveActuallyUsed && stats != null)
    }

    /**
     * Returns the error field or null. For example, {"error":"unknown_cmd"} gives "unknown_cmd",
     * while {"ok":1}, a blank error or non-JSON text gives null, since optString returns an empty
     * string for a missing key.
     */
    private fun replyErrorCode(json: String): String? {
        return try {
            val code = JSONObject(json).optString("error")
            code.ifBlank { null }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Uses the still-open BLE connection. It sends nothing when the snapshot lists no peripherals
     * or the cache is fresh.
     */
    private suspend fun refreshExtCacheIfNeeded(context: Context, stats: PwBeStats) {
        val romId = stats.peripherals.firstOrNull()?.id ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cachedId = prefs.getString(KEY_ROM_ID, null)
        val readAt = prefs.getLong(KEY_READ_AT, 0L)
        // For example, the same id read 3 hours ago is fresh and skipped, while a different id, or
        // the same id read 25 hours ago, triggers a read.
        val stale = cachedId != romId || (System.currentTimeMillis() - readAt) >= EEPROM_CACHE_TTL_MS
        if (!stale) return

        try {
            val eepromReply = BleManager.sendCommand("""{"cmd":"read_eeprom"}""").getOrThrow()
            val eeprom = EepromData.fromJson(JSONObject(eepromReply))
            // An error or empty reply leaves the old values and timestamp untouched, so the cache
            // stays stale and the next collect tries again.
            if (!eeprom.hasError && !eeprom.empty) {
                prefs.edit()
                    .putString(KEY_ROM_ID, romId)
                    .putString(KEY_TYPE, eeprom.type)
                    .putString(KEY_SERIAL, eeprom.label)
                    .putString(KEY_VERSION, eeprom.version)
                    .putString(KEY_RATING, eeprom.voltage ?: eeprom.wattage)
                    .putLong(KEY_READ_AT, System.currentTimeMillis())
                    .apply()
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "ext_eeprom_cached",
                    mapOf("type" to (eeprom.type ?: "unknown"), "rom_id" to romId)
                )
            } else {
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    TAG,
                    "ext_eeprom_unavailable",
                    mapOf("error" to (eeprom.error ?: "empty"), "rom_id" to romId)
                )
            }
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "ext_eeprom_read_failed",
                mapOf("error" to (e.message ?: e::class.java.simpleName))
            )
        }
    }

    /**
     * Only the timestamp is removed, so cachedExtIdentity keeps returning the old identity while
     * the next collect that sees a peripheral treats the cache as stale.
     */
    fun expireExtCache(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_READ_AT)
            .apply()
    }

    data class ExtIdentity(
        val type: String?,
        val serialNumber: String?,
        val version: String?,
        val rating: String?
    )

    /**
     * Keys never written come back as null. Neither age nor rom id is checked here.
     */
    fun cachedExtIdentity(context: Context): ExtIdentity {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return ExtIdentity(
            type = prefs.getString(KEY_TYPE, null),
            serialNumber = prefs.getString(KEY_SERIAL, null),
            version = prefs.getString(KEY_VERSION, null),
            rating = prefs.getString(KEY_RATING, null)
        )
    }
}
