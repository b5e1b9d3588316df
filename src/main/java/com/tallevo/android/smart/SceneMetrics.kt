package com.tallevo.android.smart

import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stamps every recognised object (and track sample) with its ground position
 * and size, using [SceneGeometry.Model].
 */
object SceneMetrics {

    /** Object classes a person can ride. */
    val MOUNTS = setOf("bicycle", "motorcycle")

    /** Writes ground/size/distance into one frame's objects + scene block. */
    fun measure(block: JSONObject, model: SceneGeometry.Model) {
        val objects = block.optJSONArray("objects")
        for (i in 0 until (objects?.length() ?: 0)) {
            val o = objects?.optJSONObject(i) ?: continue
            val st = model.stand(o.box() ?: continue) ?: continue
            o.put(st)
        }
        block.put("scene", model.toJson())
    }

    /**
     * Writes ground/size/distance into every track sample. A person seated on a
     * detected mount in at least half of its samples is a rider: its ground
     * point is read from the mount's box and the track gets the mount's class
     * as "riding". Tracks spanning time also get path length and speed.
     */
    fun measureTrack(track: JSONObject, model: SceneGeometry.Model) {
        val objects = track.optJSONArray("objects") ?: return
        val list = List(objects.length()) { objects.optJSONObject(it) }.filterNotNull()

        data class Mount(val t: Long, val box: Box, val kind: String)
        val mounts = list.filter { it.optString("class") in MOUNTS }.flatMap { o ->
            o.positions().mapNotNull { p -> p.box()?.let { Mount(p.optLong("t"), it, o.optString("class")) } }
        }

        for (o in list) {
            val positions = o.positions()
            fun mountAt(t: Long, box: Box): Mount? = if (o.optString("class") == "person")
                // A mount matches only at exactly the same timestamp.
                mounts.firstOrNull { m -> m.t == t && seated(box, m.box) } else null
            val perFrame = positions.map { p -> p.box()?.let { mountAt(p.optLong("t"), it) } }
            // A person is a rider when at least half its samples sit on a mount. For example, 3 of
            // 6 qualifies but 2 of 5 does not. Samples without a box still count toward the total.
            val riding = positions.isNotEmpty() && perFrame.count { it != null } * 2 >= positions.size

            val grounds = mutableListOf<Pair<Long, SceneGeometry.Standing>>()
            positions.forEachIndexed { i, p ->
                val box = p.box() ?: return@forEachIndexed
                val onIt = if (riding) perFrame[i]?.box else null
                // A rider's ground point comes from the mount's box. It falls back to the person's
                // own box when that sample has no mount or the mount gives no standing.
                val st = (if (riding) onIt?.let { model.stand(it) } else null) ?: model.stand(box)
                if (st != null) {
                    p.put(st)
                    grounds += p.optLong("t") to st
                }
            }
            // The mount class is taken from the first matched sample.
            if (riding) perFrame.firstNotNullOfOrNull { it }?.let { o.put("riding", it.kind) }

            if (grounds.size < 2) continue
            // Timestamps are in milliseconds, and the span runs from the first to the last sample
            // in list order.
            val secs = (grounds.last().first - grounds.first().first) / 1000.0
            if (secs <= 0) continue
            val t = grounds.map { it.first / 1000.0 }
            val right = grounds.map { it.second.right }
            val ahead = grounds.map { it.second.ahead }
            // Speed is the fitted slope, so path is speed times the time span, not a sum of steps.
            // For example, 1.5 over 4 s gives a path of 6.0.
            val alongSlope = slope(t, right, ahead)
            o.put("path", (alongSlope * secs).round2())
            o.put("speed", alongSlope.round2())
        }
    }

    /**
     * A person sits on the mount: the body's horizontal centre lies over the
     * mount and its feet between the mount's top and a little below its bottom.
     */
    fun seated(person: Box, mount: Box): Boolean {
        val cx = (person.left + person.right) / 2
        val cy = (person.top + person.bottom) / 2
        // Feet may reach up to 30% of the mount's height below its bottom. For example, with
        // bottom 100 and height 50, feet must be at 115 or above it on screen.
        return cx in mount.left..mount.right && person.bottom >= mount.top &&
            cy <= mount.bottom && person.bottom <= mount.bottom + mount.height * 0.3
    }

    /** Speed along the line of travel: the slope of a linear fit per axis; 0 without a time spread. */
    fun slope(t: List<Double>, x: List<Double>, y: List<Double>): Double {
        val n = t.size
        val tm = t.average(); val xm = x.average(); val ym = y.average()
        var tv = 0.0; var xc = 0.0; var yc = 0.0
        for (i in 0 until n) {
            tv += (t[i] - tm) * (t[i] - tm)
            xc += (x[i] - xm) * (t[i] - tm)
            yc += (y[i] - ym) * (t[i] - tm)
        }
        // All timestamps being equal leaves no spread, so the speed is 0.
        if (tv <= 0.0) return 0.0
        return hypot(xc / tv, yc / tv)
    }

    private fun org.json.JSONObject.positions(): List<org.json.JSONObject> {
        val a = optJSONArray("points") ?: return emptyList()
        return List(a.length()) { a.optJSONObject(it) }.filterNotNull()
    }

    private fun org.json.JSONObject.put(s: SceneGeometry.Standing): org.json.JSONObject =
        put("distance", s.distance.round1())
            .put("ground", JSONArray().put(s.right.round2()).put(s.ahead.round2()))
            .put("size", JSONArray().put(s.width.round2()).put(s.height.round2()))

    /** Reads a `[left, top, right, bottom]` box; null if it is short or any value is NaN. */
    private fun JSONObject.box(): Box? {
        val a = optJSONArray("box")?.takeIf { it.length() >= 4 } ?: return null
        val b = Box(a.optDouble(0), a.optDouble(1), a.optDouble(2), a.optDouble(3))
        // optDouble yields NaN for missing or non-numeric entries.
        if (listOf(b.left, b.top, b.right, b.bottom).any { it.isNaN() }) return null
        return b
    }

    private fun Double.round1() = Math.round(this * 10).toDouble() / 10
    private fun Double.round2() = Math.round(this * 100).toDouble() / 100
}
