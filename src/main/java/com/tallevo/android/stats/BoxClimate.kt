package com.tallevo.android.stats

/**
 * Latest valid box temperature; it is considered fresh for two hours.
 */
object BoxClimate {

    /**
     * Two hours is 7,200,000 ms.
     */
    private val MAX_AGE_MS = 2 * 60 * 60 * 1000L

    @Volatile private var celsius: Double? = null
    @Volatile private var measuredAtMs: Long = 0

    /** Store the latest valid average temperature. */
    fun record(celsius: Double, nowMs: Long = System.currentTimeMillis()) {
        // Ignore non-finite values.
        if (celsius.isInfinite() || celsius.isNaN()) return
        this.celsius = celsius
        this.measuredAtMs = nowMs
    }

    /** Current temperature, or null when it is missing or too old. */
    fun temperature(nowMs: Long = System.currentTimeMillis()): Double? {
        val value = celsius ?: return null
        // A reading exactly MAX_AGE_MS old already counts as stale.
        return if (nowMs - measuredAtMs < MAX_AGE_MS) value else null
    }

    /** Clear the recorded temperature. */
    internal fun forget() {
        celsius = null
        measuredAtMs = 0
    }
}
