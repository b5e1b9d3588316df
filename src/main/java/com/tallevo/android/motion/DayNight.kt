package com.tallevo.android.motion

import java.time.LocalTime

/**
 * Day or night for the motion program: "day" never switches to night, "schedule" follows the
 * nightFrom..nightTo window of local time, "auto" follows the scene EV100 with one EV of
 * hysteresis around [NIGHT_EV].
 */
object DayNight {

    val MODES: Set<String> = setOf("day", "schedule", "auto")

    /** Scene EV100 below which the scene counts as night. */
    const val NIGHT_EV = 3.0

    /** A night already entered holds until the EV climbs this much above [NIGHT_EV]. */
    const val HYSTERESIS_EV = 1.0

    private val TIME = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")

    /** "HH:mm", 00:00 to 23:59. */
    fun validTime(s: String): Boolean = TIME.matches(s)

    /**
     * Whether it is night for [p]. An unknown EV keeps the previous answer ([lastNightSet]),
     * day when there is none. The window wraps past midnight: 20:00..07:00 holds at 23:00 and
     * at 06:59.
     */
    fun isNight(p: MotionParams, ev: Double?, lastNightSet: Boolean? = null, now: LocalTime = LocalTime.now()): Boolean =
        when (p.dayNight) {
            "schedule" -> {
                val from = LocalTime.parse(p.nightFrom)
                val to = LocalTime.parse(p.nightTo)
                if (from <= to) now >= from && now < to else now >= from || now < to
            }
            "auto" -> {
                val level = ev?.takeIf { !it.isNaN() && !it.isInfinite() }
                when {
                    level == null -> lastNightSet ?: false
                    lastNightSet == true -> level < NIGHT_EV + HYSTERESIS_EV
                    else -> level < NIGHT_EV
                }
            }
            else -> false
        }
}
