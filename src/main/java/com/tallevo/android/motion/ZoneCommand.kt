package com.tallevo.android.motion

import org.json.JSONArray
import org.json.JSONObject

/** Parses `set zones <camera> <polygon...> [/ <polygon...> ...]`, and builds the zone document
 *  from the result.
 *
 *  The tokens after the camera are: "nx,ny"   polygon corners, in thousandths of the frame
 *                                    a watched-class name, before a polygon's points, and that
 *                                                 zone watches this class only
 *                                    "/"         ends a polygon and opens the next
 *  A zone that lists no class is sent with "all". */
object ZoneCommand {
    const val KEYWORD = "set zones"
    private val CAMERAS = setOf("main", "wide", "front", "default", "back")
    /**
     * Four digits let 1000 match; larger values are rejected by the range check below.
     */
    private val POINT = Regex("""^(\d{1,4}),(\d{1,4})$""")
    private const val MAX_ZONES = 16
    private const val MAX_POINTS = 32

    data class Polygon(val whenWatched: String, val points: List<Pair<Int, Int>>) // per-mille

    /** [camera] null means clear. */
    data class Parsed(val camera: String?, val polygons: List<Polygon>) {
        val clears: Boolean get() = polygons.isEmpty()
    }

    fun parse(raw: String): Parsed {
        // Text after the first ';' is dropped, and only the prefix spelled "dvcmd " or "Dvcmd " is
        // stripped.
        val command = raw
            .substringBefore(';')
            .trim()
            .removePrefix("dvcmd ").removePrefix("Dvcmd ")
            .trim()
        val rest = if (command.startsWith(KEYWORD, ignoreCase = true)) command.substring(KEYWORD.length) else
            throw IllegalArgumentException("Expected '$KEYWORD'")
        // Spacing out "/" lets a separator stuck to points, as in "1,2/3,4", still split into its
        // own token.
        val normalised = rest.trim().replace("/", " / ")
        // Only a remainder that is empty or exactly one of these words clears; "main off" goes on
        // to parse and fails on "off".
        if (normalised.isBlank() || normalised.lowercase() in setOf("none", "clear", "off"))
            return Parsed(null, emptyList())

        val tokens = normalised.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val camera = tokens[0].lowercase()
        if (camera !in CAMERAS) throw IllegalArgumentException("Unknown camera '$camera'")

        val polygons = mutableListOf<Polygon>()
        var watched = "all"
        var points = mutableListOf<Pair<Int, Int>>()

        // Resetting to "all" keeps a class from carrying into the next zone. A trailing or doubled
        // "/" closes an empty polygon and throws here.
        fun endPolygon() {
            if (points.size < 3) throw IllegalArgumentException("A zone needs at least three points")
            polygons.add(Polygon(watched, points))
            watched = "all"
            points = mutableListOf()
        }

        for (token in tokens.drop(1)) {
            if (token == "/") { endPolygon(); continue }
            val lowered = token.lowercase()
            // A class name names the watched set of the polygon it precedes.
            if (lowered in MotionRegions.WATCHED) {
                if (points.isNotEmpty())
                    throw IllegalArgumentException("'$lowered' announces a zone, so it comes before its points")
                watched = lowered
                continue
            }
            val m = POINT.matchEntire(token)
                ?: throw IllegalArgumentException("Expected x,y in thousandths, got '$token'")
            val x = m.groupValues[1].toInt()
            val y = m.groupValues[2].toInt()
            if (x !in 0..1000 || y !in 0..1000)
                throw IllegalArgumentException("Coordinates go from 0 to 1000, got '$token'")
            points.add(x to y)
        }
        // The last polygon has no closing "/", so it is closed here.
        endPolygon()
        if (polygons.size > MAX_ZONES) throw IllegalArgumentException("16 zones at most")
        polygons.forEach { if (it.points.size > MAX_POINTS)
            throw IllegalArgumentException("32 points per zone at most") }
        return Parsed(camera, polygons)
    }

    /** Builds the JSON zone document; points are written as fractions of the frame. */
    fun document(p: Parsed, rotation: Int, revision: Int): String {
        // A clearing parse has no camera or zones, so it cannot make a document.
        require(!p.clears)
        val zones = p.polygons.mapIndexed { i, poly ->
            JSONObject()
                .put("id", "z${i + 1}")
                .put("name", "Zone ${i + 1}")
                .put("kind", "include")
                .put("when", poly.whenWatched)
                .put("points", JSONArray(poly.points.map { (x, y) -> JSONArray(listOf(x / 1000.0, y / 1000.0)) }))
        }
        return JSONObject()
            .put("version", 1)
            .put("revision", revision)
            .put("camera", p.camera)
            .put("rotation", rotation)
            .put("zones", JSONArray(zones))
            .toString()
    }
}
