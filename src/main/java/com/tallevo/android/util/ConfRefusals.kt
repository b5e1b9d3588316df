package com.tallevo.android.util

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Refused configuration commands (command + reason + time), kept in SharedPreferences
 * until acknowledged. Entries older than MAX_AGE_MS are dropped and at most MAX are kept.
 */
object ConfRefusals {
    private const val PREFS = "conf_refusals"
    private const val KEY = "pending"
    const val MAX = 20
    /**
     * 24 h = 86,400,000 ms.
     */
    const val MAX_AGE_MS = 24 * 60 * 60 * 1000L

    data class Refusal(val command: String, val reason: String, val atMs: Long)

    /** Records a refusal and writes it immediately to storage. */
    @Synchronized fun record(context: Context, command: String, reason: String) {
        val now = System.currentTimeMillis()
        /**
         * The new refusal is appended last, so trimming to MAX drops the oldest.
         */
        val updated = trim(pending(context) + Refusal(command, reason, now), now)
        store(context, updated)
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
            "conf_refusals", "config_command_refused",
            mapOf("command" to command.take(80), "reason" to reason.take(200)))
    }

    /** Stored refusals not yet acknowledged, limited to the recency window. */
    @Synchronized fun pending(context: Context): List<Refusal> =
        trim(decode(prefs(context).getString(KEY, null)), System.currentTimeMillis())

    /** Removes delivered refusals (identity over command+reason+ms) so they are not reported twice. */
    @Synchronized fun acknowledge(context: Context, delivered: List<Refusal>) {
        if (delivered.isEmpty()) return
        // Data class equality is used here, so all entries equal to a delivered one are removed.
        // Entries recorded after delivery stay.
        store(context, pending(context) - delivered.toSet())
    }

    /** Refusals as a JSON array with local-time timestamps. */
    fun toJson(refusals: List<Refusal>): JSONArray = JSONArray(refusals.map { r ->
        JSONObject()
            .put("command", r.command)
            .put("reason", r.reason)
            .put("at", LocalDateTime.ofInstant(
                Instant.ofEpochMilli(r.atMs), ZoneId.systemDefault()).format(ISO))
    })

    /**
     * An age exactly equal to MAX_AGE_MS is kept. For example, with nowMs 100,000,000 and atMs
     * 13,000,000, the age is 87,000,000, so the entry is dropped.
     */
    internal fun trim(refusals: List<Refusal>, nowMs: Long): List<Refusal> =
        refusals.filter { nowMs - it.atMs <= MAX_AGE_MS }.takeLast(MAX)

    internal fun encode(refusals: List<Refusal>): String =
        JSONArray(refusals.map { r ->
            JSONObject().put("command", r.command).put("reason", r.reason).put("atMs", r.atMs)
        }).toString()

    /**
     * Stored text that is not valid JSON yields an empty list. Missing fields become "" and 0, and
     * an atMs of 0 is later dropped by trim as too old.
     */
    internal fun decode(text: String?): List<Refusal> = try {
        if (text == null) emptyList() else {
            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { Refusal(it.optString("command"), it.optString("reason"), it.optLong("atMs")) }
            }
        }
    } catch (_: Throwable) { emptyList() }

    private fun store(context: Context, refusals: List<Refusal>) {
        // commit() writes synchronously, so the refusal is on disk before record returns.
        prefs(context).edit().putString(KEY, encode(refusals)).commit()
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
}
