/*
 * These are the states ActivationManager emits; the data classes carry the current attempt count,
 * and Retrying also carries the countdown seconds remaining.
 */
package com.tallevo.android.util

/**
 * Stati possibili del processo di attivazione
 */
sealed class ActivationState {
    object Idle : ActivationState()
    data class Downloading(val attempt: Int) : ActivationState()
    object Success : ActivationState()
    object ImeiMissing : ActivationState()
    data class Retrying(val attempt: Int, val secondsRemaining: Int) : ActivationState()
    data class MaxAttemptsReached(val attempt: Int) : ActivationState()
}
