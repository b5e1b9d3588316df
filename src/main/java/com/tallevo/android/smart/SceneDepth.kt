package com.tallevo.android.smart

import kotlin.math.acos
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The learned depth of one view: the people seen standing in it (foot point and height,
 * normalised by the photo), pooled per tile of a 16×12 grid and fit with a ground line, so the
 * expected height of a person anywhere in the photo can be told. Holds at most [RESERVOIR]
 * people of the last [KEEP_DAYS] days.
 */
class SceneDepth private constructor() {

    /** One person seen: foot point x/y and head-to-foot height, 0..1 of the photo. */
    data class Sighting(val x: Double, val y: Double, val height: Double, val at: Long)

    /** Expected person height (of photo height) at a point, from [samples] people, by [source] "tile" or "ground". */
    data class Estimate(val height: Double, val samples: Int, val source: String)

    /** Ground line: height = k × (footY − horizon) + slope × (footX − 0.5), fit over [people]. */
    data class Ground(val k: Double, val horizon: Double, val slope: Double, val top: Double, val bottom: Double, val people: Int)

    private class Tile(val index: Int, val height: Double, val footX: Double, val footY: Double, val people: Int)

    var learnedUnder: String? = null
    var gravity: DoubleArray? = null
    var photoWidth: Int = 0
    var photoHeight: Int = 0

    /** When the last person was learned (epoch millis), 0 before any. */
    var updated: Long = 0L
        private set

    private val seen = ArrayList<Sighting>()

    val sightings: List<Sighting> get() = seen.toList()

    val people: Int get() = seen.size

    /** [x, y, height] of every person seen. */
    val seenPeople: List<DoubleArray> get() = seen.map { doubleArrayOf(it.x, it.y, it.height) }

    val learnedTiles: Int get() = tiles().size

    /** Learns one person standing with feet at ([x], [footY]) and [height] tall. */
    fun observe(x: Double, footY: Double, height: Double, atMs: Long) {
        seen += Sighting(x.coerceIn(0.0, 1.0), footY.coerceIn(0.0, 1.0), height, atMs)
        // The oldest leave first once the reservoir is full.
        while (seen.size > RESERVOIR) seen.removeAt(0)
        updated = maxOf(updated, atMs)
    }

    /** Drops people older than [KEEP_DAYS]. */
    fun prune(nowMs: Long) {
        seen.removeAll { nowMs - it.at > KEEP_DAYS * DAY_MS }
    }

    private fun tileOf(x: Double, y: Double): Int {
        val col = (x * COLS).toInt().coerceIn(0, COLS - 1)
        val row = (y * ROWS).toInt().coerceIn(0, ROWS - 1)
        return row * COLS + col
    }

    private fun tiles(): List<Tile> = seen.groupBy { tileOf(it.x, it.y) }.toSortedMap().map { (index, list) ->
        Tile(index, median(list.map { it.height }), list.map { it.x }.average(), list.map { it.y }.average(), list.size)
    }

    fun personPlaces(): List<SceneGeometry.Place> = seen.map { SceneGeometry.Place(it.x, it.y, it.height) }

    fun tilePlaces(): List<SceneGeometry.Place> = tiles().map { SceneGeometry.Place(it.footX, it.footY, it.height, it.people) }

    /** The least-squares ground line over everyone seen; null under [MIN_PEOPLE] or when heights do not grow downward. */
    fun ground(): Ground? {
        if (seen.size < MIN_PEOPLE) return null
        // Normal equations of height = a·y + s·(x − 0.5) + b.
        val m = Array(3) { DoubleArray(4) }
        for (p in seen) {
            val row = doubleArrayOf(p.y, p.x - 0.5, 1.0)
            for (i in 0 until 3) {
                for (j in 0 until 3) m[i][j] += row[i] * row[j]
                m[i][3] += row[i] * p.height
            }
        }
        val solved = solve(m) ?: return null
        val (a, s, b) = Triple(solved[0], solved[1], solved[2])
        if (a <= 0.0) return null
        return Ground(a, -b / a, s, seen.minOf { it.y }, seen.maxOf { it.y }, seen.size)
    }

    /** The expected person height at ([x], [y]): the tile's own people first, else the ground line. */
    fun expected(x: Double, y: Double): Estimate? {
        tiles().firstOrNull { it.index == tileOf(x, y) }?.takeIf { it.people >= MIN_TILE_PEOPLE }
            ?.let { return Estimate(it.height, it.people, "tile") }
        val g = ground() ?: return null
        val h = g.k * (y - g.horizon) + g.slope * (x - 0.5)
        return if (h > 0) Estimate(h, g.people, "ground") else null
    }

    /**
     * Per-zone factors of the motion zone ratio (4 columns × 3 rows, upright): a zone where people
     * look smaller than usual gets a lower threshold. Null until a ground line is known.
     */
    fun zoneWeights(): DoubleArray? {
        if (ground() == null) return null
        val heights = (0 until 12).map { z -> expected((z % 4 + 0.5) / 4, (z / 4 + 0.5) / 3)?.height }
        val reference = median(heights.filterNotNull().ifEmpty { return null })
        return DoubleArray(12) { z -> heights[z]?.let { (it / reference).coerceIn(MIN_WEIGHT, MAX_WEIGHT) } ?: 1.0 }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("version", 1)
        .put("learnedUnder", learnedUnder ?: JSONObject.NULL)
        .put("updated", updated)
        .put("photo", JSONArray(listOf(photoWidth, photoHeight)))
        .put("gravity", gravity?.let { JSONArray(it.toList()) } ?: JSONObject.NULL)
        .put("sightings", JSONArray(seen.map { JSONArray(listOf(it.x, it.y, it.height, it.at)) }))
        .put("tiles", JSONArray(tiles().map { JSONArray(listOf(it.index, it.height, it.footX, it.footY, it.people)) }))

    companion object {
        const val COLS = 16
        const val ROWS = 12
        const val RESERVOIR = 200
        const val KEEP_DAYS = 14L
        const val MIN_PEOPLE = 5
        const val MIN_TILE_PEOPLE = 3
        const val TEACH_CONFIDENCE = 0.6f
        /** Smallest person, in photo px, that teaches. */
        const val MIN_TEACH_PX = 24.0
        const val MIN_WEIGHT = 0.25
        const val MAX_WEIGHT = 2.0
        private const val DAY_MS = 86_400_000L

        /** Height of each COCO class as a share of a standing person's. */
        private val CLASS_HEIGHT = mapOf(
            0 to 1.0, 1 to 0.6, 2 to 0.85, 3 to 0.65, 5 to 1.8, 7 to 1.7,
            14 to 0.15, 15 to 0.2, 16 to 0.3, 17 to 0.95, 18 to 0.5, 19 to 0.8,
        )

        fun empty(): SceneDepth = SceneDepth()

        /** Reads [toJson]'s form; null or a damaged value gives an empty map. */
        fun fromJson(json: JSONObject?): SceneDepth {
            val depth = SceneDepth()
            if (json == null) return depth
            runCatching {
                depth.learnedUnder = json.optString("learnedUnder").takeIf { json.has("learnedUnder") && !json.isNull("learnedUnder") }
                json.optJSONArray("photo")?.let { depth.photoWidth = it.optInt(0); depth.photoHeight = it.optInt(1) }
                json.optJSONArray("gravity")?.let { g -> depth.gravity = DoubleArray(g.length()) { g.getDouble(it) } }
                val array = json.optJSONArray("sightings") ?: JSONArray()
                for (i in 0 until array.length()) {
                    val s = array.getJSONArray(i)
                    depth.observe(s.getDouble(0), s.getDouble(1), s.getDouble(2), s.getLong(3))
                }
                depth.updated = json.optLong("updated", depth.updated)
            }.onFailure { return SceneDepth() }
            return depth
        }

        /** What a map was learned under: the mission and the motion zones it watched. */
        fun learnedUnder(motionZones: String?, mission: String?): String =
            "${mission.orEmpty()}|${Integer.toHexString(motionZones.orEmpty().hashCode())}"

        /** Why a map learned under [stored] is stale under [current]; null when it still holds or was never stamped. */
        fun staleReason(stored: String?, current: String): String? = when {
            stored == null || stored == current -> null
            stored.substringBefore('|') != current.substringBefore('|') -> "mission"
            else -> "zones"
        }

        /** Angle between two gravity readings, in degrees. */
        fun tiltDegrees(a: DoubleArray, b: DoubleArray): Double {
            val dot = (0 until minOf(a.size, b.size)).sumOf { a[it] * b[it] }
            val norm = sqrt(a.sumOf { it * it }) * sqrt(b.sumOf { it * it })
            if (norm == 0.0) return 0.0
            return Math.toDegrees(acos((dot / norm).coerceIn(-1.0, 1.0)))
        }

        /** The smallest of [classes] as a share of a person's height; 1 for none. */
        fun classScale(classes: Set<Int>): Double = classes.mapNotNull { CLASS_HEIGHT[it] }.minOrNull() ?: 1.0

        /**
         * Whether a person detection is good enough to learn from: daylight, confident, at least
         * [MIN_TEACH_PX] tall and whole inside the analysed crop (not cut by its edge).
         */
        fun teaches(conf: Float, box: Box, crop: Box, photoHeight: Int, night: Boolean): Boolean =
            !night && conf >= TEACH_CONFIDENCE && box.height >= MIN_TEACH_PX && photoHeight > 0 &&
                box.left > crop.left + 1 && box.top > crop.top + 1 &&
                box.right < crop.right - 1 && box.bottom < crop.bottom - 1

        private fun median(values: List<Double>): Double {
            val sorted = values.sorted()
            val mid = sorted.size / 2
            return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
        }

        /** Gauss-Jordan on a 3×4 augmented matrix; null when singular. */
        private fun solve(m: Array<DoubleArray>): DoubleArray? {
            for (col in 0 until 3) {
                val pivot = (col until 3).maxByOrNull { kotlin.math.abs(m[it][col]) }!!
                if (kotlin.math.abs(m[pivot][col]) < 1e-12) return null
                val t = m[col]; m[col] = m[pivot]; m[pivot] = t
                for (r in 0 until 3) if (r != col) {
                    val f = m[r][col] / m[col][col]
                    for (k in col until 4) m[r][k] -= f * m[col][k]
                }
            }
            return DoubleArray(3) { m[it][3] / m[it][it] }
        }
    }
}
