/*
 * Turns a JSON zone document into validated MotionRegions and then into per-lighting boolean masks
 * for motion analysis. parse checks the fields, ids, point ranges, area and self-crossing, and
 * builds the instance. It then reads both lazy rasters to reject documents whose mask is empty,
 * and only after that caches the result against the raw text. A caller then reads raster for the
 * current lighting, or eventZones for a re-serialized zone list. The geometry helpers in the
 * companion are shared by validation and rasterization.
 */
package com.tallevo.android.motion

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Normalized motion zones: includes are unioned (none = whole frame),
 * excludes subtract, each watched per lighting (day/night/all). Self-crossing
 * zones and zones too small or fully excluded at analysis resolution are
 * rejected. Coordinates are 0..1 in the upright display.
 */
data class MotionRegions(
    val json: String,
    val revision: Int,
    val camera: String,
    val rotation: Int,
    val geometry: String,
    val polygons: List<Polygon>,
) {
    data class Point(val x: Double, val y: Double)

    /**
     * Instances built by parse have 3 to 32 points, each within 0..1, and whenWatched is one of
     * WATCHED.
     */
    data class Polygon(
        val id: String,
        val name: String,
        val exclude: Boolean,
        val whenWatched: String,
        val points: List<Point>,
    )

    /**
     * Each mask is computed at most once per instance. parse reads both, so the instances it
     * returns already hold them.
     */
    private val dayPixels: BooleanArray by lazy { computeRaster(false) }
    private val nightPixels: BooleanArray by lazy { computeRaster(true) }

    /**
     * Returns a copy so callers cannot change the cached mask. Cells are row-major, so cell (col,
     * row) is at index row * 40 + col.
     */
    fun raster(night: Boolean = false): BooleanArray =
        (if (night) nightPixels else dayPixels).copyOf()

    /**
     * Zones keep document order and points become [x, y] pairs. An empty name is left out rather
     * than written as "".
     */
    fun eventZones(): JSONArray = JSONArray(polygons.map { p ->
        JSONObject()
            .put("id", p.id)
            .put("kind", if (p.exclude) "exclude" else "include")
            .put("when", p.whenWatched)
            .apply { if (p.name.isNotEmpty()) put("name", p.name) }
            .put("points", JSONArray(p.points.map { JSONArray().put(it.x).put(it.y) }))
    })

    // Samples the centre of each analysis cell, maps it back through the
    // stored rotation, and keeps it when it lies inside an active include
    // (or no include exists at all) and outside every active exclude.
    private fun computeRaster(night: Boolean): BooleanArray {
        // Includes are gathered regardless of lighting, so a document whose only include is
        // day-only gives an all-false night mask.
        val includes = polygons.filter { !it.exclude }
        val active = polygons.filter { it.whenWatched == "all" || it.whenWatched == if (night) "night" else "day" }
        return BooleanArray(RASTER_W * RASTER_H) { i ->
            val sp = Point(((i % RASTER_W) + 0.5) / RASTER_W, ((i / RASTER_W) + 0.5) / RASTER_H)
            // Converts the sample into upright coordinates. With rotation 90, (0.0375, 0.05)
            // becomes (0.95, 0.0375). Any rotation other than 90, 180 or 270 passes the point
            // through unchanged.
            val up = when (rotation) {
                90 -> Point(1 - sp.y, sp.x)
                180 -> Point(1 - sp.x, 1 - sp.y)
                270 -> Point(sp.y, 1 - sp.x)
                else -> sp
            }
            (includes.isEmpty() || active.any { !it.exclude && contains(it.points, up) }) &&
                !active.any { it.exclude && contains(it.points, up) }
        }
    }

    companion object {
        val WATCHED = setOf("all", "day", "night")

        private const val RASTER_W = 40
        private const val RASTER_H = 30
        private const val MAX_JSON_LENGTH = 24000
        private const val MAX_ZONES = 16
        private const val MIN_POINTS = 3
        private const val MAX_POINTS = 32

        // Caches the last parsed document; any change to the raw text misses the cache.
        @Volatile
        private var lastParsed: Pair<String, MotionRegions>? = null

        /**
         * Returns null for blank text. Invalid input throws IllegalArgumentException from require,
         * or a JSON exception for missing or mistyped fields. The cache is checked before the size
         * limit.
         */
        fun parse(raw: String): MotionRegions? {
            if (raw.isBlank()) return null
            lastParsed?.takeIf { it.first == raw }?.let {
                return it.second
            }
            require(raw.length <= MAX_JSON_LENGTH) { "Zone document too large" }
            val root = JSONObject(raw)
            require(root.getInt("version") == 1)
            require(root.getInt("revision") >= 1)
            if (root.has("photoId")) {
                require(root.getString("photoId").matches(Regex("[a-zA-Z0-9-]{1,80}")))
            }
            val camera = root.getString("camera")
            require(camera in setOf("main", "wide", "front", "default", "back", "telephoto", "external"))
            val rotation = root.getInt("rotation")
            require(rotation in setOf(0, 90, 180, 270))
            val geometry = root.optString("geometry")
            require(geometry.length in 0..500)
            val zones = root.getJSONArray("zones")
            require(zones.length() in 1..MAX_ZONES)
            val ids = mutableSetOf<String>()
            val polygons = mutableListOf<Polygon>()
            for (i in 0 until zones.length()) {
                val zone = zones.getJSONObject(i)
                val id = zone.getString("id")
                // ids.add returns false for an id already seen, so a duplicate fails the same
                // check as a malformed id.
                require(id.matches(Regex("[a-zA-Z0-9_-]{1,64}")) && ids.add(id)) { "Invalid or duplicate zone id" }
                val kind = zone.getString("kind")
                require(kind in setOf("include", "exclude"))
                val name = zone.optString("name")
                require(name.length <= 64) { "Zone name too long" }
                // A zone without "when" is watched in all lighting.
                val whenWatched = zone.optString("when", "all")
                require(whenWatched in WATCHED) { "A zone is watched 'all', 'day' or 'night', got '$whenWatched'" }
                val pointsArray = zone.getJSONArray("points")
                require(pointsArray.length() in MIN_POINTS..MAX_POINTS)
                val points = buildList {
                    for (j in 0 until pointsArray.length()) {
                        val pair = pointsArray.getJSONArray(j)
                        require(pair.length() == 2)
                        val p = Point(pair.getDouble(0), pair.getDouble(1))
                        require(p.x.isFinite() && p.y.isFinite() && p.x in 0.0..1.0 && p.y in 0.0..1.0)
                        add(p)
                    }
                }
                // The shoelace sum gives twice the signed area. For (0,0), (1,0), (0,1) the terms
                // are 0, 1 and 0, so the sum is 1 for an area of 0.5.
                val area = points.indices.sumOf {
                    val a = points[it]
                    val b = points[(it + 1) % points.size]
                    a.x * b.y - b.x * a.y
                }
                require(abs(area) > 1e-8) { "Zone has no area" }
                // Compares each edge with every later edge except its neighbours, which share a
                // vertex and would always register as touching. With four points, only edges 0–2
                // and 1–3 are checked.
                for (j in points.indices) {
                    val a = points[j]
                    val b = points[(j + 1) % points.size]
                    require(a != b) { "Repeated adjacent point" }
                    for (k in j + 1 until points.size) {
                        if (k == j + 1 || (j == 0 && k == points.lastIndex)) continue
                        require(!intersects(a, b, points[k], points[(k + 1) % points.size])) {
                            "Zone crosses itself"
                        }
                    }
                }
                polygons += Polygon(id, name, kind == "exclude", whenWatched, points)
            }
            // json holds the re-serialized root, not the raw input text.
            val parsed = MotionRegions(
                json = root.toString(),
                revision = root.getInt("revision"),
                camera = camera,
                rotation = rotation,
                geometry = geometry,
                polygons = polygons,
            )
            // Reading both masks here forces them to be computed. The document fails only when
            // neither the day nor the night mask has any cell set.
            require(parsed.dayPixels.any { it } || parsed.nightPixels.any { it }) {
                "Zone too small or fully excluded at analysis resolution"
            }
            // Only documents that pass every check are cached. A failing document is parsed again
            // on each call.
            lastParsed = raw to parsed
            return parsed
        }

        private fun cross(a: Point, b: Point, p: Point): Double =
            (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)

        private fun onSegment(a: Point, b: Point, p: Point): Boolean {
            // Collinearity uses a 1e-10 tolerance, and the bounds are widened by the same amount.
            if (!(abs(cross(a, b, p)) < 1e-10)) return false
            return p.x >= min(a.x, b.x) - 1e-10 && p.x <= max(a.x, b.x) + 1e-10 &&
                p.y >= min(a.y, b.y) - 1e-10 && p.y <= max(a.y, b.y) + 1e-10
        }

        private fun intersects(a: Point, b: Point, c: Point, d: Point): Boolean {
            // Touching or overlapping counts as an intersection, so a vertex lying on a
            // non-adjacent edge is rejected.
            if (onSegment(a, b, c) || onSegment(a, b, d) || onSegment(c, d, a) || onSegment(c, d, b)) return true
            val o1 = cross(a, b, c)
            val o2 = cross(a, b, d)
            val o3 = cross(c, d, a)
            val o4 = cross(c, d, b)
            // Opposite signs on both pairs mean a proper crossing in the interior of both
            // segments.
            return o1 * o2 < 0 && o3 * o4 < 0
        }

        // Inclusive-boundary point containment (even-odd).
        fun contains(vertices: List<Point>, p: Point): Boolean {
            var inside = false
            for (i in vertices.indices) {
                val a = vertices[i]
                val b = vertices[(i + 1) % vertices.size]
                // A point on any edge is inside and returns at once, before the crossing count.
                if (onSegment(a, b, p)) return true
                // Counts edges crossing a ray toward +x. The straddle test requires a.y and b.y to
                // differ, so the division never sees a horizontal edge.
                if ((a.y > p.y) != (b.y > p.y) &&
                    p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x
                ) inside = !inside
            }
            return inside
        }
    }
}
