package com.tallevo.android.util

import android.content.Context
import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Calcula estadísticas de captures basadas en crontab
 */
object CronStatsCalculator {
    
    private const val TAG = "CronStatsCalculator"
    
    /**
     * Calcula captures totales y restantes desde un timestamp
     * @param context Contexto para logs
     * @param startTimestamp Timestamp desde el cual calcular
     * @return Pair(remaining, total)
     */
    fun calculateCapturesForToday(context: Context, startTimestamp: Long): Pair<Int, Int> {
        // Any failure outside a single line's parse returns (0, 0). The pair is (remaining,
        // total), remaining first.
        return try {
            val cronManager = CronManager(context)
            val crontabContent = cronManager.getCrontab()
            
            // Cron parser para UNIX cron
            val cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX)
            val parser = CronParser(cronDefinition)
            
            // Medianoche de hoy
            val startOfDay = ZonedDateTime.now()
                .withHour(0).withMinute(0).withSecond(0).withNano(0)
            
            // Final del día (23:59:59)
            val endOfDay = ZonedDateTime.now()
                .withHour(23).withMinute(59).withSecond(59).withNano(999999999)
            
            // Convertir startTimestamp a ZonedDateTime
            val startTime = ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(startTimestamp),
                ZoneId.systemDefault()
            )
            
            // Any uncommented line containing "capture" is counted, even when the word appears
            // only in its command.
            val capturelines = crontabContent.lines()
                .filter { it.contains("capture") && !it.trim().startsWith("#") }
            
            var totalCaptures = 0
            var remainingCaptures = 0
            
            capturelines.forEach { line ->
                try {
                    val parts = line.trim().split("\\s+".toRegex())
                    // A line needs the five UNIX time fields plus at least one command word.
                    // Shorter lines are skipped without logging.
                    if (parts.size >= 6) {
                        // Extraer solo la parte cron (primeros 5 campos)
                        val cronExpression = parts.take(5).joinToString(" ")
                        val cron = parser.parse(cronExpression)
                        val executionTime = ExecutionTime.forCron(cron)
                        
                        // Contar total del día (para referencia)
                        val todayTotal = countExecutionsBetween(
                            executionTime, startOfDay.minusSeconds(1), endOfDay
                        )
                        totalCaptures += todayTotal
                        
                        // Contar solo los restantes hasta fin del día
                        val effectiveStartTime = if (startTime.isAfter(ZonedDateTime.now())) {
                            startTime // Usar startTimestamp si no ha pasado
                        } else {
                            ZonedDateTime.now() // Usar hora actual si ya pasó startTimestamp
                        }
                        
                        val remaining = countExecutionsBetween(
                            executionTime, effectiveStartTime, endOfDay
                        )
                        remainingCaptures += remaining
                    }
                } catch (e: Exception) {
                    // A bad line is logged and skipped, and the other lines still add up.
                    ExceptionHandler.handle(context, "CronStatsCalculator", "Parse cron line", e, "Failed to parse line: $line")
                }
            }
            
            MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, "calculate_captures", "cron_stats_calculated", mapOf(
                "total" to totalCaptures.toString(), 
                "remaining" to remainingCaptures.toString(), 
                "start_time" to startTime.toString()
            ))
            Pair(remainingCaptures, totalCaptures)
            
        } catch (e: Exception) {
            ExceptionHandler.handle(context, "CronStatsCalculator", "Calculate captures for today", e)
            Pair(0, 0)
        }
    }
    
    /**
     * Cuenta ejecuciones entre dos fechas con límite razonable
     */
    private fun countExecutionsBetween(
        executionTime: ExecutionTime,
        start: ZonedDateTime,
        end: ZonedDateTime
    ): Int {
        var count = 0
        var current = start
        // This caps the count per line at 2000. A UNIX entry fires at most once a minute, so a
        // full day has at most 1440 runs, below the cap.
        val maxIterations = 2000 // Máximo para evitar loops infinitos
        
        // The loop returns on reaching end, when no further execution exists, or at the first run
        // past end.
        repeat(maxIterations) {
            if (!current.isBefore(end)) return count
            
            val next = executionTime.nextExecution(current)
            if (!next.isPresent) return count
            
            val nextDate = next.get()
            // The end bound is inclusive, matching the 23:59:59.999999999 endOfDay.
            if (nextDate.isBefore(end) || nextDate.isEqual(end)) {
                count++
                current = nextDate.plusSeconds(1) // Avanzar 1 segundo para evitar duplicados
            } else {
                return count
            }
        }
        
        return count
    }
}
