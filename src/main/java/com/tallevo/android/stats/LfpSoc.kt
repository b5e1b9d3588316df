package com.tallevo.android.stats

/**
 * State-of-charge tracker for an LFP (lithium-iron-phosphate) pack.
 *
 *  - **Coulomb counting**: each reading's current is integrated over its sample period
 *    into the pack capacity, with a temperature-dependent efficiency applied while charging.
 *  - A **temperature-dependent open-circuit-voltage curve**, a function of SoC and
 *    temperature, used to derive a voltage-based percent.
 *  - A **hysteresis state** in -1..1 that walks the curve toward its charge-going or
 *    discharge-going endpoint, depending on the direction and amount of recent current.
 *  - **Voltage anchoring**: when the voltage-derived percent lies in the low or high zone,
 *    half the disagreement with the count is removed; a pack at [FULL_VOLTS] taking only a
 *    small current is set to full.
 */
object LfpSoc {

    enum class Anchor { ESTIMATE, LOW, HIGH, FULL }

    data class State(
        val percent: Double,
        /** −1..1: negative = discharge-going state, positive = charge-going state. */
        val hysteresis: Double,
        val anchor: Anchor,
        val anchorAtMs: Long,
        val updatedAtMs: Long,
    )

    /**
     * One terminal-voltage reading with its battery current; [periodS] is the sample
     * period the current applies to.
     */
    data class Reading(
        val atMs: Long,
        val periodS: Long,
        val volts: Double,
        val amps: Double,
        val celsius: Double?,
    )

    /**
     * The outcome of one reading: the new [state], the voltage-derived percent, and
     * [uncountedS] — gap time beyond the tolerance that was not counted.
     */
    data class Step(val state: State, val voltagePercent: Double, val uncountedS: Long)

    const val HYSTERESIS_SPAN = 0.03      // fraction of capacity that turns the hysteresis state around
    const val FULL_VOLTS = 14.4
    const val FULL_TAIL_C = 0.05          // "full" = at FULL_VOLTS and current below C/20
    const val LOW_ZONE = 12.0
    const val HIGH_ZONE = 97.0
    const val PULL = 0.5                  // fraction of a disagreement removed per anchor
    const val PACK_OHMS = 0.08

    private const val GAP_TOLERANCE_S = 300L
    private const val MAX_PERIOD_S = 5184000L   // 60 days
    private const val REFERENCE_C = 25.0
    const val DEAD_BAND_A = 0.005         // |I| below this reads as no current (hysteresis holds)

    private val SOC = doubleArrayOf(
        1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 12.0, 15.0, 20.0, 25.0, 30.0, 35.0,
        40.0, 45.0, 50.0, 55.0, 60.0, 65.0, 70.0, 75.0, 80.0, 85.0, 90.0, 92.0, 94.0,
        96.0, 97.0, 98.0, 99.0, 100.0,
    )
    private val OCV_25 = doubleArrayOf(10.953, 11.441, 11.748, 11.974, 12.155, 12.304, 12.543, 12.724, 12.820, 12.861,
        12.981, 13.074, 13.147, 13.186, 13.197, 13.207, 13.220, 13.226, 13.236, 13.252, 13.278, 13.327,
        13.351, 13.361, 13.375, 13.386, 13.406, 13.454, 13.513, 13.626, 13.841, 14.369)
    /** V/°C, given in mV/°C. */
    private val OCV_SLOPE_T = doubleArrayOf(-1.71, -1.56, -1.42, -1.27, -1.23, -1.15, -1.07,
        -0.94, 0.0, -0.13, -0.37, -0.28, -0.23, 0.51, 0.81, 0.82, 0.74, 0.7, 0.6, 0.58, 0.62,
        1.06, 0.95, 0.84, 0.89, 0.92, 0.94, 0.99, 1.07, 1.25, 1.51, -0.2).map { it / 1000.0 }
        .toDoubleArray()
    /** Full-loop endpoints at 25 °C: deep discharge ([DISCHARGE_25]) .. deep charge ([CHARGE_25]). */
    private val DISCHARGE_25 = doubleArrayOf(10.050, 11.020, 11.447, 11.732, 11.947, 12.121,
        12.395, 12.603, 12.739, 12.787, 12.880, 12.945, 12.999, 13.052, 13.127, 13.156, 13.164,
        13.174, 13.189, 13.210, 13.241, 13.298, 13.326, 13.342, 13.360, 13.373, 13.393, 13.443,
        13.501, 13.613, 13.823, 14.320)
    private val CHARGE_25 = doubleArrayOf(11.042, 11.537, 11.846, 12.073, 12.255, 12.404,
        12.642, 12.824, 12.920, 12.959, 13.077, 13.167, 13.238, 13.277, 13.282, 13.289, 13.300,
        13.319, 13.348, 13.375, 13.403, 13.431, 13.437, 13.443, 13.457, 13.473, 13.509, 13.599,
        13.706, 13.909, 14.312, 14.400)
    /** Temperature nodes of the gap (hysteresis-walk) scale and the charge efficiency. */
    private val TEMPS = doubleArrayOf(-25.0, -15.0, -5.0, 5.0, 15.0, 25.0, 35.0, 45.0)
    /** Hysteresis-walk scale per temperature node, relative to the 25 °C value. */
    private val GAP_SCALE = doubleArrayOf(683.0, 399.0, 266.0, 199.0, 160.0, 135.0, 119.0, 106.0).map { it / 135.0 }.toDoubleArray()
    private val EFFICIENCY = doubleArrayOf(0.9933, 0.9941, 0.9956, 0.9974, 0.9966, 0.9962, 0.9974, 0.9940)

    /** Seed a tracker from a first reading — voltage model only, no anchors or count yet. */
    fun initial(reading: Reading): State {
        // The first reading sets the hysteresis fully to the sign of the current rather than
        // walking it.
        val sign = if (Math.abs(reading.amps) < DEAD_BAND_A) 0.0 else Math.signum(reading.amps)
        val percent = voltagePercent(reading.volts, reading.amps, reading.celsius, sign)
        return State(percent, sign, Anchor.ESTIMATE, reading.atMs, reading.atMs)
    }

    /**
     * Advance the estimate by one [reading], integrating over [capacityMah] — the pack's
     * configured capacity.
     */
    fun step(state: State, reading: Reading, capacityMah: Int): Step {
        // A negative period counts nothing, and a longer one is capped at MAX_PERIOD_S.
        val period = reading.periodS.coerceIn(0, MAX_PERIOD_S)
        // Integer division drops the milliseconds. A reading older than the last update gives a
        // negative interval, so nothing is reported as uncounted.
        val expectedIntervalS = (reading.atMs - state.updatedAtMs) / 1000
        // Only gaps past the tolerance are reported as uncounted time.
        val uncountedS = (expectedIntervalS - period).let { if (it > GAP_TOLERANCE_S) it else 0L }
        val celsius = reading.celsius ?: REFERENCE_C

        // --- count: amp-seconds -> mAh, charging is scaled by the efficiency ---
        val mah = reading.amps * period / 3.6
        // Only charging is reduced by the efficiency; discharge is counted in full.
        val countedMah = if (mah > 0) efficiency(celsius) * mah else mah
        // capacityMah must be positive because the percent is divided by it.
        var percent = (state.percent + countedMah * 100.0 / capacityMah).coerceIn(0.0, 100.0)

        // --- hysteresis state: each period drags the state toward the current's sign by a
        // fraction that grows with the charge moved; below the dead band it holds ---
        var hysteresis = state.hysteresis
        if (Math.abs(reading.amps) >= DEAD_BAND_A) {
            // This is the charge moved as a fraction of HYSTERESIS_SPAN of capacity. For example,
            // at 10000 mAh, moving 300 mAh gives a factor of 1.
            val factor = Math.abs(mah) / (HYSTERESIS_SPAN * capacityMah)
            // This decays the state exponentially toward the sign of the current. For example,
            // starting at -1 with a factor of 1, it becomes 1 - 2·e^-1 ≈ 0.26.
            hysteresis = Math.signum(reading.amps) + (hysteresis - Math.signum(reading.amps)) * Math.exp(-factor)
        }

        // --- voltage anchoring ---
        val voltageState = voltagePercent(reading.volts, reading.amps, reading.celsius, hysteresis)
        var anchor = state.anchor
        var anchorAtMs = state.anchorAtMs
        when {
            // The full check comes first, so a full reading wins over the zone pull. The tail
            // limit in amps is FULL_TAIL_C * capacityMah / 1000; for example, 100000 mAh gives 5
            // A.
            reading.volts >= FULL_VOLTS && reading.amps >= 0 && reading.amps < FULL_TAIL_C * capacityMah / 1000 -> {
                // at the full voltage while taking only a small current: full
                percent = 100.0
                anchor = Anchor.FULL; anchorAtMs = reading.atMs
            }
            voltageState <= LOW_ZONE || voltageState >= HIGH_ZONE -> {
                // This moves halfway toward the voltage percent, so a count of 90 and a voltage of
                // 98 give 94. Both inputs lie in 0..100, so the result does too.
                percent += (voltageState - percent) * PULL
                anchor = if (voltageState <= LOW_ZONE) Anchor.LOW else Anchor.HIGH
                anchorAtMs = reading.atMs
            }
            // else: between the zones the count is kept
        }
        // updatedAtMs advances even when part of the gap went uncounted.
        return Step(State(percent, hysteresis, anchor, anchorAtMs, reading.atMs), voltageState, uncountedS)
    }

    /**
     * The voltage-derived percent for a voltage, current, temperature and hysteresis state
     * ([hysteresisState] -1..1 walks the OCV toward the charge-going or discharge-going
     * endpoint, scaled by the temperature-dependent gap scale).
     */
    fun voltagePercent(volts: Double, amps: Double, celsius: Double?, hysteresisState: Double): Double {
        // The temperature is clamped to the TEMPS range, which limits the slope adjustment to
        // -25..45 °C.
        val coercedTemperature = (celsius ?: REFERENCE_C).coerceIn(TEMPS.first(), TEMPS.last())
        val gapScale = interpolate(TEMPS, GAP_SCALE, coercedTemperature)
        val state = hysteresisState.coerceIn(-1.0, 1.0)
        val ocv = DoubleArray(SOC.size) { i ->
            val temperatureAdjusted = OCV_25[i] + (coercedTemperature - REFERENCE_C) * OCV_SLOPE_T[i]
            // At state ±1 and 25 °C the curve equals CHARGE_25 or DISCHARGE_25 exactly. Colder
            // nodes widen the walk by up to 683/135 ≈ 5.1 times.
            val walk = if (state < 0) (OCV_25[i] - DISCHARGE_25[i]) else (CHARGE_25[i] - OCV_25[i])
            temperatureAdjusted + walk * state * gapScale
        }
        // Keep the reference curve strictly increasing so the interpolation never meets
        // a flat or falling segment.
        for (i in 1 until ocv.size) ocv[i] = maxOf(ocv[i], ocv[i - 1] + 1e-6)
        // Remove the IR drop across the pack resistance.
        val packVolts = volts - PACK_OHMS * amps
        // interpolate would return the first SOC node, 1.0; this returns 0 instead. Above the top
        // of the curve the result is 100.
        if (packVolts < ocv.first()) return 0.0   // below the model's floor: pinned at empty
        return interpolate(ocv, SOC, packVolts)
    }

    /** Charge efficiency by temperature. */
    fun efficiency(celsius: Double): Double =
        interpolate(TEMPS, EFFICIENCY, celsius.coerceIn(TEMPS.first(), TEMPS.last()))

    /** Clamped piecewise-linear interpolation over ascending [xs]. */
    private fun interpolate(xs: DoubleArray, ys: DoubleArray, x: Double): Double {
        // xs must be ascending and the same size as ys.
        if (x <= xs.first()) return ys.first()
        if (x >= xs.last()) return ys.last()
        var i = 1
        // The loop ends because x is below xs.last() here.
        while (xs[i] < x) i++
        val t = (x - xs[i - 1]) / (xs[i] - xs[i - 1])
        return ys[i - 1] + t * (ys[i] - ys[i - 1])
    }
}
