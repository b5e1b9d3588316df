/*
 * Joins numbered fragments into one message: each fragment's three-byte header gives a protocol
 * marker, an index and a total, and accept returns More, Done with the joined bodies, or Invalid.
 */
package com.tallevo.android.local

import java.io.ByteArrayOutputStream

class AuthMessageAssembler {
    private var bytes = ByteArrayOutputStream()
    private var count = 0
    private var next = 0

    fun accept(fragment: ByteArray): Step {
        // First byte marks the supported protocol
        if (fragment.size < HEADER || fragment[0].toInt() != 3) {
            return Step.Invalid("unsupported_protocol")
        }
        val index = fragment[1].toInt() and 0xff
        val total = fragment[2].toInt() and 0xff
        // Index 0 starts a fresh message, dropping any partial one.
        if (index == 0) {
            bytes = ByteArrayOutputStream()
            count = total
            next = 0
        }
        val body = fragment.size - HEADER
        // Rejects a mismatched total, an out-of-order index, or a body that would push the message
        // past 8192 bytes.
        if (total == 0 || total != count || index != next ||
            bytes.size() + body > MAX_MESSAGE_BYTES) {
            return Step.Invalid("malformed_message")
        }
        bytes.write(fragment, HEADER, body)
        next += 1
        return if (next < count) Step.More else Step.Done(bytes.toByteArray())
    }

    sealed class Step {
        object More : Step()
        class Done(val message: ByteArray) : Step()
        class Invalid(val reason: String) : Step()
    }

    companion object {
        const val HEADER = 3
        const val MAX_MESSAGE_BYTES = 8_192
    }
}
