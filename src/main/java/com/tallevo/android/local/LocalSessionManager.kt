package com.tallevo.android.local

import com.tallevo.android.nfc.BadgeCredential
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Bearer sessions of the local HTTP API: a random token per authenticated technician, valid
 * [ttlMs] (15 minutes) from its last use; [closeAll] ends every session when the link closes.
 */
class LocalSessionManager(
    private val ttlMs: Long = SESSION_TTL_MS,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    companion object {
        const val SESSION_TTL_MS = 15 * 60 * 1000L
        private const val TOKEN_BYTES = 24
    }

    class Session(val token: String, val username: String, val via: String) {
        @Volatile internal var lastUsedMs: Long = 0L
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()

    fun open(username: String, via: String): Session {
        val bytes = ByteArray(TOKEN_BYTES).also { random.nextBytes(it) }
        val token = bytes.joinToString("") { "%02x".format(it) }
        return Session(token, username, via).also {
            it.lastUsedMs = clock()
            sessions[token] = it
        }
    }

    /** Opens a session for a badge presented to the API: (session, null) or (null, reason). */
    fun openWithBadge(blob: ByteArray, uid: ByteArray): Pair<Session?, String?> =
        when (val result = BadgeCredential.open(blob, uid)) {
            is BadgeCredential.ReadResult.Ok ->
                open(result.payload.username, "badge:${result.payload.badgeId}") to null
            is BadgeCredential.ReadResult.Rejected -> null to result.reason
        }

    /** The live session of [token], its idle time renewed; null when unknown or expired. */
    fun validate(token: String?): Session? {
        if (token.isNullOrBlank()) return null
        val session = sessions[token] ?: return null
        val now = clock()
        if (now - session.lastUsedMs > ttlMs) {
            sessions.remove(token)
            return null
        }
        session.lastUsedMs = now
        return session
    }

    fun closeAll() {
        sessions.clear()
    }
}
