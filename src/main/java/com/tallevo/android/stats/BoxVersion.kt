package com.tallevo.android.stats

import android.content.Context
import org.json.JSONObject

/**
 * Builds a BX5 box version of the form `generation.H.S` from the pieces a box
 * reports, mapped through the table in `box_releases.json`.
 */
object BoxVersion {

    const val ASSET = "box_releases.json"

    data class Hardware(
        /** H — the hardware index. */
        val h: Int,
        val shell: String,
        val pwbeHardware: String,
        /** Compared without regard to case. */
        val coreModel: String,
    )

    data class Software(
        val h: Int,
        /** S — counted from 0 inside each H. */
        val s: Int,
        val core: String,
        val pwbe: String,
    )

    data class Table(
        val generation: Int,
        val hardware: List<Hardware>,
        val software: List<Software>,
    )

    /** The five pieces a box reports. */
    data class Parts(
        val shell: String?,
        val pwbeHardware: String?,
        val coreModel: String?,
        val core: String?,
        val pwbe: String?,
    )

    /** Parses the table JSON. */
    fun parse(json: String): Table {
        /**
         * Every key is required: a missing or mistyped one makes the JSON getters throw instead of
         * defaulting.
         */
        val root = JSONObject(json)
        val generation = root.getInt("generation")
        val hw = root.getJSONArray("hardware")
        val sw = root.getJSONArray("software")
        return Table(
            generation = generation,
            hardware = (0 until hw.length()).map { i ->
                hw.getJSONObject(i).let {
                    Hardware(
                        h = it.getInt("h"),
                        shell = it.getString("shell"),
                        pwbeHardware = it.getString("pwbeHardware"),
                        coreModel = it.getString("coreModel"),
                    )
                }
            },
            software = (0 until sw.length()).map { i ->
                sw.getJSONObject(i).let {
                    Software(
                        h = it.getInt("h"),
                        s = it.getInt("s"),
                        core = it.getString("core"),
                        pwbe = it.getString("pwbe"),
                    )
                }
            },
        )
    }

    /**
     * The BX5 version for this box, or null when any piece is unknown, when the
     * hardware is not in the table, or when the core+pwbe pair is not registered
     * under that hardware.
     */
    fun resolve(table: Table, parts: Parts): String? {
        val shell = known(parts.shell)
        val pwbe = known(parts.pwbeHardware)
        val coreModel = known(parts.coreModel)
        val core = known(parts.core)
        val versions = known(parts.pwbe)
        if (shell == null || pwbe == null || coreModel == null || core == null || versions == null) {
            return null
        }
        // Only coreModel ignores case. If the table repeats a hardware combination, the first
        // entry wins.
        val hw = table.hardware.firstOrNull {
            it.shell == shell && it.pwbeHardware == pwbe && it.coreModel.equals(coreModel, ignoreCase = true)
        } ?: return null
        // A core+pwbe pair counts only under the matched H, even if the same pair is listed under
        // another H.
        val sw = table.software.firstOrNull {
            it.h == hw.h && it.core == core && it.pwbe == versions
        } ?: return null
        // For example, generation 5, H 2 and S 3 give "5.2.3".
        return "${table.generation}.${hw.h}.${sw.s}"
    }

    /** Shell, core and pwbe joined with `+`, each unknown piece shown as `?`. */
    fun build(parts: Parts): String =
        listOf(parts.shell, parts.core, parts.pwbe).joinToString("+") { known(it) ?: "?" }

    /** The consistency problems found in the table. */
    fun problems(table: Table): List<String> = buildList {
        val hs = table.hardware.map { it.h }
        if (hs.toSet().size != hs.size) add("an H is declared twice")
        // Upper-casing mirrors the case-insensitive coreModel match in resolve.
        val triples = table.hardware.map { Triple(it.shell, it.pwbeHardware, it.coreModel.uppercase()) }
        if (triples.toSet().size != triples.size) add("a hardware combination has two H")
        table.software.groupBy { it.h }.forEach { (h, revisions) ->
            if (h !in hs) add("software on undeclared H $h")
            // S must equal its position within its H, in table order, so [0, 2] or [1, 0] is
            // reported.
            if (revisions.map { it.s } != revisions.indices.toList()) {
                add("S of H $h is not 0, 1, 2… in order")
            }
            val combos = revisions.map { it.core to it.pwbe }
            if (combos.toSet().size != revisions.size) add("a pair is listed twice under H $h")
        }
    }

    /** The trimmed value, or null when it is blank, "unknown" or "null". */
    internal fun known(v: String?): String? =
        v?.trim()?.takeIf { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) && it != "null" }

    /**
     * A failed read is not cached, so a later call tries the asset again. Two threads may both
     * parse it, and whichever result is written last stays.
     */
    @Volatile
    private var cached: Table? = null

    /** Reads `assets/box_releases.json` and keeps it once parsed. Null when it is missing or broken. */
    fun table(context: Context): Table? = cached ?: try {
        // Any exception while opening or parsing, including a missing key, gives null and leaves
        // the cache empty.
        context.assets.open(ASSET).bufferedReader().use { parse(it.readText()) }.also { cached = it }
    } catch (e: Exception) {
        null
    }
}
