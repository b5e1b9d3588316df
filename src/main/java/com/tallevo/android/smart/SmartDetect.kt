/*
 * Decides, photo by photo, whether a capture is transmitted, and collects the track of
 * movement-following events so it can be judged later. A normal photo goes from recognise through
 * analyse. There a precheck may settle it, or detect crops a square window around the trigger's
 * proven extent, runs the detector, learns scene depth from people, matches vehicles against a
 * ledger file and asks SmartDecision for the verdict. Movement events keep their state in
 * movementEvents across recognise, the watch calls, takeDossier and settleHeld, each under that
 * map's lock, while eventDecisions caches one decision per event for later burst photos. inspect
 * is a separate unfiltered scan over the whole photo and its tiles.
 */
package com.tallevo.android.smart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.MasterLogger
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Decides per photo whether a capture is transmitted, and keeps the per-event state
 * of movement-following events until their track is judged.
 */
object SmartDetect {

    /** Per-event decisions, newest 32 only. */
    private val eventDecisions = object : LinkedHashMap<String, JSONObject>() {
        // The default LinkedHashMap keeps insertion order, so once a 33rd id is put, the id
        // inserted earliest is dropped. Every read and write goes through
        // synchronized(eventDecisions).
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JSONObject>?) =
            size > 32
    }

    /** Per-event WATCH state for movement events, newest 32 — same bound as
     *  [eventDecisions]. */
    private val movementEvents = object : LinkedHashMap<String, SmartHold.Event>() {
        // Eviction drops an event's samples, verdict and dossier together. Later watch calls for
        // that id do nothing, and settleHeld sees a null event.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SmartHold.Event>?) =
            size > 32
    }

    /** Reads the current Smart settings from the stored configuration. */
    fun settings(c: Context): SmartSettings = SmartSettings.read(ConfManager.getInstance(c).getAll())

    /** The event's WATCH state, created on first use. */
    private fun event(eventId: String, firstAtMs: Long?, burstCount: Int): SmartHold.Event =
        movementEvents.getOrPut(eventId) {
            // Only the first caller's firstAtMs and burst count create the event; later calls
            // return the existing event unchanged. A count of 0 or less becomes 1. Callers must
            // hold the movementEvents lock.
            SmartHold.Event(firstAtMs, burstCount.coerceAtLeast(1))
        }

    /** Starts watching a movement event until [deadlineMs]. */
    fun watchStarted(
        eventId: String,
        triggerAtMs: Long,
        burstCount: Int,
        deadlineMs: Long,
    ) {
        // Creates the event if no photo has been recognised yet, with the trigger time as its
        // first time.
        synchronized(movementEvents) {
            event(eventId, triggerAtMs, burstCount).watchDeadlineMs = deadlineMs
        }
    }

    /** Records a verdict reached for a watched event, with its dossier. */
    fun watchDecided(eventId: String, verdict: String, block: JSONObject, dossier: ByteArray? = null) {
        synchronized(movementEvents) {
            // Unlike watchStarted, this never creates an event, so an unknown or evicted id is
            // ignored. The dossier is replaced even when the argument is null.
            movementEvents[eventId]?.let {
                it.decided = SmartHold.Decided(verdict, block)
                it.dossier = dossier
            }
        }
    }

    /** Ends the watch of an event without a verdict, keeping its dossier. */
    fun watchFailed(eventId: String, dossier: ByteArray? = null) {
        synchronized(movementEvents) {
            movementEvents[eventId]?.let {
                // The dossier is overwritten with the argument, so passing null discards one
                // stored earlier.
                it.watchDeadlineMs = null
                it.dossier = dossier
            }
        }
    }

    /** Hands out the event's dossier exactly once. */
    fun takeDossier(eventId: String): ByteArray? = synchronized(movementEvents) {
        // Reading and clearing happen under one lock, so of two concurrent callers only one
        // receives the bytes and the other gets null.
        movementEvents[eventId]?.let { val d = it.dossier; it.dossier = null; d }
    }

    /**
     * Judges the event's track once it is ready, then settles the fate of a held
     * photo. A [SmartHold.Fate.WAIT] fate returns no block.
     */
    fun settleHeld(eventId: String, held: JSONObject, ageMs: Long, final: Boolean = false)
            : Pair<SmartHold.Fate, JSONObject?> {
        // The outcome is carried out of the locked block so logging and the daily aggregate run
        // after the lock is released.
        var judged: SmartPath.Outcome? = null
        val (fate, block) = synchronized(movementEvents) {
            val e = movementEvents[eventId]
            // A missing event skips judging, but its fate is still asked for below with a null
            // event.
            if (e != null && SmartHold.ready(e, ageMs, final)) {
                val outcome = SmartPath.judge(
                    samples = e.samples,
                    path = null,
                    aspect = e.aspect,
                    limits = e.tuning.watch.limits,
                    reach = e.tuning.reach,
                )
                // Sample times are offsets from the event's first time. Samples at 0, 400 and 900
                // ms give 900; a single sample gives 0.
                val durationMs = e.samples.last().tMs - e.samples.first().tMs
                val block = SmartPath.block(
                    outcome = outcome,
                    observedMs = durationMs,
                    ended = "burst",
                    samples = e.samples.size,
                    analysed = e.samples.size,
                    footprint = null,
                ).also { b ->
                    e.scene?.let { SceneMetrics.measureTrack(b, it) }
                    // The tuning used is stored in the block so the verdict can be read against
                    // its limits.
                    b.put("tuning", e.tuning.toJson())
                }
                // Replaces any verdict recorded earlier by watchDecided with the one judged here.
                e.decided = SmartHold.Decided(outcome.verdict, block)
                judged = outcome
            }
            // The fate is computed on every call, judged or not, against the current wall-clock
            // time.
            val fate = SmartHold.fate(e, System.currentTimeMillis(), ageMs, final)
            // A WAIT fate returns no block; any other fate has SmartHold build the held photo's
            // settled block.
            fate to if (fate == SmartHold.Fate.WAIT) null else SmartHold.settle(held, e, fate)
        }
        // Only a call that judged the track itself logs and counts the verdict, so a verdict is
        // counted once per judging.
        judged?.let {
            logVerdict(eventId, it, "burst", null)
            Bx5DailyAggregator.recordTrackVerdict(it.verdict)
        }
        // Logged only when a block was produced, that is, for fates other than WAIT.
        block?.let {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.MOTION,
                "smart",
                "smart_held_settled",
                mapOf(
                    "eventId" to eventId,
                    "fate" to fate.name,
                    "transmit" to it.optBoolean("transmit").toString(),
                    "reason" to it.optString("reason"),
                    "ageMs" to ageMs.toString(),
                    "final" to final.toString()
                ),
            )
        }
        return fate to block
    }

    /** One log line per judged track: the verdict, the path figures and every track. */
    internal fun logVerdict(
        eventId: String, outcome: SmartPath.Outcome, ended: String, observedMs: Long?,
    ) {
        // With no path figures the path field is logged as an empty string.
        val path = outcome.path
        val descr = path?.let {
            "${it.verdict.key} net=%.2f length=%.2f straight=%.2f area=%.2f".format(
                Locale.ROOT, it.net, it.length, it.straightness, it.areaChange)
        } ?: ""
        // Each track reads key, an asterisk if selected, its verdict from trackVerdicts at the
        // same index, point count and end key. For example, "K*:V/5pt/E" is a selected track with
        // five points. Locale.ROOT keeps a '.' decimal separator on every device locale.
        val tracks = outcome.tracks.mapIndexed { index, track ->
            "${track.key}${if (track.selected) "*" else ""}:${outcome.trackVerdicts[index]}" +
                "/${track.points.size}pt/${track.end.key}"
        }.joinToString(",")
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.MOTION,
            "smart",
            "smart_track_verdict",
            mapOf(
                "eventId" to eventId,
                "verdict" to outcome.verdict,
                "ended" to ended,
                "observedMs" to (observedMs ?: "").toString(),
                "path" to descr,
                "tracks" to tracks
            )
        )
    }

    /**
     * Handles one burst photo in one of two modes. Movement-following events with an id record the
     * analysis into the event and return an awaiting block. Otherwise later burst photos reuse the
     * event's cached decision, and any other photo is analysed and its decision cached.
     */
    fun recognise(
        c: Context,
        photo: Bitmap,
        trigger: JSONObject,
        settings: SmartSettings,
        burstIndex: Int,
        burstCount: Int = trigger.optInt("burstCount", 1),
        capturedAtMs: Long? = null,
    ): JSONObject {
        // optString gives "" for a missing id. A blank id skips event state and is never cached,
        // so each such photo is analysed on its own.
        val eventId = trigger.optString("eventId")
        if (settings.followsMovement && eventId.isNotBlank()) {
            val instant = trigger.optString("reactivity") == "instant"
            // The lock is released during analysis so a slow detection does not block other
            // events. This call also creates the event.
            val first = synchronized(movementEvents) {
                event(eventId, capturedAtMs, burstCount).first
            }
            // An instant burst reuses the first photo's block only when the whole photo is not
            // being scanned. The toString round trip copies it, so the put below does not change
            // the stored first block.
            val outcome = if (instant && first != null && !settings.scansWhole) {
                // A repeated instant burst reuses the analysis of the event's first photo.
                JSONObject(first.toString()).put(
                    "inheritedFromBurstIndex",
                    synchronized(movementEvents) { movementEvents[eventId]?.firstIndex ?: 1 }
                )
            } else {
                // Burst-following events, the first instant photo and whole-photo scans all run a
                // full analysis.
                analyse(c, photo, trigger, settings)
            }
            // event is called again because the event may have been evicted while the lock was
            // released; getOrPut then recreates it.
            synchronized(movementEvents) {
                event(eventId, capturedAtMs, burstCount).also {
                    // Keeps the largest burst count any photo of the event reported.
                    it.burstCount = maxOf(it.burstCount, burstCount)
                    // Filters and tuning are overwritten by each photo, so the latest settings
                    // win.
                    it.filters = SmartHold.filters(settings.requiresMovement, outcome)
                    it.tuning = settings.tracking
                    if (it.first == null) {
                        // The first analysed photo anchors the event.
                        it.first = JSONObject(outcome.toString())
                        it.firstIndex = burstIndex
                        // Width over height, with height at least 1. A 1920x1080 photo gives about
                        // 1.78.
                        it.aspect = photo.width.toDouble() / photo.height.coerceAtLeast(1)
                    }
                    // Scene model for measuring the track, loaded once per event.
                    if (!instant && it.scene == null && settings.depth) {
                        // The key depends on the trigger and the photo's size.
                        val key = SceneDepthStore.key(trigger, photo.width, photo.height)
                        // A failing load leaves scene null, so the next non-instant photo of the
                        // event tries again.
                        it.scene = runCatching {
                            SceneDepthStore.model(c, key, SceneDepthStore.load(c, key, SceneDepthStore.learnedUnder(c)))
                        }.getOrNull()
                    }
                    // Instant events take a single shot and record no track samples.
                    it.followsBurst = !instant
                    // Example: firstAtMs 1000 and capturedAtMs 1600 give tMs 600. An event without
                    // a first time uses the photo's own time, giving 0.
                    if (!instant) it.samples.add(
                        SmartPath.Sample(
                            tMs = (capturedAtMs ?: 0L) - (it.firstAtMs ?: capturedAtMs ?: 0L),
                            objects = objectsOf(outcome),
                        )
                    )
                }
            }
            // The caller receives an awaiting block rather than the decision, since a movement
            // event's fate waits for its track.
            return SmartHold.awaitingBlock(outcome, burstIndex)
        }
        // The cache is filled only for non-blank ids, so a blank id finds nothing here.
        val decision = synchronized(eventDecisions) { eventDecisions[eventId] }
        // Later burst photos inherit the decision of the event's first photo.
        val inherited = if (decision != null && burstIndex > 1 && !settings.scansWhole) decision else null
        // Only version, transmit (true if absent), reason and classes are copied; objects, timings
        // and engine fields are not. The source index is always reported as 1.
        if (inherited != null) {
            return JSONObject()
                .put("version", inherited.optString("version"))
                .put("transmit", inherited.optBoolean("transmit", true))
                .put("reason", inherited.optString("reason"))
                .put("classes", inherited.optJSONArray("classes"))
                .put("inheritedFromBurstIndex", 1)
        }
        // Burst index 1, a cache miss, or a whole-photo scan all run a full analysis.
        val outcome = analyse(c, photo, trigger, settings)
        if (eventId.isNotBlank()) {
            // Photo 1 of a burst always overwrites the cache, so later photos inherit the newest
            // first-photo decision.
            synchronized(eventDecisions) { eventDecisions[eventId] = outcome }
        }
        return outcome
    }

    /** The objects of a decision block, skipping entries without a usable box or class. */
    internal fun objectsOf(json: JSONObject): List<SmartObject> {
        // A block without an objects array yields an empty list.
        val array = json.optJSONArray("objects") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // Entries are read as left, top, right, bottom; a box array with fewer than four
            // values drops the object, and extra values are ignored.
            val box = item.optJSONArray("box")?.takeIf { it.length() >= 4 } ?: return@mapNotNull null
            // Class names missing from CLASS_KEYS drop the object.
            val key = SmartSettings.CLASS_KEYS[item.optString("class")] ?: return@mapNotNull null
            // A missing confidence becomes 0.
            SmartObject(
                cocoClass = key,
                confidence = item.optDouble("confidence", 0.0).toFloat(),
                box = Box(
                    left = box.optDouble(0),
                    top = box.optDouble(1),
                    right = box.optDouble(2),
                    bottom = box.optDouble(3)
                ),
                selected = item.optBoolean("selected")
            )
        }
    }

    /** Runs the detector on one photo and returns the decision block. A failing
     *  detection becomes a transmitting "error" decision rather than an exception. */
    fun analyse(
        c: Context,
        photo: Bitmap,
        trigger: JSONObject,
        settings: SmartSettings,
    ): JSONObject {
        // Start of the total timing, read again just before the block is built.
        val total0 = SystemClock.elapsedRealtime()
        val timings = LinkedHashMap<String, Long>()
        // Collects the detector, plan and scene actually used, whichever branch below runs.
        val run = Engine()
        // The exposure object's ev100 wins over the top-level one. optDouble returns NaN when a
        // value is missing, and NaN counts as absent. For example, a top-level value of 3.2 with
        // no exposure value gives 3.2; neither gives null.
        val ev100 = trigger.optJSONObject("exposure")?.optDouble("ev100")
            ?.takeUnless { it.isNaN() }
            ?: trigger.optDouble("ev100").takeUnless { it.isNaN() }
        val geometry = TriggerGeometry.of(trigger)
        // An explicit night flag in the trigger wins over the low-light estimate from ev100.
        val night = if (trigger.has("night")) trigger.optBoolean("night") else SmartDecision.lowLight(ev100)
        // With depth off, learned depth is forgotten on every analysis.
        if (!settings.depth) SceneDepthStore.forget(c)
        // At night, with Smart enabled but the night filter off, a rejecting verdict is overturned
        // below.
        val nightUnfiltered = night && settings.enabled && !settings.nightFilter
        val outcome = try {
            // A non-null precheck settles the photo without detection; null sends it to detect.
            SmartDecision.precheck(settings, geometry, ev100, night)?.let { pre ->
                if (settings.scansWhole && geometry != null) {
                    // The precheck's reason stands, but the whole photo is still scanned.
                    val whole = detect(c, photo, trigger, settings, geometry, ev100, night, timings, run, false)
                    // The precheck's reason is kept, but the whole scan's objects, blur regions
                    // and plates are added. That scan ran without vehicle tracking or depth
                    // teaching.
                    SmartDecision.Outcome(
                        transmit = true,
                        reason = pre.reason,
                        objects = whole.objects,
                        vehiclesLeft = emptyList(),
                        ev100 = ev100,
                        minConfidence = whole.minConfidence,
                        coverage = geometry.coverage,
                        heads = whole.heads,
                        plates = whole.plates,
                        platesRead = whole.platesRead,
                        plateError = whole.plateError
                    )
                } else pre
            } ?: detect(c, photo, trigger, settings, geometry!!, ev100, night, timings, run)
        } catch (e: Throwable) {
            // VirtualMachineErrors other than OutOfMemoryError are rethrown. Out-of-memory and
            // every other Throwable become an error decision.
            if (e is VirtualMachineError && e !is OutOfMemoryError) throw e
            // A failure is encoded as a transmitting decision, not an exception.
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.MOTION,
                "smart",
                "smart_failed",
                mapOf("error" to "${e.javaClass.simpleName}: ${e.message}"),
                e
            )
            // The error text is cut to 200 characters.
            SmartDecision.Outcome(
                transmit = true,
                reason = "error",
                ev100 = ev100,
                error = "${e.javaClass.simpleName}: ${e.message}".take(200)
            )
        }
        // Only a non-transmitting outcome is overturned, so a transmitting one keeps its own
        // reason.
        val decided = if (nightUnfiltered && !outcome.transmit) {
            outcome.copy(transmit = true, reason = "nightUnfiltered")
        } else outcome
        timings["total"] = SystemClock.elapsedRealtime() - total0
        // The model is reported only when an inference time was recorded, that is, only when the
        // detector ran.
        val block = SmartDecision.toJson(
            o = decided, settings = settings,
            model = run.model.takeIf { "inference" in timings },
            timings = timings, engine = run.fields()
        )
        // Flagged even when the verdict already transmitted.
        if (nightUnfiltered) block.put("nightUnfiltered", true)
        // run.scene is set only by detect when a depth model was loaded. A measuring failure is
        // logged and the block is returned without scene figures.
        run.scene?.let {
            runCatching { SceneMetrics.measure(block, it) }.onFailure { e ->
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "smart",
                    "smart_scene_measure_failed", mapOf("error" to "${e.message}"),
                )
            }
        }
        // Objects log as key, whole-percent confidence, an asterisk if selected, and a vehicle id
        // if any. For example, confidence 0.873 logs as 87, because toInt truncates.
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.MOTION,
            "smart",
            "smart_decision",
            mapOf(
                "eventId" to trigger.optString("eventId"),
                "transmit" to decided.transmit.toString(),
                "reason" to decided.reason,
                "objects" to decided.objects.joinToString(",") {
                    "${it.key}:${(it.confidence * 100).toInt()}${if (it.selected) "*" else ""}" +
                        (it.vehicle?.let { id -> "/$id" } ?: "")
                },
                "left" to decided.vehiclesLeft.size.toString(),
                "heads" to decided.heads.size.toString(),
                "plates" to decided.plates.size.toString(),
                "platesRead" to (decided.platesRead?.joinToString(",") { it.reading.text } ?: ""),
                "ev100" to ev100?.let { "%.1f".format(it) }.toString(),
                "input" to (run.input ?: "").toString(),
                "accelerator" to (run.accelerator ?: ""),
                "plan" to (run.fields()["plan"] ?: "").toString(),
                "window" to (run.fields()["window"] ?: "").toString(),
                "expectedPx" to (run.fields()["expectedPx"] ?: "").toString(),
                "ms" to timings["total"].toString(),
            ),
        )
        return block
    }

    /**
     * Detects over the whole photo and its tiles without filtering, for the console:
     * reports heads, plates and plate readings and always transmits.
     */
    fun inspect(c: Context, photo: Bitmap, settings: SmartSettings): JSONObject {
        val total0 = SystemClock.elapsedRealtime()
        val timings = LinkedHashMap<String, Long>()
        val run = Engine()
        var cells = 0
        val outcome = try {
            // No analysis plan here, so the detector comes with its default input.
            val detector = SmartDetector.get(c, accelerator = settings.accelerator)
            // Notes the detector without a plan, so the run fields hold only input and
            // accelerator.
            run.note(detector)
            val whole = wholePhoto(detector, photo)
            // Measured from total0, so this figure includes the detector lookup along with the
            // whole-photo pass.
            timings["inference"] = SystemClock.elapsedRealtime() - total0
            // Start time of the tile pass.
            val tenths = SystemClock.elapsedRealtime()
            val (blocks, tileCount) = tiles(detector, photo)
            cells = tileCount
            // The tiles timing is recorded only when at least one tile ran.
            if (cells > 0) timings["tiles"] = SystemClock.elapsedRealtime() - tenths
            // Whole-photo and tile hits can overlap. Person boxes are unioned in heads.
            val found = whole + blocks
            val (read, err) = readPlates(c, photo, found, settings, timings)
            SmartDecision.Outcome(
                transmit = true, reason = "noFilter",
                heads = heads(found, photo, settings),
                plates = plates(found, photo, settings),
                platesRead = read, plateError = err,
            )
        } catch (e: Throwable) {
            if (e is VirtualMachineError && e !is OutOfMemoryError) throw e
            // Dropping the inference time keeps the model out of a failed block even when the
            // whole pass completed.
            timings.remove("inference")
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.MOTION,
                "smart",
                "smart_failed",
                mapOf("error" to "${e.javaClass.simpleName}: ${e.message}"),
                e
            )
            SmartDecision.Outcome(
                transmit = true,
                reason = "error",
                error = "${e.javaClass.simpleName}: ${e.message}".take(200)
            )
        }
        timings["total"] = SystemClock.elapsedRealtime() - total0
        val block = SmartDecision.toJson(
            o = outcome,
            settings = settings,
            model = run.model.takeIf { "inference" in timings },
            timings = timings,
            engine = run.fields()
        )
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.MOTION,
            "smart",
            "smart_scan",
            mapOf(
                "size" to "${photo.width}x${photo.height}",
                "tiles" to cells.toString(),
                "heads" to outcome.heads.size.toString(),
                "plates" to outcome.plates.size.toString(),
                "platesRead" to (outcome.platesRead?.joinToString(",") { it.reading.text } ?: ""),
                "ms" to timings["total"].toString(),
                "error" to (outcome.error ?: ""),
            ),
        )
        return block
    }

    /** Head regions to blur: the union of all person boxes, narrowed to heads. */
    private fun heads(
        found: List<Pair<Int, Box>>,
        photo: Bitmap,
        settings: SmartSettings,
    ): List<Box> {
        // With face blurring off, no person boxes are kept.
        if (!settings.blurFaces) return emptyList()
        val people = found.filter { ObjectKind.of(it.first) == ObjectKind.PERSON }.map { it.second }
        // Each person box is merged into the accumulated surface one at a time.
        val surface = people.fold(emptyList<Box>()) { acc, b -> FaceBlur.union(acc, listOf(b)) }
        return FaceBlur.heads(surface, photo.width, photo.height)
    }

    /**
     * Plate bands come from the hits' classes and boxes only when plate blurring is on.
     */
    private fun plates(
        found: List<Pair<Int, Box>>,
        photo: Bitmap,
        settings: SmartSettings,
    ): List<Box> =
        if (settings.blurPlates) PlateBlur.bands(found, photo.width, photo.height) else emptyList()

    /**
     * Reads the plates of the detected vehicles. `null` readings mean "not run";
     * the second value is the reason a reading could not be made.
     */
    private fun readPlates(
        c: Context,
        photo: Bitmap,
        found: List<Pair<Int, Box>>,
        settings: SmartSettings,
        timings: MutableMap<String, Long>,
    ): Pair<List<PlateText.Plate>?, String?> {
        // Reading off gives two nulls: not run, and no error.
        if (!settings.readPlates) return null to null
        val started = SystemClock.elapsedRealtime()
        return runCatching {
            // runCatching is inline, so this return leaves readPlates directly with a reason and
            // no readings.
            if (!PlateReader.available(c)) return null to "No plate model in this APK"
            val reader = PlateReader.get(c)
            // Only plate-carrying classes are passed to the reader.
            val vehicles = found.filter { it.first in PlateBlur.CLASSES }
            val plates = reader.read(photo, vehicles)
            // Timed only on success; a failure records no plates timing.
            timings["plates"] = SystemClock.elapsedRealtime() - started
            // Plate boxes leave here normalised to the photo size.
            plates.map { it.copy(box = it.box.scaled(1.0 / photo.width, 1.0 / photo.height)) } to null
        }.getOrElse {
            // Same policy as analyse: VM errors other than out-of-memory are rethrown.
            if (it is VirtualMachineError && it !is OutOfMemoryError) throw it
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.MOTION,
                "smart",
                "plate_reading_failed",
                mapOf("error" to "${it.javaClass.simpleName}: ${it.message}"),
                it
            )
            // The failure is returned as text, cut to 200 characters, with null readings.
            null to "${it.javaClass.simpleName}: ${it.message}".take(200)
        }
    }

    /** Detections that get blurred: people and plate-carrying classes. */
    private fun blurred(d: Detection) =
        d.kind == ObjectKind.PERSON || d.cocoClass in PlateBlur.CLASSES

    /** Runs the detector over square tiles of the photo; returns the hits in photo
     *  pixels and the number of tiles run. */
    private fun tiles(detector: SmartDetector, photo: Bitmap): Pair<List<Pair<Int, Box>>, Int> {
        // Tiles are cut at a window size chosen by FaceBlur and then scaled to the detector's
        // square input.
        val side = detector.inputSize
        val window = FaceBlur.tileSide(photo.width, photo.height, side)
        // A window of zero or less means no tiling, reported as zero tiles.
        if (window <= 0) return emptyList<Pair<Int, Box>>() to 0
        val found = mutableListOf<Pair<Int, Box>>()
        var cells = 0
        // Rows are outer and columns inner. Each origin is a tile's top-left corner in photo
        // pixels.
        FaceBlur.tileOrigins(photo.height, window).forEach { y ->
            FaceBlur.tileOrigins(photo.width, window).forEach { x ->
                val crop = Bitmap.createBitmap(photo, x, y, window, window)
                // Scaling is skipped when the window already equals the input side.
                val scaled = if (window == side) crop else
                    Bitmap.createScaledBitmap(crop, side, side, true)
                // Bitmap.createBitmap may return the source photo itself, which must not be
                // recycled. The crop is also kept when it is the bitmap handed to the detector.
                if (crop !== photo && crop !== scaled) crop.recycle()
                val hits = try {
                    // Tiles use a 0.30 confidence threshold.
                    detector.detect(scaled, 0.30f)
                } finally {
                    // Recycled even when detection throws.
                    if (scaled !== photo) scaled.recycle()
                }
                cells++
                hits.filter { blurred(it) }.forEach { d ->
                    val box = d.box()
                    // Tile-relative boxes become photo pixels. For example, a window of 640 at x
                    // 320 with left 0.25 gives 320 + 160 = 480.
                    found += d.cocoClass to Box(
                        x + box.left * window,
                        y + box.top * window,
                        x + box.right * window,
                        y + box.bottom * window
                    )
                }
            }
        }
        return found to cells
    }

    /** Runs the detector once over the whole photo, letterboxed into its input;
     *  returns the blurred classes' hits in photo pixels. */
    private fun wholePhoto(detector: SmartDetector, photo: Bitmap): List<Pair<Int, Box>> {
        val side = detector.inputSize
        // Example: side 640 and a 1920x1080 photo give scale 1/3, fitW 640, fitH 360, dx 0 and dy
        // 140.
        val scale = side.toDouble() / maxOf(photo.width, photo.height)
        val fitW = (photo.width * scale).roundToInt().coerceIn(1, side)
        val fitH = (photo.height * scale).roundToInt().coerceIn(1, side)
        // Letterboxed, not stretched: a stretched photo asks for boxes in coordinates
        // that no longer mean what they did in the photo.
        val dx = (side - fitW) / 2
        val dy = (side - fitH) / 2
        // The square input is filled with grey first, so the bands outside the fitted photo are
        // uniform.
        val window = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val scaled = Bitmap.createScaledBitmap(photo, fitW, fitH, true)
        Canvas(window).apply {
            drawColor(0xFF727272.toInt())
            drawBitmap(scaled, dx.toFloat(), dy.toFloat(), null)
        }
        // The scaled copy has been drawn, so it is recycled unless it is the photo itself.
        if (scaled !== photo) scaled.recycle()
        val hits = try {
            detector.detect(window, 0.30f)
        } finally {
            // The input square is recycled even when detection throws.
            window.recycle()
        }
        // Hits below 0.30 confidence or outside people and plate classes are dropped.
        return hits.filter { blurred(it) && it.confidence >= 0.30f }.map { d ->
            val box = d.box().scaled(side.toDouble(), side.toDouble())
            d.cocoClass to Box(
                (box.left - dx) / scale,
                (box.top - dy) / scale,
                (box.right - dx) / scale,
                (box.bottom - dy) / scale
            )
        }
    }

    /**
     * Runs the detector on a square crop around the trigger's extent and turns the hits into a
     * decision. Along the way it can teach scene depth, scan the whole photo for blurring and
     * plates, and match vehicles against the ledger. Passing trackVehicles as false skips both
     * depth teaching and the ledger.
     */
    private fun detect(
        c: Context,
        photo: Bitmap,
        trigger: JSONObject,
        settings: SmartSettings,
        geometry: TriggerGeometry,
        ev100: Double?,
        night: Boolean,
        timings: MutableMap<String, Long>,
        run: Engine,
        trackVehicles: Boolean = true,
    ): SmartDecision.Outcome {
        val photoWidth = photo.width
        val photoHeight = photo.height
        // Without a proven extent nothing is detected, and the photo transmits with reason
        // noProof.
        val extent = geometry.extent(photoWidth, photoHeight)
            ?: return SmartDecision.Outcome(
                transmit = true, reason = "noProof", ev100 = ev100
            )
        val crop0 = SystemClock.elapsedRealtime()

        // The learned scene depth, when enabled, gives the expected person height
        // at the bottom centre of the proven extent.
        val sceneKey = SceneDepthStore.key(trigger, photoWidth, photoHeight)
        val scene =
            if (settings.depth) SceneDepthStore.load(c, sceneKey, SceneDepthStore.learnedUnder(c))
            else null
        // The expected size is looked up at the extent's bottom centre, given as fractions of the
        // photo width and height.
        val near = scene?.expected((extent.left + extent.right) / 2 / photoWidth, extent.bottom / photoHeight)
        // The plan gets the extent's larger side × 1.5, 0.3 × photo width, the shorter photo side
        // and the expected person height in pixels. For example, a 400x200 extent gives 600. A
        // missing model throws IllegalStateException, which analyse turns into an error decision.
        val plan = checkNotNull(
            AnalysisPlan.plan(
                maxOf(extent.width, extent.height) * 1.5,
                photoWidth * 0.3,
                minOf(photoWidth, photoHeight).toDouble(),
                near?.let { it.height * photoHeight * SceneDepth.classScale(scaleClasses(settings)) },
                settings.resolution,
                SmartDetector.available(c),
                night,
            )
        ) { "No Smart detect model in this APK" }
        // A square crop around the extent, clamped inside the photo.
        val window = geometry.window(photoWidth, photoHeight, plan.side, extent)
        // The side is clamped to 1 through the shorter photo side, and the origin is clamped so
        // the crop fits. For example, on a 1920x1080 photo a 1200-wide window becomes 1080, and a
        // left of 1500 becomes 840.
        val side = window.width.toInt().coerceIn(1, minOf(photoWidth, photoHeight))
        val left = window.left.toInt().coerceIn(0, photoWidth - side)
        val top = window.top.toInt().coerceIn(0, photoHeight - side)
        val detector = SmartDetector.get(c, plan.input, settings.accelerator)
        // The first note wins, so this plan and window stay recorded even though a whole-photo
        // detector is fetched later.
        run.note(detector, plan, side, near)

        // The detector only sees the crop; boxes are translated back to
        // whole-photo coordinates below.
        val crop = Bitmap.createBitmap(photo, left, top, side, side)
        val scaled = Bitmap.createScaledBitmap(crop, detector.inputSize, detector.inputSize, true)
        // As in tiles, the crop is kept when createBitmap returned the photo itself or the scaled
        // bitmap.
        if (crop !== photo && crop !== scaled) crop.recycle()
        timings["crop"] = SystemClock.elapsedRealtime() - crop0

        val pass0 = SystemClock.elapsedRealtime()
        val hits = try {
            // The crop pass uses 0.45, stricter than the 0.30 of the whole-photo and tile passes.
            detector.detect(scaled, 0.45f)
        } finally {
            scaled.recycle()
        }
        // The inference time covers only the crop pass.
        timings["inference"] = SystemClock.elapsedRealtime() - pass0

        // This is a var because it is reset after a whole-photo pass, so the vehicles timing
        // excludes that work.
        var decide0 = SystemClock.elapsedRealtime()
        val cutoff = SmartDecision.minConfidence(night)
        val (cellLeft, cellTop) = geometry.cell(photoWidth, photoHeight)
        val grid = geometry.cells(photoWidth, photoHeight)
        // Crop-relative boxes become photo pixels: left + box.left × side, and likewise for the
        // other edges.
        val detections = hits.map { d ->
            val box = d.box()
            d.cocoClass to (d.confidence to Box(
                left + box.left * side,
                top + box.top * side,
                left + box.right * side,
                top + box.bottom * side
            ))
        }
        // Only detections passing the cutoff and the trigger's grid and cell survive into the
        // decision.
        val relevant = SmartDecision.relevant(detections, grid, cellLeft, cellTop, cutoff)
        val flagged = settings.cocoClasses

        // People seen well enough inside the crop teach the scene depth.
        if (scene != null && trackVehicles) {
            // The crop's bounds in photo pixels let SceneDepth.teaches judge whether a person is
            // seen well inside the crop.
            val cropBox = Box(left.toDouble(), top.toDouble(),
                         (left + side).toDouble(),
                         (top + side).toDouble())
            val taught = detections.filter { (cls, det) ->
                val (conf, b) = det
                ObjectKind.of(cls) == ObjectKind.PERSON &&
                    SceneDepth.teaches(conf, b, cropBox, photoHeight, night)
            }
            taught.forEach { (_, det) ->
                val b = det.second
                // Observations are stored as the fractional centre x, the bottom y and the height
                // as a share of the photo height.
                scene.observe(
                    ((b.left + b.right) / 2) / photoWidth,
                    b.bottom / photoHeight,
                    b.height / photoHeight,
                    System.currentTimeMillis(),
                )
            }
            // The scene is saved only when something was learned, with the photo size it was
            // learned under.
            if (taught.isNotEmpty()) {
                scene.photoWidth = photoWidth
                scene.photoHeight = photoHeight
                SceneDepthStore.save(c, sceneKey, scene)
            }
        }
        // The model is exposed even when nothing was taught, so analyse can measure the block.
        if (scene != null) run.scene = SceneDepthStore.model(c, sceneKey, scene)
        var two: List<Box> = emptyList()
        var wall: List<Box> = emptyList()
        var read: List<PlateText.Plate>? = null
        var readError: String? = null
        if (settings.scansWhole) {
            // Crop hits plus a whole-photo pass feed the blur regions and plate reading.
            val whole0 = SystemClock.elapsedRealtime()
            // Crop hits at 0.30 or more are combined with the whole-photo hits to build blur
            // regions and plate readings.
            val found = detections.filter { it.second.first >= 0.30f }.map { it.first to it.second.second } +
                wholePhoto(SmartDetector.get(c, accelerator = settings.accelerator), photo)
            timings["inferenceWhole"] = SystemClock.elapsedRealtime() - whole0
            // Restarts the decision timing after the whole pass.
            decide0 = SystemClock.elapsedRealtime()
            two = heads(found, photo, settings)
            wall = plates(found, photo, settings)
            val (p, e) = readPlates(c, photo, found, settings, timings)
            read = p
            readError = e
        }

        // Appearance signature of the pixels under a box, or null when the box is
        // narrower or lower than two pixels.
        fun lookOf(width: Int, height: Int, bitmap: Bitmap, box: Box): FloatArray? {
            // Coordinates are clamped so the region lies in the bitmap and is at least one pixel
            // wide and high. The check below then needs two pixels each way.
            val x0 = box.left.toInt().coerceIn(0, width - 1)
            val y0 = box.top.toInt().coerceIn(0, height - 1)
            val x1 = box.right.toInt().coerceIn(x0 + 1, width)
            val y1 = box.bottom.toInt().coerceIn(y0 + 1, height)
            val w = x1 - x0
            if (w >= 2) {
                val h = y1 - y0
                if (h >= 2) {
                    val pixels = IntArray(w * h)
                    bitmap.getPixels(pixels, 0, w, x0, y0, w, h)
                    return VehicleRegistry.look(pixels, w, h)
                }
            }
            return null
        }

        val vehicles = relevant.filter { ObjectKind.of(it.first) == ObjectKind.VEHICLE }
        // Tracking runs when vehicles were seen or the geometry has pixels, so departures can be
        // noticed even in a photo with no vehicles.
        if (trackVehicles && settings.enabled && (vehicles.isNotEmpty() || geometry.pixels.isNotEmpty())) {
            // The ledger is read for this pose, built from camera, geometry and rotation.
            val pose = "${trigger.optString("camera")}|${trigger.optString("geometry")}|${trigger.optInt("rotation")}"
            val ledger = File(c.filesDir, LEDGER_FILE)
            // A missing or unreadable ledger passes null.
            val registry = VehicleRegistry.fromJson(
                runCatching { JSONObject(ledger.readText()) }.getOrNull(), pose
            )
            // Vehicles whose box is too small for an appearance signature are not sighted.
            val sightings = vehicles.mapNotNull { (cls, pair) ->
                lookOf(photoWidth, photoHeight, photo, pair.second)?.let { look ->
                    VehicleRegistry.Sighting(cls, pair.second.scaled(1.0 / photoWidth, 1.0 / photoHeight), look)
                }
            }
            // Grid cells are passed as fractions of the photo, like the sightings.
            val departures = grid.map { it.scaled(1.0 / photoWidth, 1.0 / photoHeight) }
            // New vehicles get ids from the first eight characters of a random UUID. lookAt lets
            // the registry sample pixels for a fractional box.
            val update = registry.observe(
                sightings,
                departures,
                cellLeft / photoWidth,
                cellTop / photoHeight,
                System.currentTimeMillis(),
                idFactory = { UUID.randomUUID().toString().take(8) },
                lookAt = { box ->
                    lookOf(
                        photoWidth,
                        photoHeight,
                        photo,
                        box.scaled(photoWidth.toDouble(), photoHeight.toDouble()),
                    )
                },
            )
            // Labels are keyed by object identity, not by equality, so each sighting keeps its own
            // label.
            val labels = LinkedHashMap<Int, String>()
            update.known.forEach { (s, _) -> labels[System.identityHashCode(s)] = "known" }
            update.new.forEach { labels[System.identityHashCode(it)] = "new" }
            // Written whole to a sibling, then renamed, so an interrupted write
            // never leaves half a file behind.
            runCatching {
                // Any failure, including a failed rename, is swallowed, and the earlier ledger
                // stays as it was.
                val tmp = File(c.filesDir, "$LEDGER_FILE.tmp")
                tmp.writeText(registry.toJson().toString())
                check(tmp.renameTo(ledger))
            }
            // Keyed by each sighting's own already-converted box, so nothing
            // has to be matched by coordinates.
            val sightingBox = sightings.associateBy({ it.box }, { labels[System.identityHashCode(it)] })
            timings["vehicles"] = SystemClock.elapsedRealtime() - decide0
            // This uses the same scaling as the sightings, so a vehicle's box finds its label;
            // other classes get no vehicle label.
            val objects = relevant.map { (cls, pair) ->
                val box = pair.second.scaled(1.0 / photoWidth, 1.0 / photoHeight)
                SmartObject(
                    cocoClass = cls, confidence = pair.first, box = box,
                    selected = cls in flagged,
                    vehicle = if (ObjectKind.of(cls) == ObjectKind.VEHICLE) sightingBox[box] else null
                )
            }
            // With tracking, the registry update takes part in the decision.
            val (transmit, reason) = SmartDecision.decide(objects, update, settings)
            return SmartDecision.Outcome(
                transmit = transmit, reason = reason, objects = objects,
                vehiclesLeft = update.left, ev100 = ev100, minConfidence = cutoff,
                coverage = geometry.coverage, heads = two, plates = wall,
                platesRead = read, plateError = readError
            )
        }
        // Without tracking, boxes are still scaled to fractions of the photo, and no registry
        // update is passed.
        val objects = relevant.map { (cls, pair) ->
            SmartObject(cls, pair.first, pair.second.scaled(1.0 / photoWidth, 1.0 / photoHeight),
                selected = cls in flagged)
        }
        val (transmit, reason) = SmartDecision.decide(objects, null, settings)
        return SmartDecision.Outcome(
            transmit = transmit, reason = reason, objects = objects, vehiclesLeft = emptyList(),
            ev100 = ev100, minConfidence = cutoff, coverage = geometry.coverage,
            heads = two, plates = wall, platesRead = read, plateError = readError
        )
    }

    private const val LEDGER_FILE = "smart_vehicles.json"

    /**
     * Enabled settings use their scale classes, and class 0 is added when faces are blurred or
     * Smart is disabled. For example, enabled with {2} and no face blurring gives {2}; disabled
     * gives {0}.
     */
    private fun scaleClasses(s: SmartSettings): Set<Int> =
        (if (s.enabled) s.scaleClasses else emptySet()) + if (s.blurFaces || !s.enabled) setOf(0) else emptySet()

    /**
     * Accumulates what the detector actually ran on, so every path that builds a block
     * reads the same values. Only the first detector noted is kept.
     */
    private class Engine {
        // Model, input and accelerator are read directly by analyse's log line.
        var model: String? = null
        var input: Int? = null
        var accelerator: String? = null
        var scene: SceneGeometry.Model? = null
        private var plan: AnalysisPlan? = null
        private var window: Int? = null
        private var estimate: SceneDepth.Estimate? = null

        fun note(
            d: SmartDetector,
            plan: AnalysisPlan? = null,
            window: Int? = null,
            estimate: SceneDepth.Estimate? = null,
        ) {
            // Later notes are ignored, so a second detector used in one run never changes the
            // recorded fields.
            if (model != null) return
            model = d.model
            input = d.inputSize
            accelerator = d.accelerator
            this.plan = plan
            this.window = window
            this.estimate = estimate
        }

        /** The run fields for the decision block; empty until a detector was noted. */
        fun fields(): Map<String, Any> =
            if (input == null) emptyMap() else buildMap {
                put("input", input!!)
                put("accelerator", accelerator!!)
                // Plan, window and depth estimate come only from detect's note; inspect's note
                // leaves them null.
                plan?.let {
                    put("plan", it.reason)
                    window?.let { w -> put("window", w) }
                    it.expectedPx?.let { px -> put("expectedPx", px.roundToInt()) }
                    estimate?.let { est ->
                        put("depthSamples", est.samples)
                        put("depthSource", est.source)
                    }
                }
            }
    }
}
