package com.tallevo.android.smart

import java.util.Random
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The geometry of the still: a camera, a ground plane, and where the people stand.
 *
 * The model:
 *
 *   * A pinhole camera at the origin, looking along +Z, with y down.
 *   * The ground is a plane with unit normal `up`; points on it satisfy
 *     `up . point = ground`.
 *   * People stand on the ground and are all [PERSON_M] tall, so the gap from
 *     head to foot in the picture pins the scale.
 */
object SceneGeometry {

    /** Average adult standing height, metres. */
    const val PERSON_M = 1.70

    /** Farthest ground distance, in metres, at which a box is still stood. */
    const val MAX_DISTANCE = 300.0

    /** How many people it takes before their feet are evidence of a plane. */
    const val MIN_PEOPLE = 5

    /** How many people it takes before they are preferred over the tiles. */
    const val SEEN_MIN = 12

    /** Relative error in picture height within which a place agrees with a level. */
    private const val LINE_TOLERANCE = 0.15

    private const val LEVEL_BAND = 0.06

    /** A normalised point is (x,y) in [0,1] with y down. */
    data class Lens(
        /** Focal length, in units of the image width. */
        val focal: Double,
        val cx: Double,
        val cy: Double,
    )

    /** A detection's foot, normalised, and how tall it stands in the picture. */
    data class Place(
        val footX: Double,
        val footY: Double,
        /** Head to foot, normalised by image height. */
        val height: Double,
        val people: Int = 1,
    )

    /** Where the ground is. */
    data class Pose(val pitch: Double, val roll: Double, val ground: Double, val agreeing: Double) {

        /** The surface normal, image frame (x right, y down, z into the scene). */
        val up: DoubleArray get() = SceneGeometry.up(pitch, roll)

        /** Camera height above the ground. */
        val height: Double get() = -ground
    }

    /** A box's ground point, and how tall its person stood. */
    class Standing(
        val at: DoubleArray,
        val elevation: Double,
        val distance: Double,
        val right: Double,
        val ahead: Double,
        val height: Double,
        val width: Double,
    )

    /** The whole scene. */
    class Model(
        val lens: Lens,
        val aspect: Double,
        val pose: Pose,
        val grounds: List<Ground>,
        val tilt: String,
        val people: Int,
    ) {
        /** A box stood on this scene. */
        fun stand(box: Box): Standing? =
            SceneGeometry.stand(box.left, box.top, box.right, box.bottom, grounds, pose, aspect, lens)

        /** Metres along the ground between consecutive boxes. */
        fun groundPath(boxes: List<Box>): Double? {
            // Boxes that cannot be stood are skipped, so the path runs straight to the next one
            // that can.
            val stood = boxes.mapNotNull { stand(it) }
            if (stood.size < 2) return null
            // Only the ground-frame right and ahead coordinates count, so elevation changes add
            // nothing.
            return stood.zipWithNext { a, b -> hypot(b.right - a.right, b.ahead - a.ahead) }.sum()
        }

        fun toJson(): JSONObject = JSONObject()
            .put("pitch", r3(Math.toDegrees(pose.pitch)))
            .put("roll", r3(Math.toDegrees(pose.roll)))
            .put("height", r2(pose.height))
            .put("agreeing", r2(pose.agreeing))
            .put("tilt", tilt)
            .put("people", people)
            .put("lens", JSONObject()
                .put("focal", r4(lens.focal))
                .put("principal", JSONArray().put(r4(lens.cx)).put(r4(lens.cy))))
            .put("aspect", r4(aspect))
            .put("ground", JSONArray(grounds.map { g ->
                JSONArray().put(r4(g.x)).put(r4(g.y)).put(r2(g.elevation)).put(r2(g.distance)).put(g.people)
            }))
    }

    /** A tile, read as a place on the ground. */
    data class Ground(val x: Double, val y: Double, val elevation: Double, val distance: Double, val people: Int)

    /** The view through the phone's lens, in normalised coordinates. */
    fun ray(x: Double, y: Double, aspect: Double, lens: Lens): DoubleArray {
        val dx = (x - lens.cx) / lens.focal
        /**
         * Dividing by aspect (width over height) puts y in image-width units, the unit of focal.
         */
        val dy = ((y - lens.cy) / aspect) / lens.focal
        return doubleArrayOf(dx, dy, 1.0)
    }

    fun up(pitch: Double, roll: Double): DoubleArray {
        // Already unit length; normalising only absorbs rounding. Zero pitch and roll give
        // (0,-1,0), up being -y.
        val u = doubleArrayOf(sin(roll) * cos(pitch), -cos(roll) * cos(pitch), -sin(pitch))
        val n = sqrt(dot(u, u))
        return doubleArrayOf(u[0] / n, u[1] / n, u[2] / n)
    }

    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

    /** Where a foot ray meets the ground, scaled so that the person is [PERSON_M] tall. */
    fun feet(
        footX: Double, footY: Double, height: Double, aspect: Double, lens: Lens,
        up: DoubleArray,
    ): DoubleArray? {
        val bearing = ray(footX, footY, aspect, lens)
        val headAroundFoot = (footY - height - lens.cy) / aspect / lens.focal
        val offset = bearing[1] - bearing[2] * headAroundFoot
        // Head and foot on the same picture row give no scale.
        if (abs(offset) < 1e-9) return null
        // The head is foot + PERSON_M * up, and its picture slope must equal headAroundFoot, so
        // the foot's depth t along the ray satisfies t * (bearing[1] - slope * bearing[2]) =
        // PERSON_M * (slope * up[2] - up[1]).
        val distance = (headAroundFoot * up[2] - up[1]) * PERSON_M / offset
        if (distance !in 0.5..500.0) return null
        // The ray has z = 1, so `distance` is the foot's depth along the optical axis, and the
        // 0.5..500 range bounds that depth, not the straight-line distance.
        return doubleArrayOf(distance * bearing[0], distance * bearing[1], distance * bearing[2])
    }

    /**
     * The picture height a person of [PERSON_M] would have, standing at this
     * picture point on ground at `elevation`.
     */
    fun personHeight(
        x: Double, y: Double, elevation: Double, aspect: Double, lens: Lens, up: DoubleArray,
    ): Double? {
        val bearing = ray(x, y, aspect, lens)
        val vertical = dot(bearing, up)
        // The ray must point below the horizon and the ground lie below the camera, so scale is
        // positive.
        if (vertical >= -1e-6 || elevation >= 0.0) return null
        val scale = elevation / vertical
        // footDepth and footDown are the z and y of the point PERSON_M along up from the foot,
        // that is the head; the result is foot picture y minus head picture y.
        val footDepth = bearing[2] * scale + up[2] * PERSON_M
        // A head behind or within 0.1 of the camera plane is refused.
        if (footDepth <= 0.1) return null
        val footDown = bearing[1] * scale + up[1] * PERSON_M
        return y - (lens.cy + lens.focal * aspect * footDown / footDepth)
    }

    /**
     * Fit the pose from places alone: search the pitch (and, if free, the roll)
     * for the ground on which the feet of the main level lie at the most
     * consistent height, first by whole degrees and then by tenths.
     */
    fun fitPose(places: List<Place>, aspect: Double, lens: Lens, freeRoll: Boolean = true): Pose? {
        if (places.sumOf { it.people } < MIN_PEOPLE) return null
        // solvePlane needs three distinct places, and mainLevel's draw needs a non-empty list.
        if (places.size < 3) return null

        val grounded = mainLevel(places)
        if (grounded.sumOf { it.people } < MIN_PEOPLE) return null

        // Spread of the log ground heights, and the ground they put the camera at.
        fun spread(pitch: Double, roll: Double): Pair<Double, Double>? {
            val u = up(pitch, roll)
            var sum = 0.0
            var sumSq = 0.0
            var weight = 0.0
            var kept = 0
            for (p in grounded) {
                val foot = feet(p.footX, p.footY, p.height, aspect, lens, u) ?: continue
                val depth = dot(foot, u)
                if (depth >= -0.1) continue
                // Logs make the score a relative spread of camera heights, independent of scale.
                val log = ln(-depth)
                val w = p.people.toDouble()
                weight += w
                sum += w * log
                sumSq += w * log * log
                kept++
            }
            // At least 80% of the level must survive, e.g. 8 of 10, so a pose cannot score well by
            // losing the feet that disagree.
            if (kept < max(3, (grounded.size * 0.8).toInt())) return null
            val mean = sum / weight
            val variance = sumSq / weight - mean * mean
            // Weighted standard deviation, with rounding kept from making the variance negative;
            // the ground is the negated weighted geometric mean height.
            return sqrt(variance.coerceAtLeast(0.0)) to -exp(mean)
        }

        var bestScore = Double.MAX_VALUE
        var best: Triple<Double, Double, Double>? = null // pitch, roll, ground
        fun scan(pitches: List<Double>, rolls: List<Double>) {
            for (pitch in pitches) for (roll in rolls) {
                val (score, ground) = spread(Math.toRadians(pitch), Math.toRadians(roll)) ?: continue
                if (score < bestScore) {
                    bestScore = score
                    best = Triple(pitch, roll, ground)
                }
            }
        }

        // Whole degrees of pitch 0..80; positive pitch turns the view toward the ground, as up[2]
        // = -sin(pitch).
        scan((0..80).map { it.toDouble() }, if (freeRoll) (-10..10).map { it.toDouble() } else listOf(0.0))
        val (coarsePitch, coarseRoll) = best ?: return null
        // The fine grid spans one degree either side of the coarse best and includes it, so best
        // only stays or improves and the !! below cannot fail.
        scan(
            (-10..10).map { it * 0.1 + coarsePitch },
            if (freeRoll) (-10..10).map { it * 0.1 + coarseRoll } else listOf(0.0),
        )

        val (pitchDeg, rollDeg, ground) = best!!
        val pitch = Math.toRadians(pitchDeg)
        val roll = Math.toRadians(rollDeg)
        // The share of the people that the main level carries.
        return Pose(pitch, roll, ground, grounded.sumOf { it.people }.toDouble() / places.sumOf { it.people })
    }

    /**
     * Weighted least squares for a picture height that is linear in the foot:
     * height = a * footY + b + c * (footX - 0.5). Only a positive `a` is a level.
     */
    private fun solvePlane(people: List<Place>): DoubleArray? {
        val n = Array(3) { DoubleArray(3) }
        val b = DoubleArray(3)
        for (p in people) {
            val basis = doubleArrayOf(p.footY, 1.0, p.footX - 0.5)
            val w = p.people.toDouble()
            for (i in 0..2) {
                b[i] += w * basis[i] * p.height
                for (j in 0..2) n[i][j] += w * basis[i] * basis[j]
            }
        }
        val q = solve3(n, b) ?: return null
        // Picture height must grow as the foot moves down the picture, toward the camera.
        return if (q[0] > 0.0) q else null
    }

    /**
     * The places of the main level: RANSAC over random triples, keeping the
     * level that the most people agree with, then refitted over what it found.
     */
    fun mainLevel(places: List<Place>): List<Place> {
        // The fixed seed makes the same places always give the same level.
        val rnd = Random(1L)
        var best = emptyList<Place>()
        repeat(400) {
            // Drawn with replacement; distinct() drops repeats, and equal data-class places
            // collapse too, so such seeds are skipped. An empty list throws in nextInt(0).
            val seed = List(3) { places[rnd.nextInt(places.size)] }.distinct()
            if (seed.size < 3) return@repeat
            val plane = solvePlane(seed) ?: return@repeat
            // A place agrees when predicted over actual height is within 15% of 1: 0.22 predicted
            // for 0.20 agrees, 0.24 does not.
            val agreeing = agreeingPlaces(places, plane)
            // Strictly greater, so a tie keeps the earlier level; if no triple yields a plane,
            // best stays empty.
            if (agreeing.sumOf { it.people } > best.sumOf { it.people }) best = agreeing
        }
        // Refit over everything the level found.
        repeat(3) {
            if (best.size < 3) return@repeat
            val plane = solvePlane(best) ?: return@repeat
            val grown = agreeingPlaces(places, plane)
            // A refit may also shrink the set; it is taken whenever it keeps at least three
            // places.
            if (grown.size >= 3) best = grown
        }
        return best
    }

    /** The places whose picture height the level predicts within [LINE_TOLERANCE]. */
    private fun agreeingPlaces(places: List<Place>, plane: DoubleArray) = places.filter { p ->
        p.height > 0 &&
            abs((plane[0] * p.footY + plane[1] + plane[2] * (p.footX - 0.5)) / p.height - 1) < LINE_TOLERANCE
    }

    private fun det3(m: Array<DoubleArray>): Double =
        m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) -
            m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0]) +
            m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0])

    /** Cramer's rule for a three-by-three system. */
    private fun solve3(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val det = det3(a)
        if (abs(det) < 1e-12) return null
        return DoubleArray(3) { k ->
            val m = Array(3) { i -> DoubleArray(3) { j -> if (j == k) b[i] else a[i][j] } }
            det3(m) / det
        }
    }

    /**
     * The pose for a known up vector. The ground height is the weighted median
     * of the densest band of the people's log ground heights.
     */
    fun poseFromUp(up: DoubleArray, people: List<Place>, aspect: Double, lens: Lens): Pose? {
        val norm = sqrt(dot(up, up))
        if (norm < 0.5) return null
        val u = doubleArrayOf(up[0] / norm, up[1] / norm, up[2] / norm)
        // Inverts up(): -u[2] = sin(pitch), and atan2 gives roll while cos(pitch) > 0; coerceIn
        // keeps rounding inside asin's domain.
        val pitch = asin((-u[2]).coerceIn(-1.0, 1.0))
        val roll = atan2(u[0], -u[1])

        val logs = buildList {
            for (p in people) {
                val foot = feet(p.footX, p.footY, p.height, aspect, lens, u) ?: continue
                val depth = dot(foot, u)
                if (depth < -0.1) add(ln(-depth) to p.people)
            }
        }.sortedBy { it.first }
        if (logs.sumOf { it.second } < MIN_PEOPLE) return null

        // In log units, so the band spans camera heights within a factor of about exp(0.12) ≈
        // 1.13.
        val band = 0.12
        var bestMass = -1
        var bestCount = 0
        var end = 0
        var kept = 0
        for (i in logs.indices) {
            // Two pointers: the window runs from i to end over logs within band of logs[i], and
            // kept is its people mass.
            while (end < logs.size && logs[end].first <= logs[i].first + band) {
                kept += logs[end].second
                end++
            }
            // bestCount is the start index of the densest window; ties keep the lowest.
            if (kept > bestMass) { bestMass = kept; bestCount = i }
            kept -= logs[i].second
        }
        val first = logs.drop(bestCount).takeWhile { it.first <= logs[bestCount].first + band }
        // The weighted median of the densest band is the ground.
        val weight = first.sumOf { it.second }
        var cut = 0.0
        // The first entry whose running people count reaches half the band's weight; the band
        // always holds logs[bestCount], so one is found.
        val median = first.first { (_, k) -> cut += k; cut >= weight / 2.0 }
        return Pose(pitch, roll, -exp(median.first), bestMass.toDouble() / logs.sumOf { it.second })
    }

    /**
     * Prefer people when there are enough of them; otherwise the tiles have to do.
     */
    fun pose(
        people: List<Place>, tiles: List<Place>, aspect: Double, lens: Lens, up: DoubleArray?,
    ): Pose? {
        // Counts places, not their people, against SEEN_MIN.
        val from = if (people.size >= SEEN_MIN) people else tiles
        if (up != null) return poseFromUp(up, from, aspect, lens)
        // The tiles are fitted for the pitch only, with no roll.
        return if (people.size >= SEEN_MIN) fitPose(people, aspect, lens) else fitPose(tiles, aspect, lens, freeRoll = false)
    }

    /** Every tile that lies on the ground, with its place and elevation on it. */
    fun grounds(tiles: List<Place>, aspect: Double, lens: Lens, pose: Pose): List<Ground> =
        tiles.mapNotNull { t ->
            val foot = feet(t.footX, t.footY, t.height, aspect, lens, pose.up) ?: return@mapNotNull null
            // Elevation is the foot's height along up, negative below the camera; distance is
            // horizontal in the camera's x-z plane.
            Ground(t.footX, t.footY, dot(foot, pose.up), hypot(foot[0], foot[2]), t.people)
        }

    /**
     * The ground's height: the mean of the tiles near this picture place,
     * kernel-weighted, blended toward the level as the nearest tile gets farther.
     */
    fun elevationAt(x: Double, y: Double, grounds: List<Ground>, pose: Pose, aspect: Double, reach: Double = 0.15): Double {
        // `sum` collects the kernel weights and `weight` the weighted elevations, so weight / sum
        // is the mean.
        var sum = 0.0
        var weight = 0.0
        for (g in grounds) {
            val distance = hypot(g.x - x, (g.y - y) / aspect)
            if (distance > reach) continue
            // The 0.0004 term keeps a tile right at the point finite: at distance 0 it weighs 2500
            // per person, at 0.02 half that.
            val w = g.people / (distance * distance + 0.0004)
            sum += w
            weight += w * g.elevation
        }
        // This also covers an empty grounds list, which has to return here because minOf below
        // throws on an empty list.
        if (sum == 0.0) return pose.ground // the level says where the ground is
        val norm = grounds.minOf { hypot(it.x - x, (it.y - y) / aspect) }
            .let { (it / reach).coerceIn(0.0, 1.0) }
        // With reach 0.15, a nearest tile at 0.03 gives norm 0.2: 80% tile mean, 20% pose.ground.
        return (1 - norm) * (weight / sum) + norm * pose.ground
    }

    /**
     * Stand a box on the scene: its foot is where the ray through its bottom
     * centre meets the ground there, and its size follows from the picture
     * height a person would have at that place.
     */
    fun stand(
        left: Double, top: Double, right: Double, bottom: Double,
        grounds: List<Ground>, pose: Pose, aspect: Double, lens: Lens,
    ): Standing? {
        // The bottom edge gets less slack: a box reaching 99.5% of the picture height is refused,
        // while the other edges allow 1% beyond.
        if (left < -0.01 || top < -0.01 || right > 1.01 || bottom > 0.995) return null
        if (right <= left || bottom <= top) return null
        val up = pose.up

        val x = (left + right) / 2
        val groundHere = elevationAt(x, bottom, grounds, pose, aspect)
        if (groundHere >= 0.0) return null // ground at or above the camera

        val ray = ray(x, bottom, aspect, lens)
        val vertical = dot(ray, up)
        if (vertical >= -1e-6) return null

        val along = groundHere / vertical
        val foot = doubleArrayOf(along * ray[0], along * ray[1], along * ray[2])
        // The foot's component along up is groundHere, so this is the squared horizontal distance
        // from the point below the camera; maxOf keeps rounding from making it negative.
        val headDepth = maxOf(0.0, dot(foot, foot) - groundHere * groundHere)
        val distance = sqrt(headDepth)
        if (distance > MAX_DISTANCE) return null

        val pHeight = personHeight(x, bottom, groundHere, aspect, lens, up)?.takeIf { it > 1e-6 } ?: return null

        // The ground plane's own frame: right along the screen's x, ahead along
        // the horizontal depth.
        val uRight = normalise(doubleArrayOf(1 - up[0] * up[0], -up[0] * up[1], -up[0] * up[2]))
        // uRight is the image x axis with its component along up removed, so it lies in the ground
        // plane; this then points ahead, (0,0,1) for a level camera.
        val uAhead = cross(up, uRight)

        // Person heights in metres by ratio: a box 0.1 tall where a person would be 0.2 gives 0.85
        // m.
        val boxHeight = (bottom - top) * 1.7 / pHeight
        // Multiplying by aspect turns the width fraction into image-height units, those of
        // pHeight.
        val boxWidth = (right - left) * 1.7 * aspect / pHeight
        return Standing(foot, groundHere, distance, dot(foot, uRight), dot(foot, uAhead), boxHeight, boxWidth)
    }

    /** The scene from people and tiles, or null when no pose can be found. */
    fun model(people: List<Place>, tiles: List<Place>, aspect: Double, lens: Lens, up: DoubleArray?): Model? {
        val pose = pose(people, tiles, aspect, lens, up) ?: return null
        val grounds = grounds(tiles, aspect, lens, pose)
        val tilt = if (up != null) "accelerometer" else "people"
        return Model(lens, aspect, pose, grounds, tilt, max(people.size, tiles.sumOf { it.people }))
    }

    // Rounded to two, three and four decimals for the JSON.
    private fun r2(v: Double) = Math.round(v * 100) / 100.0
    private fun r3(v: Double) = Math.round(v * 1000) / 1000.0
    private fun r4(v: Double) = Math.round(v * 10000) / 10000.0

    private fun normalise(v: DoubleArray): DoubleArray {
        val n = sqrt(dot(v, v))
        return doubleArrayOf(v[0] / n, v[1] / n, v[2] / n)
    }

    private fun cross(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
        a[1] * b[2] - a[2] * b[1],
        a[2] * b[0] - a[0] * b[2],
        a[0] * b[1] - a[1] * b[0],
    )
}
