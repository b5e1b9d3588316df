package com.tallevo.android.smart

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure helpers behind Smart filter decisions: which detections are relevant,
 * whether to transmit, and the JSON record of a filtering run.
 */
object SmartDecision {

    /** Version written into the JSON document. */
    const val VERSION = "1.0"

    /** Detector threshold in daylight. */
    const val DAY_CONFIDENCE = 0.45f

    /** Lowest detector confidence considered. */
    const val DETECTOR_FLOOR = 0.45f

    /** Smallest usable window share. */
    const val MIN_WINDOW_SHARE = 0.30

    /**
     * Fraction of a cell's size by which a detection box is grown on each axis
     * before it is tested against the watched cells.
     */
    const val CELL_TOLERANCE = 0.5

    /** Detector threshold used regardless of light level. */
    const val CONFIDENCE = DAY_CONFIDENCE

    /** Threshold for this light level — see [lowLight]. */
    fun minConfidence(ev100: Double?): Float = minConfidence(lowLight(ev100))

    /** Low light: a known EV100 below 3. */
    fun lowLight(ev100: Double?): Boolean = ev100 != null && ev100 < 3.0

    const val NIGHT_UNFILTERED = "nightUnfiltered"

    /**
     * Detections at or above [minConfidence] whose box, grown by
     * [CELL_TOLERANCE] of a cell on each axis, touches one of the watched cells.
     */
    fun relevant(
        detections: List<Pair<Int, Pair<Float, Box>>>,
        cells: List<Box>,
        cellW: Double,
        cellH: Double,
        minConfidence: Float
    ): List<Pair<Int, Pair<Float, Box>>> = detections.filter { (_, scored) ->
        val (confidence, box) = scored
        // The comparison is strict, so a confidence exactly equal to the threshold is kept.
        if (confidence < minConfidence) return@filter false
        // The tolerance scales with cell size: with cellW 40 and cellH 30, the box is grown by 20
        // horizontally and 15 vertically before the cell test.
        val grown = box.grown(cellW * CELL_TOLERANCE, CELL_TOLERANCE * cellH)
        cells.any { grown.touches(it) }
    }

    /**
     * Decision before detection: without trigger geometry or on a global change
     * the frame is always transmitted; null leaves the decision to the detector.
     */
    fun precheck(
        settings: SmartSettings,
        geometry: TriggerGeometry?,
        ev100: Double?,
        night: Boolean = lowLight(ev100)
    ): Outcome? {
        if (geometry == null) {
            return Outcome(transmit = true, reason = "noProof", ev100 = ev100)
        }
        // A global change transmits without detection and records the coverage that triggered it.
        if (geometry.isGlobalChange()) {
            return Outcome(
                transmit = true,
                reason = "globalChange",
                ev100 = ev100,
                coverage = geometry.coverage
            )
        }
        // Null tells the caller to run the detector and decide from its objects.
        return null
    }

    /**
     * The gate decision, checked in this order:
     *
     * * filters off → transmit
     * * a selected person → transmit
     * * a selected vehicle that is not known → transmit
     * * a tracked vehicle of a watched class left → transmit
     * * a selected animal → transmit
     * * only known vehicles selected → no transmission
     * * nothing else → no transmission
     */
    fun decide(
        objects: List<SmartObject>,
        update: VehicleRegistry.Update?,
        settings: SmartSettings
    ): Pair<Boolean, String> {
        // Filters off transmits before any object is looked at.
        if (!settings.filters) return true to "noFilter"
        // Only selected objects take part in the rules below; unselected detections are still
        // serialised but never cause a transmission.
        val sel = objects.filter { it.selected }
        val selectedClasses = settings.cocoClasses

        if (sel.any { it.kind == ObjectKind.PERSON }) return true to "person"
        // Any vehicle tag other than "known", including null, counts as a new vehicle and
        // transmits.
        if (sel.any { it.kind == ObjectKind.VEHICLE && it.vehicle != "known" }) {
            return true to "newVehicle"
        }
        // Departures are matched against the configured classes, not the selected objects, so a
        // vehicle that left still transmits when nothing is selected. A null update skips this
        // rule.
        if (update?.left?.any { it.cocoClass in selectedClasses } == true) {
            return true to "vehicleLeft"
        }
        if (sel.any { it.kind == ObjectKind.ANIMAL }) return true to "animal"
        // Only known vehicles remain.
        if (sel.any { it.kind == ObjectKind.VEHICLE }) return false to "knownVehicle"
        // This is reached with no selected objects, or only selected kinds that none of the rules
        // above name.
        return false to "noMatch"
    }

    /** Serialises an outcome and everything found to JSON. */
    fun toJson(
        o: Outcome,
        settings: SmartSettings,
        model: String?,
        timings: Map<String, Long?>,
        engine: Map<String, Any?> = emptyMap()
    ): JSONObject {
        // Box edges are rounded to four decimals, in the order left, top, right, bottom.
        fun box(b: Box) = JSONArray(
            listOf(round4(b.left), round4(b.top), round4(b.right), round4(b.bottom))
        )
        val root = JSONObject()
            .put("version", VERSION)
            .put("transmit", o.transmit)
            .put("reason", o.reason)
            .put("classes", JSONArray(settings.classes.toList()))
            .put("objects", JSONArray(o.objects.map { obj ->
                JSONObject()
                    .put("class", obj.key)
                    .put("confidence", round3(obj.confidence))
                    .put("box", box(obj.box))
                    .put("selected", obj.selected)
                    .also { j -> obj.vehicle?.let { j.put("vehicle", it) } }
            }))
        // The key is omitted entirely when no tracked vehicle left.
        if (o.vehiclesLeft.isNotEmpty()) {
            root.put("vehiclesLeft", JSONArray(o.vehiclesLeft.map { v ->
                JSONObject()
                    .put("class", SmartSettings.KEY_BY_COCO[v.cocoClass] ?: "class${v.cocoClass}")
                    .put("box", box(v.box))
                    .put("firstSeen", v.firstSeen)
            }))
        }

        // analysed=false marks a run without a model, as distinct from one
        // that merely found nothing.
        if (settings.blurs) {
            val blur = JSONObject().put("version", VERSION).put("analysed", model != null)
            if (settings.blurFaces) {
                blur.put("heads", JSONArray(o.heads.map { box(it) }))
            }
            if (settings.blurPlates) {
                blur.put("platesVersion", VERSION)
                    .put("plates", JSONArray(o.plates.map { box(it) }))
            }
            root.put("blur", blur)
        }

        // analysed=false marks a run without a model or without a reading
        // attempt, as distinct from one that merely found no plates.
        if (settings.readPlates) {
            val pr = JSONObject()
                .put("version", VERSION)
                .put("analysed", model != null && o.platesRead != null)
            // The model name appears only when a reading was attempted.
            if (o.platesRead != null) {
                // Plate detector and OCR model names.
                pr.put("model", "yolov9t-384-plate+fpo-eu-mobilevit2")
            }
            // A null reading list is written as an empty array, so "analysed" is what separates
            // "not attempted" from "found nothing".
            pr.put("plates", JSONArray((o.platesRead ?: emptyList()).map { p ->
                JSONObject()
                    .put("text", p.reading.text)
                    .put("raw", p.reading.raw)
                    .put("format", p.reading.format)
                    .put("confidence", round3(p.reading.confidence))
                    .put("lowest", round3(p.reading.lowest))
                    .put("box", box(p.box))
                    .put("vehicle", SmartSettings.KEY_BY_COCO[p.vehicleClass] ?: "class${p.vehicleClass}")
            }))
            o.plateError?.let { pr.put("error", it) }
            root.put("plateReading", pr)
        }

        // Each optional field is omitted, not written as null, when absent.
        o.ev100?.let { root.put("ev100", round1(it)) }
        o.minConfidence?.let { root.put("minConfidence", it.toDouble()) }
        o.coverage?.let { root.put("coverage", round4(it)) }
        model?.let { root.put("model", it) }
        // Engine entries are written only with a model and overwrite any key of the same name set
        // above. A later "error" replaces an engine entry of that name.
        if (model != null) engine.forEach { (k, v) -> root.put(k, v) }
        o.error?.let { root.put("error", it) }
        if (timings.isNotEmpty()) root.put("timingsMs", JSONObject(timings))
        return root
    }

    /**
     * Returns [CONFIDENCE] whatever the light level, so the EV100 overload above yields the same
     * threshold by day and by night.
     */
    fun minConfidence(night: Boolean): Float = CONFIDENCE

    /**
     * Rounds to one decimal: 2.46 becomes 2.5.
     */
    private fun round1(v: Double) = (v * 10).roundToInt() / 10.0
    /**
     * Rounds to three decimals: 0.4567 becomes 0.457.
     */
    private fun round3(v: Float) = (v * 1000).roundToInt() / 1000.0
    private fun round4(v: Double) = (v * 10_000).roundToInt() / 10_000.0

    /** Result of one filtering run. */
    data class Outcome(
        val transmit: Boolean,
        val reason: String,
        val objects: List<SmartObject> = emptyList(),
        // Tracked vehicles that have left.
        val vehiclesLeft: List<VehicleRegistry.Entry> = emptyList(),
        val ev100: Double? = null,
        val minConfidence: Float? = null,
        val coverage: Double? = null,
        val error: String? = null,
        // Boxes for blurring (JSON box format).
        val heads: List<Box> = emptyList(),
        val plates: List<Box> = emptyList(),
        // null = no reading attempted; empty list = attempted but found nothing.
        val platesRead: List<PlateText.Plate>? = null,
        // Error from plate reading, reported like [error].
        val plateError: String? = null
    )
}
