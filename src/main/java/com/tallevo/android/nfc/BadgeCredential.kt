package com.tallevo.android.nfc

import android.content.Context
import com.tallevo.android.R
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Technician badge credential: sealed with AES-256-GCM under the app's badge key (res/raw/badge_key)
 * and bound to the carrier's UID (tag UID, or the UID a phone companion reports) as associated data,
 * so a blob copied to another carrier does not open.
 *
 * Sealed layout: version(1) ‖ nonce(12) ‖ ciphertext+tag, plaintext = username ‖ password ‖ badgeId
 * (each modified-UTF-8 with a 2-byte length) ‖ expiresAt (BE64, epoch seconds, ≤0 = never).
 */
object BadgeCredential {
    private const val VERSION: Byte = 1
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    data class Payload(
        val username: String,
        val password: String,
        val badgeId: String,
        val expiresAt: Long,
    )

    sealed class ReadResult {
        data class Ok(val payload: Payload) : ReadResult()
        data class Rejected(val reason: String) : ReadResult()
    }

    @Volatile private var key: SecretKeySpec? = null

    fun seal(payload: Payload, uid: ByteArray): ByteArray {
        require(uid.isNotEmpty()) { "carrier has no UID" }
        val plain = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use {
                it.writeUTF(payload.username)
                it.writeUTF(payload.password)
                it.writeUTF(payload.badgeId)
                it.writeLong(payload.expiresAt)
            }
        }.toByteArray()
        val nonce = ByteArray(NONCE_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(uid)
        return byteArrayOf(VERSION) + nonce + cipher.doFinal(plain)
    }

    fun open(sealed: ByteArray, uid: ByteArray, nowMillis: Long = System.currentTimeMillis()): ReadResult {
        if (sealed.size < 1 + NONCE_BYTES + TAG_BITS / 8) return ReadResult.Rejected("badge_malformed")
        if (sealed[0] != VERSION) return ReadResult.Rejected("badge_unsupported_version")
        val plain = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 1, NONCE_BYTES))
            cipher.updateAAD(uid)
            cipher.doFinal(sealed, 1 + NONCE_BYTES, sealed.size - 1 - NONCE_BYTES)
        } catch (_: AEADBadTagException) {
            // Wrong carrier, altered bytes or another key.
            return ReadResult.Rejected("badge_not_authentic")
        }
        val payload = try {
            DataInputStream(ByteArrayInputStream(plain)).use {
                Payload(it.readUTF(), it.readUTF(), it.readUTF(), it.readLong())
            }
        } catch (_: Exception) {
            return ReadResult.Rejected("badge_malformed")
        }
        if (payload.expiresAt > 0 && nowMillis / 1000L > payload.expiresAt) return ReadResult.Rejected("badge_expired")
        return ReadResult.Ok(payload)
    }

    private fun key(): SecretKeySpec = key ?: synchronized(this) {
        key ?: SecretKeySpec(
            appContext().resources.openRawResource(R.raw.badge_key).use { it.readBytes() }.also {
                check(it.size == 32) { "badge key must be 32 bytes" }
            },
            "AES",
        ).also { key = it }
    }

    /** The application context, for the key resource (the callers pass none). */
    private fun appContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
