package com.tallevo.android.smart

import android.content.Context
import com.tallevo.android.stats.VibrationMonitor
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.MasterLogger
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The depth maps, one per camera+rotation view, kept in their own file.
 *
 * Maps are pruned on every load and dropped whole when what they were
 * learned under changes, when the camera has moved, or when depth is
 * switched off.
 */
object SceneDepthStore {
    private const val FILE = "smart_depth.json"

    /**
     * Written when the maps are forgotten, recording why; [stats] reports it
     * as `lastReset`.
     */
    private const val RESET_FILE = "smart_depth_reset.json"
    private val lock = Any()

    /**
     * The structure fit per view, stored with a stamp of the map's version so
     * an unchanged map is not fit again.
     */
    private val models = HashMap<String, Pair<String, SceneGeometry.Model?>>()

    fun key(trigger: JSONObject, width: Int, height: Int): String =
        "${trigger.optString("camera")}|${trigger.optInt("rotation")}|${"".format(Locale.ROOT, width.toDouble() / height)}"

    /** Loads one map, forgetting it when a dependency changed underneath it. */
    fun load(c: Context, key: String, learnedUnder: String): SceneDepth =
        synchronized(lock) {
            val depth = SceneDepth.fromJson(all(c).optJSONObject(key))
            val reason = SceneDepth.staleReason(depth.learnedUnder, learnedUnder)
                ?: moved(depth)
            if (reason != null) {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.MOTION,
                    "smart",
                    "smart_depth_reset",
                    mapOf("reason" to reason, "key" to key, "people" to depth.people.toString()),
                )
                forget(c, reason)
                return SceneDepth.empty().apply { this.learnedUnder = learnedUnder }
            }
            depth.learnedUnder = learnedUnder
            depth.prune(System.currentTimeMillis())
            depth
        }

    /**
     * "moved" when the camera has tilted more than 2 degrees since the map
     * recorded its gravity; null when it has not or either reading is missing.
     */
    private fun moved(depth: SceneDepth): String? {
        val then = depth.gravity ?: return null
        val now = VibrationMonitor.gravity ?: return null
        return if (SceneDepth.tiltDegrees(then, now) > 2.0) "moved" else null
    }

    /**
     * Drops the maps when depth is disabled, or when any map's learning is
     * stale or its camera has moved. Returns the reason, or null when nothing
     * was dropped.
     */
    fun dropIfStale(c: Context, depthEnabled: Boolean): String? = synchronized(lock) {
        val maps = all(c)
        if (maps.length() == 0) return null
        val reason = if (depthEnabled) {
            val current = learnedUnder(c)
            maps.keys().asSequence().mapNotNull(maps::optJSONObject).firstNotNullOfOrNull {
                val depth = SceneDepth.fromJson(it)
                SceneDepth.staleReason(depth.learnedUnder, current) ?: moved(depth)
            }
        } else "disabled"
        reason?.also { forget(c, it) }
    }

    fun learnedUnder(c: Context): String {
        val props = ConfManager.getInstance(c).getAll()
        return SceneDepth.learnedUnder(props.getProperty("motion_zones"), props.getProperty("mission"))
    }

    fun save(c: Context, key: String, depth: SceneDepth): Result<Unit> = synchronized(lock) {
        // Every save records the current gravity reading, so a later load can
        // tell whether the camera has moved.
        VibrationMonitor.gravity?.let { depth.gravity = it.copyOf() }
        runCatching {
            val merged = all(c).put(key, depth.toJson())
            val tmp = File(c.filesDir, "$FILE.tmp")
            tmp.writeText(JSONObject().put("version", 1).put("maps", merged).toString())
            check(tmp.renameTo(File(c.filesDir, FILE)))
        }.onFailure {
            // A failed save is only logged; the map on disk stays as it was.
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.MOTION,
                "smart",
                "smart_depth_save_failed",
                mapOf("error" to it.message.toString()),
            )
        }
    }

    /**
     * Removes the file. Returns whether there was anything to remove; only
     * then is the reason logged, the model cache cleared and a timestamped
     * reset marker written.
     */
    fun forget(c: Context, reason: String = "disabled"): Boolean = synchronized(lock) {
        val file = File(c.filesDir, FILE)
        val removed = file.exists() && file.delete()
        if (!removed) return false
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.MOTION,
            "smart",
            "smart_depth_forgotten",
            mapOf("reason" to reason),
        )
        synchronized(models) { models.clear() }
        runCatching {
            File(c.filesDir, RESET_FILE).writeText(
                JSONObject()
                    .put("reason", reason)
                    .put("", System.currentTimeMillis())
                    .toString(),
            )
        }
        true
    }

    /** The map with the most people for the named camera and rotation. */
    fun forCamera(c: Context, camera: String, rotation: Int): Pair<String, SceneDepth>? = synchronized(lock) {
        val learnedUnder = learnedUnder(c)
        all(c).keys().asSequence()
            .filter { it.startsWith("$camera|$rotation|") }
            .map { it to load(c, it, learnedUnder) }
            .filter { it.second.people > 0 }
            .maxByOrNull { it.second.people }
    }

    /**
     * The fitted structure for a view, refit only when its map has changed.
     * Needs the camera's field of view, so it is null when that is unknown.
     */
    fun model(c: Context, key: String, depth: SceneDepth): SceneGeometry.Model? {
        // The stamp carries the gravity sample time, so a new gravity reading
        // also causes a refit.
        val stamp = "${depth.updated}|${depth.people}|${VibrationMonitor.gravityAtMs}"
        synchronized(models) {
            models[key]?.takeIf { it.first == stamp }?.let { return it.second }
        }
        val parts = key.split('|')
        val camera = parts.getOrNull(0) ?: return null
        val rotation = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val aspect = if (depth.photoWidth > 0 && depth.photoHeight > 0) {
            depth.photoWidth.toDouble() / depth.photoHeight
        } else {
            parts.getOrNull(2)?.toDoubleOrNull() ?: (4.0 / 3.0)
        }
        val model = runCatching {
            CameraIntrinsics.of(c, camera, rotation)?.let { intr ->
                val up = VibrationMonitor.gravity?.let { CameraIntrinsics.up(c, camera, rotation, it) }
                SceneGeometry.model(
                    depth.personPlaces(),
                    depth.tilePlaces(),
                    aspect,
                    SceneGeometry.Lens(intr.focal, intr.cx, intr.cy),
                    up,
                )
            }
        }.getOrNull()
        synchronized(models) { models[key] = stamp to model }
        return model
    }

    /**
     * The introspection payload: the settings, the last reset and every map
     * with its sightings, tiles, ground line, gravity and fitted model.
     */
    fun stats(c: Context, settings: SmartSettings): JSONObject = synchronized(lock) {
        dropIfStale(c, settings.depth)
        val maps = all(c)
        val payload = JSONObject()
            .put("enabled", settings.depth)
            .put("window", JSONObject().put("people", 200).put("days", 14L))
            .put("moveDegrees", 2.0)
        // The most recent on-disk forget, if any.
        runCatching { JSONObject(File(c.filesDir, RESET_FILE).readText()) }.getOrNull()?.let {
            payload.put("lastReset", it)
        }
        val array = JSONArray()
        val learnedUnder = learnedUnder(c)
        val keys = maps.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val depth = load(c, key, learnedUnder)
            val parts = key.split('|')
            val view = JSONObject()
                .put("key", key)
                .put("camera", parts.getOrNull(0))
                .put("rotation", parts.getOrNull(1)?.toIntOrNull())
                .put("photo", JSONArray(listOf(depth.photoWidth, depth.photoHeight)))
                .put("people", depth.people)
                .put("learnedTiles", depth.learnedTiles)
                .put("updated", depth.updated)
            // The time span the sightings cover.
            val seen = depth.sightings
            if (seen.isNotEmpty()) {
                view.put("oldest", seen.minOf { it.at })
                view.put("newest", seen.maxOf { it.at })
            }
            // The raw sightings, the learned tile places and the fitted ground line.
            view.put("reservoir", JSONArray(depth.sightings.map {
                JSONArray(listOf(r4(it.x), r4(it.y), r4(it.height), it.at))
            }))
            view.put("tiles", JSONArray(depth.tilePlaces().map {
                JSONArray(listOf(r4(it.footX), r4(it.footY), r4(it.height), it.people))
            }))
            depth.ground()?.let {
                view.put("groundLine", JSONObject()
                    .put("k", r4(it.k)).put("horizon", r4(it.horizon)).put("slope", r4(it.slope))
                    .put("top", r4(it.top)).put("bottom", r4(it.bottom)).put("people", it.people))
            }
            // The gravity the map was learned at.
            depth.gravity?.let { g -> view.put("gravity", JSONArray(g.map { r4(it) })) }
            // how far the camera is from the placement the map was learned in
            VibrationMonitor.gravity?.let { current ->
                depth.gravity?.let { view.put("tiltSinceTaught", r4(SceneDepth.tiltDegrees(it, current))) }
            }
            // The fitted structure, or why it is missing (too few people, or no pose).
            model(c, key, depth)?.let { view.put("model", it.toJson()) }
                ?: view.put("model", JSONObject.NULL)
                    .put("modelMissing", if (depth.people < 5) "fewPeople" else "noPose")
            array.put(view)
        }
        payload.put("maps", array)
    }

    /**
     * Per-view snapshot of the learned tile grid, the raw sightings, the
     * ground line and the camera calibration; null when there are no maps.
     */
    fun snapshot(c: Context, settings: SmartSettings): JSONObject? = synchronized(lock) {
        dropIfStale(c, settings.depth)
        val maps = all(c)
        if (maps.length() == 0) return null
        val views = JSONObject()
        val keys = maps.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val view = maps.optJSONObject(key) ?: continue
            val depth = SceneDepth.fromJson(view)
            val photoW = depth.photoWidth
            val photoH = depth.photoHeight
            val array = view.optJSONArray("tiles") ?: continue
            // Each tile, with the analysis input and plan a detection of the
            // expected height at its footprint would get.
            val tiles = JSONArray()
            for (i in 0 until array.length()) {
                val tile = array.getJSONArray(i)
                val height = tile.getDouble(1)
                val tileCx = tile.getDouble(2)
                val tileBottom = tile.getDouble(3)
                val entry = JSONObject()
                    .put("tile", tile.getInt(0))
                    .put("height", height)
                    .put("footX", tileCx)
                    .put("footY", tileBottom)
                    .put("people", tile.getInt(4))
                val estimate = depth.expected(tileCx, tileBottom)
                if (photoW > 0 && photoH > 0 && estimate != null) {
                    val trigger = estimate.height * photoH
                    AnalysisPlan.plan(
                        trigger * 1.5,
                        photoW * 0.3,
                        minOf(photoW, photoH).toDouble(),
                        trigger * SceneDepth.classScale(settings.cocoClasses),
                        settings.resolution,
                        SmartDetector.available(c),
                    )?.let { entry.put("input", it.input).put("plan", it.reason) }
                }
                tiles.put(entry)
            }
            val entry = JSONObject()
                .put("cols", 16)
                .put("rows", 12)
                .put("photo", view.optJSONArray("photo"))
                .put("people", depth.people)
                .put("learnedTiles", depth.learnedTiles)
                .put("updated", depth.updated)
                .put("tiles", tiles)
                // The raw sightings.
                .put("seen", JSONArray(depth.seenPeople.map { JSONArray(listOf(r4(it[0]), r4(it[1]), r4(it[2]))) }))
            depth.ground()?.let {
                entry.put("ground", JSONObject()
                    .put("k", r4(it.k)).put("horizon", r4(it.horizon)).put("slope", r4(it.slope))
                    .put("top", r4(it.top)).put("bottom", r4(it.bottom)).put("people", it.people))
            }
            // The camera's intrinsics and, when gravity is known, its up
            // vector; left out when the intrinsics are unavailable.
            val parts = key.split('|')
            val rotation = parts.getOrNull(1)?.toIntOrNull() ?: 0
            runCatching { CameraIntrinsics.of(c, parts[0], rotation) }.getOrNull()?.let { intr ->
                val camera = intr.toJson()
                VibrationMonitor.gravity?.let { g ->
                    runCatching { CameraIntrinsics.up(c, parts[0], rotation, g) }.getOrNull()
                        ?.let { up -> camera.put("", JSONArray(up.map { CameraIntrinsics.round(it) }))
                            .put("", VibrationMonitor.gravityAtMs) }
                }
                entry.put("camera", camera)
            }
            views.put(key, entry)
        }
        views
    }

    /** Rounds to 4 decimals. */
    private fun r4(v: Double) = Math.round(v * 10000) / 10000.0

    private fun all(c: Context): JSONObject = runCatching {
        JSONObject(File(c.filesDir, FILE).readText()).optJSONObject("maps")
    }.getOrNull() ?: JSONObject()
}
