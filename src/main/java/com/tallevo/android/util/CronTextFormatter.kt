package com.tallevo.android.util

import java.util.Locale

/**
 * Pure-Kotlin, zero-dependency conversion of a *simple* classic 5-field cron string into a
 * short day/hour/minute summary.
 *
 * Only common, safe shapes are translated. Anything it doesn't recognise is returned unchanged,
 * so this yields no translation rather than a wrong one.
 *
 * Supported weekday numbering: 0 or 7 = Sunday … 6 = Saturday.
 */
object CronTextFormatter {

    private val DAYS = mapOf(
        "0" to "Sunday", "1" to "Monday", "2" to "Tuesday", "3" to "Wednesday",
        "4" to "Thursday", "5" to "Friday", "6" to "Saturday", "7" to "Sunday"
    )

    /** Human summary for a simple cron expression, or the input unchanged if we can't do it safely. */
    fun describe(cron: String): String {
        val parts = cron.trim().split(Regex("\\s+"))
        // Only the five schedule fields are accepted. A seconds field or an appended command
        // returns the input unchanged.
        if (parts.size != 5) return cron
        val minute = parts[0]; val hour = parts[1]; val dom = parts[2]; val month = parts[3]; val dow = parts[4]

        // Only handle day-of-month and month wildcarded.
        if (dom != "*" || month != "*") return cron

        // ── Day scope ("only on Mondays" / "every day") ──
        val dayScope: String = when {
            dow == "*" -> ""
            // Only a single weekday is handled. Lists and ranges fall back to the raw cron.
            DAYS.containsKey(dow) -> " · ${DAYS[dow]} only"
            else -> return cron
        }

        // ── Hour window ("09:00 – 17:59") ──
        val hourWindow: String? = when {
            hour == "*" -> ""
            // For example, "9-17" becomes " · 09:00 – 17:59". Range order is not checked.
            hour.matches(Regex("\\d{1,2}-\\d{1,2}")) -> {
                val (h1, h2) = hour.split("-")
                " · ${pad(h1)}:00 – ${pad(h2)}:59"
            }
            else -> null // other hour shapes
        }

        // ── Minute term ("every 4 min" / "at :02 / :18 / :34" / "at :30") ──
        val every = Regex("\\*/(\\d{1,2})").matchEntire(minute)
        if (every != null) {
            val step = every.groupValues[1].toInt()
            val base = if (step == 1) "Every minute" else "Every $step min"
            return if (hourWindow != null) base + hourWindow + dayScope else cron
        }
        if (minute.matches(Regex("\\d{1,2}(,\\d{1,2})+"))) {
            // For example, "2,18,34" becomes ":02 / :18 / :34".
            val offsets = minute.split(",").joinToString(" / ") { ":" + pad(it) }
            return if (hourWindow != null) "At $offsets past the hour$hourWindow$dayScope" else cron
        }
        if (minute.matches(Regex("\\d{1,2}"))) {
            // A single, fixed minute.
            if (hour == "*") {
                return if (minute == "0") "Every hour, on the hour$dayScope" else "Every hour at :${pad(minute)}$dayScope"
            }
            return if (hour.matches(Regex("\\d{1,2}"))) {
                val time = "${pad(hour)}:${pad(minute)}"
                // For example, "30 6 * * 1" becomes "Weekly at 06:30 · Monday only".
                if (dayScope.isEmpty()) "Daily at $time" else "Weekly at $time$dayScope"
            } else if (hourWindow != null) {
                "Hourly at :${pad(minute)}$hourWindow$dayScope"
            } else cron
        }
        return cron
    }

    /**
     * Locale.US keeps the digits ASCII. Non-numeric input is returned as it stands.
     */
    private fun pad(value: String): String =
        value.trim().toIntOrNull()?.let { String.format(Locale.US, "%02d", it) } ?: value
}
