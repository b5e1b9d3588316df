package com.tallevo.android.motion

/** Tunable motion detector settings. */
data class MotionParams(
    val capture: String = "capture image camera wide size XL send",
    /** Interval between frames in periodic mode. */
    val period: Int = 20,
    /** Frame rate in instant mode, frames per second. */
    val instantFps: Int = 10,
    /** Per-pixel difference counted as "changed". */
    val pixelThreshold: Int = 25,
    val fineGrid: Boolean = false,
    val zoneEdge: Boolean = true,
    /** Zone change ratio (1..90). */
    val zoneRatio: Int = 4,
    /** Zones that must change before motion is reported. */
    val minZones: Int = 1,
    /** Zone mask: bit per cell; 0xFFF = all 12 cells detect. */
    val zoneMask: Int = 0xFFF,
    /** Consecutive motion cycles required before capture. */
    val confirm: Int = 2,
    /** Minimum gap between captures, ms. */
    val cooldownMs: Int = 10_000,
    /** Cap on a single night frame, ms (100..2000); clamped to the sensor's longest exposure in [nightBounds]. */
    val nightFrameMaxMs: Int = 2000,
    /** ISO cap for night frames (100..6400); clamped to the sensor's ceiling in [nightBounds]. */
    val nightIsoMax: Int = 3200,
    /** Day/night program mode (see DayNight). */
    val dayNight: String = "auto",
    /** Night window start time (see DayNight.validTime). */
    val nightFrom: String = "20:00",
    /** Night window end time (see DayNight.validTime). */
    val nightTo: String = "07:00",
    /** Maximum captures per day. */
    val dailyQuota: Int = 50,
    /** Quota spread: "even" or "first". */
    val quotaSpread: String = "first",
    /** Minimum EV (-2..10). */
    val minEv: Int = 3,
    /** Detection regions in MotionRegions encoding. */
    val zones: String = "",
    /** "periodic" or "instant". */
    val mode: String = "periodic",
    val sensitivity: String = "standard",
    /** Night mode: "off" or "on". */
    val night: String = "off",
    /** Whether night has been explicitly set. */
    val nightSet: Boolean = false,
    /** Adaptive sensitivity mode, one of AdaptiveSensitivity.MODES. */
    val adaptive: String = "off",
) {
    /** Manual night control is active: night is on and explicitly set. */
    val nightProgram: Boolean get() = night == "on" && nightSet

    /** Night exposure bounds, with frame time and ISO capped by the given sensor limits. */
    fun nightBounds(
        isoMin: Int,
        isoCeiling: Int = 6400,
        exposureCeilingNs: Long = Long.MAX_VALUE,
    ): ExposureProgram.Bounds = ExposureProgram.Bounds(
        instantFps,
        nightFrameMaxMs.toLong().coerceAtMost(exposureCeilingNs / 1_000_000).toInt(),
        isoMin,
        nightIsoMax.coerceAtMost(isoCeiling),
    )

    /** ExposureProgram.reachMs for the default night bounds; 0 when night is off. */
    val nightHoldMs: Int get() = if (night == "on") ExposureProgram.reachMs(nightBounds(100)) else 0

    /** Camera named after `camera` in the capture command, else "default". */
    val cameraToken: String get() {
        // Matching ignores case and spacing, so the default capture command yields "wide" from
        // "... camera wide size XL send".
        val words = capture.trim().lowercase().split(Regex("\\s+"))
        val i = words.indexOf("camera")
        if (i < 0) return "default"
        // Construction never checks the camera token, so "camera" as the last word or an unknown
        // token throws here, on each read of this property, not when the params are built.
        val token = words.getOrNull(i + 1) ?: error("Missing camera token")
        require(token in setOf("default", "back", "front", "main", "wide", "telephoto", "external"))
        return token
    }

    /**
     * Data class copy() goes through the constructor too, so every instance, including edited
     * copies, keeps these ranges.
     */
    init {
        require(mode in setOf("periodic", "instant"))
        require(quotaSpread in setOf("even", "first"))
        require(adaptive in AdaptiveSensitivity.MODES)
        require(nightFrameMaxMs in 100..2000)
        require(nightIsoMax in 100..6400)
        require(period in 1..600)
        require(instantFps in 1..10)
        require(pixelThreshold in 5..100)
        require(zoneRatio in 1..90)
        require(minZones in 1..12)
        // Only the low 12 bits may be set, one per cell, matching the 1..12 range of minZones.
        require(zoneMask in 0..0xFFF)
        require(confirm in 1..5)
        // The parsed regions are discarded; the call is here only so a malformed zones string
        // fails construction.
        MotionRegions.parse(zones) // validate
        require(cooldownMs in 0..60_000)
        require(dailyQuota in 1..1000)
        require(minEv in -2..10)
        // The trailing space is required, so a bare "capture" with no arguments is rejected; case
        // is ignored.
        require(capture.trim().startsWith("capture ", ignoreCase = true))
        require(dayNight in DayNight.MODES)
        require(DayNight.validTime(nightFrom) && DayNight.validTime(nightTo))
    }

    companion object {
        /** Frames per burst, spaced BURST_SPACING_MS apart. */
        const val BURST_FRAMES = 3
        /**
         * The first and last frames of a three-frame burst are 600 ms apart (2 gaps × 300 ms).
         */
        const val BURST_SPACING_MS = 300L

        const val RECALIBRATION_CYCLES = 20

        const val ILLUMINATION_CORRELATION = 0.9

        const val ILLUMINATION_TOLERANCE = 0.15
    }
}
