package com.tallevo.android.smart

import com.tallevo.android.motion.TrackWatch
import com.tallevo.android.motion.Trajectory
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor
import kotlin.ranges.ClosedFloatingPointRange

/**
 * The knobs behind the tracking decision, as an override list the operator can type:
 * the [TrackWatch.Tuning] values plus the reach radius, confidence gate and record switch.
 *
 * "default" is the all-defaults value, and an override line naming only changed knobs
 * keeps every other knob at its default.
 *
 * Syntax (one line, comma/space/tab separated): `name=value,name=value`. Known names and
 * ranges are the [BOUNDS] map below, plus `confidence` and `record=on|off`.
 */
data class TrackTuning(
    /** Watch knobs. */
    val watch: TrackWatch.Tuning = TrackWatch.Tuning(),
    /** Reach radius. */
    val reach: Double = 2.0,
    /** Minimum confidence gate; null when not given. */
    val confidence: Float? = null,
    /** Whether recording is switched on. */
    val record: Boolean = false,
) {
    val isDefault: Boolean get() = this == TrackTuning()

    /** The knobs as JSON: whole-number knobs as integers, the rest rounded to three decimals. */
    fun toJson(): JSONObject = JSONObject().apply {
        BOUNDS.keys.forEach { name ->
            val v = value(name)
            // Every BOUNDS knob is written, even at its default. Whole-number knobs go out as
            // Long, so they read 3 rather than 3.0.
            if (name in INTEGERS) put(name, v.toLong()) else put(name, round3(v))
        }
        confidence?.let { put("confidence", round3(it.toDouble())) }
        // Confidence appears only when set, and record only when on.
        if (record) put("record", true)
    }

    /** Operator-facing description of the deviations from defaults. */
    fun describe(): String {
        val defaults = TrackTuning()
        val parts = BOUNDS.keys.filter { value(it) != defaults.value(it) }
            .map { "$it=${format(value(it))}" }
            .toMutableList()
        confidence?.let { parts += "confidence=${format(it.toDouble())}" }
        if (record) parts += "record=on"
        // An empty list yields "default", which parse reads back as all defaults.
        return if (parts.isEmpty()) DEFAULT else parts.joinToString(",")
    }

    /**
     * Must cover every BOUNDS key, or toJson and describe throw.
     */
    private fun value(name: String): Double = when (name) {
        "watch_ms" -> watch.guardMs.toDouble()
        "slots" -> watch.slots.toDouble()
        "picks" -> watch.picks.toDouble()
        "admit" -> watch.admit
        "lost_ms" -> watch.lostMs.toDouble()
        "enough" -> watch.enough
        "still" -> watch.limits.still
        "straight" -> watch.limits.coherentStraightness
        "erratic_length" -> watch.limits.erraticLength
        "erratic_straight" -> watch.limits.erraticStraightness
        "sure_net" -> watch.limits.sureNet
        "reach" -> reach
        else -> error("Unknown tuning $name")
    }

    companion object {
        /** Storage key of the override text. */
        const val KEY = "smart_track_tuning"

        /** Normalised form of "all defaults" — parse maps it (and ""/whitespace) to defaults. */
        const val DEFAULT = "default"

        /** Name → allowed range; doubles as the known-name whitelist and the description order. */
        val BOUNDS: Map<String, ClosedFloatingPointRange<Double>> = linkedMapOf(
            "watch_ms" to 1_000.0..15_000.0,
            "slots" to 3.0..16.0,
            "picks" to 2.0..6.0,
            "admit" to 0.05..2.0,
            "lost_ms" to 300.0..5_000.0,
            "enough" to 0.2..5.0,
            "still" to 0.05..1.0,
            "straight" to 0.2..0.95,
            "erratic_length" to 0.1..5.0,
            "erratic_straight" to 0.05..0.9,
            "sure_net" to 0.1..5.0,
            "reach" to 0.5..5.0,
        )

        /** Allowed range of the `confidence` override. */
        val CONFIDENCE = 0.2..0.9

        /** Whole-number knobs. */
        private val INTEGERS = setOf("watch_ms", "slots", "picks", "lost_ms")

        private fun items(text: String?): List<String> {
            val t = text?.trim().orEmpty()
            if (t.isEmpty() || t.equals(DEFAULT, true)) return emptyList()
            // Spaces also split items, so "slots = 5" becomes "slots", "=" and "5", and each fails
            // validation.
            return t.split(',', ' ', '\t').map { it.trim() }.filter { it.isNotEmpty() }
        }

        /**
         * Syntax check: null when the text parses cleanly (defaults shorthand included),
         * otherwise the first problem in operator words.
         */
        fun validate(text: String): String? {
            val seen = mutableSetOf<String>()
            for (part in items(text)) {
                // Without '=', the name is empty, so a bare word is reported as not name=value.
                val name = part.substringBefore('=', "").trim().lowercase()
                val raw = part.substringAfter('=', "").trim()
                if (name.isEmpty() || raw.isEmpty()) return "Expected name=value, got '$part'"
                if (!seen.add(name)) return "$name given twice"
                if (name == "record") {
                    if (raw.lowercase() !in setOf("on", "off")) return "record must be on or off"
                    continue
                }
                val range = when (name) {
                    "confidence" -> CONFIDENCE
                    else -> BOUNDS[name]
                } ?: return "Unknown tuning '$name' (known: ${(BOUNDS.keys + "confidence" + "record").joinToString()})"
                val v = raw.toDoubleOrNull()
                    ?: return "$name: '$raw' is not a number"
                if (name in INTEGERS && v != floor(v)) return "$name must be a whole number"
                if (v !in range) return "$name=${format(v)} outside ${format(range.start)}..${format(range.endInclusive)}"
            }
            // By this point every item has passed its checks, so slots and picks are whole and in
            // range. A knob not given falls back to its default, so "slots=3,picks=4" is rejected,
            // and so is a lone picks above the default slots.
            val slots = given(text, "slots")?.toInt() ?: TrackWatch.Tuning().slots
            val picks = given(text, "picks")?.toInt() ?: TrackWatch.Tuning().picks
            if (slots < picks) return "slots ($slots) must be at least picks ($picks)"
            return null
        }

        /**
         * Matches names case-insensitively and takes the first hit. Repeats were already rejected,
         * so that hit is the only one.
         */
        private fun given(text: String, name: String): Double? = items(text)
            .firstOrNull { it.substringBefore('=').trim().equals(name, true) }
            ?.substringAfter('=')?.trim()?.toDoubleOrNull()

        /**
         * Parse the operator text into a tuning: unknown names skipped, unparseable or out-of-range
         * values ignored (the knob stays default), slots clamped up to picks. Worst case every
         * field is the default.
         */
        fun parse(text: String?): TrackTuning {
            var record = false
            var confidence: Float? = null
            val overrides = mutableMapOf<String, Double>()
            // A repeated name overwrites earlier values, so the last in-range value wins. Validate
            // rejects repeats instead.
            for (part in items(text)) {
                val name = part.substringBefore('=', "").trim().lowercase()
                val raw = part.substringAfter('=', "").trim()
                if (name == "record") {
                    // Any value other than "on", in any case, switches recording off.
                    record = raw.equals("on", true)
                    continue
                }
                if (name == "confidence") {
                    raw.toDoubleOrNull()?.takeIf { it in CONFIDENCE }?.let { confidence = it.toFloat() }
                    continue
                }
                val range = BOUNDS[name] ?: continue
                // An unparseable or out-of-range value is dropped silently, and the knob keeps its
                // default.
                raw.toDoubleOrNull()?.takeIf { it in range }?.let { overrides[name] = it }
            }
            fun given(name: String, default: Double) = overrides[name] ?: default
            val base = TrackWatch.Tuning()
            val limits = Trajectory.Limits(
                still = given("still", base.limits.still),
                coherentStraightness = given("straight", base.limits.coherentStraightness),
                erraticLength = given("erratic_length", base.limits.erraticLength),
                erraticStraightness = given("erratic_straight", base.limits.erraticStraightness),
                sureNet = given("sure_net", base.limits.sureNet),
            )
            // Parse never checks whole numbers. toLong/toInt truncate, so "slots=4.7" becomes 4.
            var tuning = TrackWatch.Tuning(
                guardMs = given("watch_ms", base.guardMs.toDouble()).toLong(),
                slots = given("slots", base.slots.toDouble()).toInt(),
                admit = given("admit", base.admit),
                picks = given("picks", base.picks.toDouble()).toInt(),
                lostMs = given("lost_ms", base.lostMs.toDouble()).toLong(),
                enough = given("enough", base.enough),
                limits = limits,
            )
            // Parse clamps where validate rejects: "slots=3,picks=5" gives slots 5 and picks 5.
            if (tuning.slots < tuning.picks) tuning = tuning.copy(slots = tuning.picks)
            return TrackTuning(
                watch = tuning,
                reach = given("reach", 2.0),
                confidence = confidence,
                record = record,
            )
        }

        /**
         * Rounds half up to three decimals: 0.12345 gives 0.123, 0.1235 gives 0.124.
         */
        private fun round3(v: Double) = Math.round(v * 1000) / 1000.0

        /**
         * Whole values print without a fraction (3.0 gives "3"). Values at or above 1e9 in size
         * take the rounded decimal form.
         */
        private fun format(v: Double): String =
            if (v == floor(v) && abs(v) < 1e9) v.toLong().toString() else round3(v).toString()
    }
}
