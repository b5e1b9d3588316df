/*
 * Checks a firmware file by streaming its bytes into a SHA256withECDSA verifier keyed with a
 * public key parsed from a bundled PEM raw resource. The key is parsed once and then kept in a
 * volatile field. Every failure is logged and returned as false rather than thrown. When an
 * expected digest is given, verifyIntegrityAndSignature first compares the file's hex SHA-256 and
 * returns early on a mismatch, before any signature work. Because sha256Hex and verify each open
 * the file on their own, a combined check reads it twice.
 */
package com.tallevo.android.util

import android.content.Context
import android.util.Base64
import com.tallevo.android.R
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verifiziert Firmware-Dateien per ECDSA-Signatur (`SHA256withECDSA`) gegen
 * den in `raw/fw_signing_pubkey` gebündelten Public Key.
 *
 * Optional wird vorab der SHA-256 des Datei-Bytestroms mit einem erwarteten
 * Wert verglichen.
 */
internal object FirmwareSignature {

    private const val SIG_ALGORITHM = "SHA256withECDSA"
    private const val KEY_ALGORITHM = "EC"

    /**
     * Volatile lets a key cached by one thread be seen by others. Two threads calling at the same
     * moment may both parse the resource, which only repeats the same result.
     */
    @Volatile
    private var cachedPublicKey: PublicKey? = null

    /**
     * Lädt den gebundenen Public Key aus `raw/fw_signing_pubkey`. Cached für
     * die Lebensdauer des Prozesses.
     */
    private fun loadPublicKey(context: Context): PublicKey? {
        // Once a parse has succeeded, later calls return the cached key without touching the
        // resource.
        cachedPublicKey?.let { return it }
        return try {
            // Removes the PEM header, the footer and all whitespace, so only the Base64 body of
            // the X.509-encoded key remains.
            val pem = context.resources.openRawResource(R.raw.fw_signing_pubkey)
                .bufferedReader()
                .use { it.readText() }
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\\s".toRegex(), "")
            val decoded = Base64.decode(pem, Base64.DEFAULT)
            val spec = X509EncodedKeySpec(decoded)
            val key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(spec)
            // Only a successful parse is cached. After a failure the field stays null and the next
            // call tries again.
            cachedPublicKey = key
            key
        } catch (e: Exception) {
            MasterLogger.log(
                level = MasterLogger.Level.ERROR,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "FirmwareSignature",
                message = "load_pubkey_failed",
                metadata = mapOf("error" to e.message.toString())
            )
            // Returning null leads verify to log verify_no_pubkey and return false.
            null
        }
    }

    /** Berechnet den hex-kodierten SHA-256 über den Datei-Bytestrom. */
    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters; for
        // example, byte 0x0A becomes "0a".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Verifiziert `signatureB64` (Base64-ECDSA-Signatur) gegen `file` mit dem
     * gebundenen Public Key.
     */
    fun verify(context: Context, file: File, signatureB64: String): Boolean {
        val key = loadPublicKey(context) ?: run {
            MasterLogger.log(
                level = MasterLogger.Level.ERROR,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "FirmwareSignature",
                message = "verify_no_pubkey",
                metadata = mapOf("note" to "public key unavailable")
            )
            return false
        }
        return try {
            // Trimming drops surrounding whitespace such as a trailing newline. Malformed Base64
            // throws and is caught below as false.
            val sigBytes = Base64.decode(signatureB64.trim(), Base64.DEFAULT)
            val sig = Signature.getInstance(SIG_ALGORITHM).apply { initVerify(key) }
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    sig.update(buf, 0, n)
                }
            }
            // The verifier holds the whole streamed file content, so a single changed byte makes
            // this false.
            val ok = sig.verify(sigBytes)
            MasterLogger.log(
                level = if (ok) MasterLogger.Level.INFO else MasterLogger.Level.ERROR,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "FirmwareSignature",
                message = "verify_result",
                metadata = mapOf(
                    "valid" to ok.toString(),
                    "file" to file.name,
                    "algorithm" to SIG_ALGORITHM
                )
            )
            ok
        } catch (e: Exception) {
            MasterLogger.log(
                level = MasterLogger.Level.ERROR,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = "FirmwareSignature",
                message = "verify_exception",
                metadata = mapOf("error" to e.message.toString())
            )
            false
        }
    }

    /**
     * Bequemer Einstieg: kombiniert optionalen SHA-256-Vergleich mit
     * Signatur-Verifikation. Liefert `true`, wenn beide bestehen.
     */
    fun verifyIntegrityAndSignature(
        context: Context,
        file: File,
        expectedSha256: String?,
        signatureB64: String
    ): Boolean {
        if (expectedSha256 != null) {
            val actual = sha256Hex(file)
            // The expected value is trimmed and compared without regard to case, so uppercase hex
            // from a manifest still matches.
            if (!actual.equals(expectedSha256.trim(), ignoreCase = true)) {
                MasterLogger.log(
                    level = MasterLogger.Level.ERROR,
                    component = MasterLogger.Component.SYSTEM_HEALTH,
                    operation = "FirmwareSignature",
                    message = "sha256_mismatch",
                    metadata = mapOf("expected" to expectedSha256, "actual" to actual)
                )
                return false
            }
        }
        // A matching digest alone is not enough; the signature must also verify.
        return verify(context, file, signatureB64)
    }

}
