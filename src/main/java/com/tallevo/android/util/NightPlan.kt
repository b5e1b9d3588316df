package com.tallevo.android.util

import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Los números de una foto nocturna: cuántos cuadros y a qué exposición cada uno.
 *
 * Objeto puro: no depende de una cámara, de un hilo ni de Android.
 */
object NightPlan {

    /**
     * El nivel nocturno en EV100: con una medición igual o superior no hay nada de
     * nocturna que hacer.
     */
    const val NIGHT_EV100 = 3.0

    /**
     * El brillo medio al que apunta [correction].
     */
    const val TARGET_LUMA = 70.0

    /**
     * La separación mínima de luz entre dos cuadros que [scale] conserva.
     */
    const val MIN_SEPARATION = 1.8

    /**
     * Cuántos cuadros como máximo, por defecto, en [stack].
     */
    const val MAX_STACK = 8

    /**
     * El tiempo total de exposición, por defecto, que [stack] reparte entre los cuadros.
     */
    const val STACK_BUDGET_NS = 20_000_000_000L

    const val STOP = 2

    /**
     * Los límites de [correction] y la respuesta cuyo inverso se usa como exponente.
     */
    const val MIN_CORRECTION = 1.0 / 16.0
    const val MAX_CORRECTION = 64.0
    const val RESPONSE = 0.82

    /**
     * Un cuadro: sensibilidad, exposición y su luz relativa a la del cuadro más oscuro.
     */
    data class Shot(val iso: Int, val exposureNs: Long, val relative: Double)

    /**
     * La tanda de [shots] cuadros, cada uno con un cuarto de la exposición del anterior;
     * null si la escena medida ya tiene luz de sobra.
     */
    fun bracket(
        meteredIso: Int,
        meteredNs: Long,
        aperture: Double,
        exposureMaxNs: Long,
        isoMax: Int,
        shots: Int,
        sensorIso: IntRange,
        sensorNs: LongRange,
    ): List<Shot>? {
        /**
         * Throws IllegalArgumentException unless metered ISO and exposure are positive and at
         * least one shot is asked for.
         */
        require(meteredIso > 0 && meteredNs > 0 && shots >= 1)

        if (MotionExposureEv.ev100(meteredNs, meteredIso, aperture) >= NIGHT_EV100) return null

        val meteredBudget = meteredIso.toDouble() * meteredNs
        /**
         * A metered ISO within 5% of the sensor maximum is taken as underexposed at full gain. For
         * example, with a maximum of 3200 the threshold is 3040, and the light to gather is then
         * quadrupled.
         */
        val lowLight = meteredIso >= sensorIso.last * 0.95
        val sceneBudget = meteredBudget * if (lowLight) 4.0 else 1.0

        var longNs = exposureMaxNs.coerceIn(sensorNs.first, sensorNs.last)
        var isoBase = isoMax.coerceIn(sensorIso.first, sensorIso.last)
        /**
         * This is the ISO that reaches the scene budget at the longest allowed exposure. For
         * example, ISO 800 at 100 ms is 8e10, which over 1 s gives ISO 80.
         */
        val ideal = (sceneBudget / longNs).roundToInt()
        if (ideal < sensorIso.first) {
            isoBase = sensorIso.first
            // When even the minimum ISO is too bright, the exposure is shortened instead. It never
            // goes past the capped exposure.
            longNs = (sceneBudget / isoBase).roundToLong().coerceIn(sensorNs.first, longNs)
        } else {
            isoBase = ideal.coerceAtMost(isoBase)
        }

        val base = Shot(isoBase, longNs, 1.0)
        if (shots == 1) return listOf(base)

        val rendered = mutableListOf(base)
        var stopNs = longNs
        var stopIso = isoBase
        repeat(shots - 1) {
            // Each following shot is two stops darker, a quarter of the previous exposure, floored
            // at the sensor minimum.
            var atStop = (stopNs / 4).coerceAtLeast(sensorNs.first)
            // Si el suelo del sensor no deja bajar la exposición a un cuarto, baja la sensibilidad
            if (stopNs / atStop.toDouble() < 4.0) {
                // The part of the quarter that the exposure floor cannot absorb comes off ISO. For
                // example, 100 µs with a 50 µs floor gives a ratio of 2, so ISO is halved.
                stopIso = (stopIso / (4.0 / (stopNs / atStop.toDouble())))
                    .roundToInt().coerceAtLeast(sensorIso.first)
            }
            val stopStrength = (base.iso.toDouble() * base.exposureNs /
                (stopIso * atStop.toDouble())).roundToInt().coerceAtLeast(1)
            rendered += Shot(stopIso, atStop, 1.0 / stopStrength)
            stopNs = atStop
        }

        /**
         * The relatives set in the loop are overwritten here. The darkest shot becomes 1.0 and
         * every other shot is at least 1.0.
         */
        val longest = rendered.minOf { it.iso.toDouble() * it.exposureNs }
        return rendered.map { it.copy(relative = (it.iso.toDouble() * it.exposureNs) / longest) }
    }

    /**
     * Cuántos cuadros parejos hacen falta para reunir [wantedLight], acotado por
     * [maxShots] y por lo que cabe en [budgetNs].
     */
    fun stack(
        wantedLight: Double,
        longest: Shot,
        maxShots: Int = MAX_STACK,
        budgetNs: Long = STACK_BUDGET_NS,
    ): Int {
        val longestLight = longest.iso.toDouble() * longest.exposureNs
        if (longestLight <= 0) return 1
        // Up to 0.25 of an extra frame is dropped. For example, a ratio of 3.2 gives 3 frames and
        // 3.3 gives 4.
        val wanted = ceil(wantedLight / longestLight - 0.25).toInt()
        // This caps the count at what fits in the budget, for example 20 s / 4 s = 5 frames. The
        // floor of 1 ns avoids division by zero.
        val timeCap = (budgetNs / longest.exposureNs.coerceAtLeast(1)).toInt().coerceAtLeast(1)
        return wanted.coerceIn(1, minOf(maxShots, timeCap))
    }

    /**
     * El factor de luz que lleva [meanLuma] hacia [TARGET_LUMA].
     */
    fun correction(meanLuma: Double): Double = (TARGET_LUMA / meanLuma.coerceAtLeast(0.5))
        .pow(1.0 / RESPONSE)
        .coerceIn(MIN_CORRECTION, MAX_CORRECTION)

    /**
     * La tanda escalada por [factor] dentro de los techos de exposición y sensibilidad:
     * lo que no cabe en exposición pasa a la sensibilidad.
     */
    fun scale(
        shots: List<Shot>,
        factor: Double,
        exposureMaxNs: Long,
        isoMax: Int,
        sensorIso: IntRange,
        sensorNs: LongRange,
    ): List<Shot> {
        val exposureCeiling = exposureMaxNs.coerceIn(sensorNs.first, sensorNs.last)
        val isoCeiling = isoMax.coerceIn(sensorIso.first, sensorIso.last)
        return shots.map {
            var ns = (it.exposureNs * factor).toLong()
            var iso = it.iso
            if (ns > exposureCeiling) {
                iso = (iso * (ns.toDouble() / exposureCeiling)).roundToInt()
                ns = exposureCeiling
            }
            if (iso > isoCeiling) {
                iso = isoCeiling
            }
            // This ISO raise is bounded only by the sensor range, not by isoMax.
            if (ns < sensorNs.first) {
                iso = (iso * (sensorNs.first.toDouble() / ns)).roundToInt()
                ns = sensorNs.first
            }
            it.copy(
                iso = iso.coerceIn(sensorIso.first, sensorIso.last),
                exposureNs = ns.coerceIn(sensorNs),
            )
        }.mergeCloseConverged()
    }

    /**
     * Se queda, de más luz a menos, con los cuadros separados al menos [MIN_SEPARATION]
     * del anterior conservado, y recalcula la luz relativa.
     */
    private fun List<Shot>.mergeCloseConverged(): List<Shot> {
        // The brightest shot is always kept. For example, with lights 100, 60 and 50, the 60 is
        // dropped because 100 / 1.8 ≈ 55.6, and the 50 is kept. On an empty list, minOf throws
        // NoSuchElementException.
        val brought = sortedByDescending { it.iso.toDouble() * it.exposureNs }
        val kept = mutableListOf<Shot>()
        for (shot in brought) {
            val light = shot.iso.toDouble() * shot.exposureNs
            val above = kept.lastOrNull()?.let { it.iso.toDouble() * it.exposureNs }
            if (above == null || light <= above / MIN_SEPARATION) {
                kept += shot
            }
        }
        val longest = kept.minOf { it.iso.toDouble() * it.exposureNs }
        return kept.map { it.copy(relative = (it.iso.toDouble() * it.exposureNs) / longest) }
    }
}
