package com.tallevo.android.motion

import android.content.Context

import com.tallevo.android.command.impl.BurstSpec
import com.tallevo.android.command.impl.CaptureGrammar
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfRefusals
import com.tallevo.android.util.MasterLogger

import java.util.Properties

/**
 * The motion settings of the conf, read and validated in one place: an invalid
 * value falls back to its default at read time.
 *
 * Night is conf first ([Night.on]); when it is on, "fixed" follows the configured
 * hours (schedule) and anything else is decided by [DayNight] (auto).
 */
object MotionConfig {

    /**
     * The day parameters; night values are never applied here.
     */
    fun read(context: Context): MotionParams = effective(context, night = false)

    /**
     * The last refused capture value already reported, so each distinct value is
     * named only once.
     */
    @Volatile private var reportedCapture: String? = null

    /**
     * The parameters for day or night. A refused capture is named once per distinct
     * value in conf-refusals and the log; the default capture is used instead.
     */
    fun effective(context: Context, night: Boolean): MotionParams {
        // Only a refused value is remembered, so a valid capture between two refusals leaves the
        // last refused one in place.
        val items = ConfManager.getInstance(context).getAll()
        val params = of(items, night)
        val value = items.getProperty("motion_capture")
        if (value != null && value != reportedCapture) {
            // Checked against the resolved mode, which at night may come from motion_mode_night.
            val reason = captureRefusal(value, params.mode)
            if (reason != null) {
                reportedCapture = value
                ConfRefusals.record(context, "motion_capture",
                    "$reason: default capture used")
                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.MOTION,
                    "config", "motion_capture_invalid",
                    mapOf("capture" to value, "reason" to reason))
            }
        }
        return params
    }

    /**
     * Returns the reason a capture is refused, or null when it is valid. In instant
     * mode the capture must also parse as an [InstantCapturePlan].
     */
    fun captureRefusal(capture: String, mode: String): String? {
        // The generic grammar is checked first; instant parsing is tried only on a capture that
        // already passed it.
        validateCapture(capture)?.let { return it }
        if (mode == "instant") {
            runCatching { InstantCapturePlan.parse(capture) }
                .onFailure { return it.message }
        }
        return null
    }

    /** The parameters for right now: the night values when [DayNight] finds it is
     * night from the last scene EV, otherwise the day ones. */
    fun now(context: Context): MotionParams {
        val base = read(context)
        // The day parameters carry the night settings DayNight reads; only a night answer pays for
        // a second read.
        if (!DayNight.isNight(base, MotionController.lastSceneEv(),
                lastNightSet = MotionController.lastNightSet())) return base
        return effective(context, night = true)
    }

    fun of(c: Properties, night: Boolean): MotionParams {
        fun number(key: String, default: Int): Int = c.getProperty("motion_$key")?.toIntOrNull() ?: default
        // At night the _night key wins and the plain key is the fallback, e.g. period_night=60
        // with period=20 gives 60 at night and 20 by day.
        fun twin(key: String): String? = if (night) c.getProperty("motion_${key}_night") ?: c.getProperty("motion_$key") else c.getProperty("motion_$key")
        // A non-numeric value falls to the default, not to the day value: period_night=abc gives
        // 20 whatever motion_period holds.
        fun twinNumber(key: String, default: Int): Int = twin(key)?.toIntOrNull() ?: default

        val sensitivity = Sensitivity.of(twin("sensitivity"))
          /* Night handling: conf, never by itself. "fixed" runs on the configured
           * hours, otherwise the scene decides. */
          val modeOn = Night.on(c.getProperty("motion_night"))
          // The "fixed" setting is ignored unless night mode is on.
          val fixed = modeOn && c.getProperty("motion_night_when") == "fixed"
        // The configured hours are read only for "fixed"; otherwise 20:00 and 07:00 are reported.
        fun hour(key: String, default: String): String = if (fixed) c.getProperty("motion_night_$key") ?: default else default
        val captured = c.getProperty("motion_capture") ?: MotionParams().capture

        val params = MotionParams(
            capture = captured,
            period = twinNumber("period", 20),
            instantFps = twinNumber("instant_fps", 10).coerceIn(1, 10),
            pixelThreshold = sensitivity.pixels,
            zoneEdge = c.getProperty("motion_zone_edge") != "normal",
            zoneRatio = sensitivity.ratio,
            minZones = 1,
            zoneMask = number("zone_mask", 0xFFF),
            confirm = number("confirm", 2),
            cooldownMs = twinNumber("cooldown_ms", 10_000),
            nightFrameMaxMs = Night.frameMaxMs(c.getProperty("motion_night_frame_max_ms")),
            nightIsoMax = Night.isoMax(c.getProperty("motion_night_iso_max")),
            dayNight = if (!modeOn) "day" else if (fixed) "schedule" else "auto",
            nightFrom = hour("from", "20:00"),
            nightTo = hour("to", "07:00"),
            dailyQuota = number("daily_quota", 50),
            quotaSpread = c.getProperty("motion_quota_spread") ?: "first",
            zones = c.getProperty("motion_zones") ?: "",
            mode = twin("mode") ?: "periodic",
            sensitivity = sensitivity.key,
            night = if (modeOn) "on" else "off",
            nightSet = night,
            /* Adaptive frame sensitivity: an unknown word is off. */
            adaptive = c.getProperty("motion_adaptive")
                ?.takeIf { it in AdaptiveSensitivity.MODES } ?: "off",
        )
        /* A capture refused for the chosen mode falls back to the default capture;
         * effective() reports the reason. */
        val checked = if (captureRefusal(params.capture, params.mode) != null)
            // A capture refused for the mode is replaced by the default, so the returned
            // parameters never carry a refused capture.
            params.copy(capture = MotionParams().capture)
        else params
        // Accessed for its evaluation only; the value is unused.
        checked.cameraToken
        return checked
    }

    /** Night mode: whether it is on and the limits of a night frame. */
    object Night {
        const val DEFAULT_ISO_MAX = 3200
        const val DEFAULT_FRAME_MAX_MS = 2000
        const val MAX_FRAME_MS = 2000
        val ON = setOf("on", "lit", "dim", "dark")
        /** The night stage is enabled in conf; "lit", "dim" and "dark" count as on. */
        fun on(value: String?): Boolean = value in ON
        fun frameMaxMs(value: String?): Int =
            (value?.toIntOrNull() ?: DEFAULT_FRAME_MAX_MS).coerceIn(100, MAX_FRAME_MS)
        fun isoMax(value: String?): Int =
            (value?.toIntOrNull() ?: DEFAULT_ISO_MAX).coerceIn(100, 6400)
    }

    /**
     * Validates a full capture command: one command (no `;` or newline), `capture image`
     * or `capture burst`, then key/value parameters with an optional post-action last.
     * A burst is one capture and is refused whole when any of its frames is.
     * Returns the reason for refusal, or null.
     */
    fun validateCapture(capture: String): String? {
        // Checked on the raw text, before trimming, so even a trailing newline is refused.
        if (capture.any { it == ';' || it == '\n' || it == '\r' })
            return "Expected one capture command"
        // Lowercased, so keys and values match regardless of case.
        val words = capture.trim().lowercase().split(Regex("\\s+"))
        if (words.size < 2 || words[0] != "capture" || words[1] !in setOf("image", "burst"))
            return "Expected capture image or capture burst"
        val planned = mapOf(
            "camera" to setOf("default", "back", "front", "main", "wide"),
            "size" to setOf("default", "s", "m", "l", "xl", "f", "x"),
            "expo" to setOf("auto", "manual"),
            "wb" to setOf("auto", "incandescent", "fluorescent", "daylight", "cloudy", "shade"),
        ) + BurstSpec.TERMS
        /* Parsed as key/value pairs; a duplicate key is invalid, not "last one wins". */
        val seen = LinkedHashSet<String>()
        var i = 2
        while (i < words.size) {
            val key = words[i++]
            if (!seen.add(key)) return "Duplicate capture parameter: $key"
            // A post-action takes no value and must be the final word.
            if (key in setOf("keep", "send", "pending")) {
                if (i != words.size) return "Post-action must be last"
                continue
            }
            val value = words.getOrNull(i++) ?: return "Missing value for $key"
            when (key) {
                in planned -> if (value !in planned.getValue(key)) return "Invalid $key"
                "iso", "isomin", "isomax", "count" ->
                    if ((value.toIntOrNull() ?: 0) <= 0) return "Invalid $key"
                "shutter", "shuttermin", "shuttermax", "interval" ->
                    if (!value.matches(Regex("[1-9][0-9]*(ms|s|m)")))
                        // A positive integer with a unit, e.g. 500ms, 2s or 1m; 0s and 1.5s are
                        // refused.
                        return "Invalid $key duration"
                "ev" -> {
                    val ev = value.toDoubleOrNull()
                    // The range is inclusive, so -10 and 10 pass; NaN and infinity do not.
                    if (ev == null || !ev.isFinite() || ev !in -10.0..10.0)
                        return "Invalid ev"
                }
                else -> return "Unknown capture parameter: $key"
            }
        }
        if (words[1] == "burst" && "count" !in seen) return "Burst requires count"
        if (words[1] != "burst") {
            val burstOnly = BurstSpec.TERMS.keys.firstOrNull { it in seen }
            if (burstOnly != null) return "Only a burst has a shape"
        }
        /* BEFORE must leave the trigger its own photo. */
        val beforeAt = words.indexOf("before")
        // With no before word indexOf gives -1, so the lookup lands on "capture" and reads 0.
        val before = words.getOrNull(beforeAt + 1)?.toIntOrNull() ?: 0
        val countAt = words.indexOf("count")
        val count = words.getOrNull(countAt + 1)?.toIntOrNull() ?: 0
        // With count 5, before may be at most 4, leaving one frame for the trigger.
        if (before > 0 && before > count - 1) return "before must leave the trigger its own photo"
        /* Manual exposure needs both iso and shutter. */
        if ("manual" in words && ("iso" !in seen || "shutter" !in seen))
            return "Manual exposure requires iso and shutter"
        /* One image grammar, decided by CaptureGrammar over the image line. */
        val image = if (words[1] == "burst")
            // A burst is judged by the image command it expands to, so its frames follow the same
            // grammar as a single image.
            BurstSpec.parse(capture)?.imageCommand
                ?: return BurstSpec.refusal(capture)
        else capture
        return CaptureGrammar.refusal(image)
    }

    enum class Sensitivity(
        val key: String,
        val pixels: Int,
        val ratio: Int,
    ) {
        LOW("low", 40, 8),
        STANDARD("standard", 25, 4),
        HIGH("high", 5, 1),
        ;

        companion object {
            /**
             * An unknown or missing word gives STANDARD.
             */
            fun of(v: String?): Sensitivity = values().firstOrNull { it.key == v } ?: STANDARD
        }
    }
}
