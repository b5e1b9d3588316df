/*
 * Declares the contract every command keeps: a suspending execute that reports one Result, plus
 * cancel and a cancellation check.
 */
package com.tallevo.android.command

import java.io.IOException

/**
 * Base interface for all commands.
 */
interface Command {
    @Throws(IOException::class)
    suspend fun execute(): Result
    fun isCancelled(): Boolean
    fun cancel()

    enum class Result {
        SUCCESS,
        FAILURE,
        CANCELLED,
        PERMISSION_DENIED,
        DEVICE_ERROR,
        NETWORK_ERROR
    }
}
