package com.tallevo.android.motion

import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import java.time.ZonedDateTime

/** Finds the most recent scheduled `motion on` / `motion off` edge in a crontab. */
object MotionSchedule {
    /** The latest edge among lines of the form "<5 cron fields> motion on|off"; when two edges
     *  fall at the same time, the `on` edge wins. Lines that don't match or don't parse are skipped. */
    fun lastEdge(crontab: String, now: ZonedDateTime): Edge? {
        // The UNIX definition takes five fields without seconds, matching tokens 0 to 4.
        val parser = CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX))
        val edges =
            crontab.lines().mapNotNull { line ->
                line.trim().lowercase().split(Regex("\\s+")).let { tokens ->
                    val matches =
                        tokens.size == 7 &&
                            tokens[5] == "motion" &&
                            tokens[6] in setOf("on", "off")
                    // A line needs exactly seven tokens, e.g. "30 7 * * 1-5 motion on"; blank
                    // lines and extra words are skipped.
                    if (!matches) {
                        return@mapNotNull null
                    }
                    // A cron expression that fails to parse yields null instead of throwing.
                    runCatching {
                        ExecutionTime
                            .forCron(parser.parse(tokens.take(5).joinToString(" ")))
                            .lastExecution(now.plusNanos(1)) // inclusive of now
                            .orElse(null)
                            ?.let { Edge(it.toInstant().toEpochMilli(), armed = tokens[6] == "on") }
                    }.getOrNull()
                }
            }
        // Null when no line yields an edge.
        return edges.maxWithOrNull(compareBy<Edge> { it.atMs }.thenBy { it.armed })
    }

    data class Edge(
        val atMs: Long,
        val armed: Boolean,
    )
}
