package com.tallevo.android.util

/**
 * Collects "something may have changed" signals and fires once a batch closes.
 * Signals raised WHILE a batch is open stay remembered and fire a single time
 * (deduped) when the outermost batch closes. Signals with no batch open fire
 * immediately.
 */
class DeferredSignal(private val fire: () -> Unit) {

    private var depth = 0
    private var raised = false
    private val lock = Any()

    fun begin() {
        synchronized(lock) { depth++ }
    }

    fun end() {
        val fireNow = synchronized(lock) {
            // An unmatched end stops at zero instead of making depth negative.
            depth = (depth - 1).coerceAtLeast(0)
            if (depth == 0 && raised) {
                raised = false
                true
            } else {
                false
            }
        }
        // Called outside the lock, so the callback runs without holding it.
        if (fireNow) fire()
    }

    fun raise() {
        val fireNow = synchronized(lock) {
            if (depth > 0) {
                raised = true
                false
            } else {
                true
            }
        }
        if (fireNow) fire()
    }
}
