package com.tallevo.android.probe.adb

import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

/**
 * ADB host identity: a persistent RSA-2048 keypair plus the encoding the ADB
 * protocol uses for the AUTH RSAPUBLICKEY reply.
 */
class AdbCrypto private constructor(private val keyPair: KeyPair) {

    /**
     * Sign an AUTH challenge token. The token is used as the digest as-is (no
     * re-hashing): it is prefixed with the raw `SHA1-DigestInfo` and put through
     * the private-key operation of `RSA/ECB/PKCS1Padding` (PKCS#1 v1.5 *type 1*).
     */
    fun signToken(token: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.ENCRYPT_MODE, keyPair.private as RSAPrivateKey)
        }
        // SHA-1 digests are 20 bytes, so the token is expected to be 20 bytes. The signature is
        // 256 bytes, the size of the 2048-bit modulus.
        return cipher.doFinal(SHA1_DIGEST_INFO + token)
    }

    /** Payload for `AUTH(RSAPUBLICKEY)`: `base64(android_pubkey_struct) + " <label>\0"`. */
    fun adbPublicKeyPayload(): ByteArray {
        val text = Base64.getEncoder().encodeToString(encodePublicKeyStruct()) + " adbhost@host.example\u0000"
        return text.toByteArray(Charsets.US_ASCII)
    }

    internal fun publicKeyStruct(): ByteArray = encodePublicKeyStruct()

    internal fun modulus(): BigInteger = (keyPair.public as RSAPublicKey).modulus

    internal fun publicKey(): RSAPublicKey = keyPair.public as RSAPublicKey

    /** Build the `RSAPublicKey` struct in the layout of `android_pubkey_encode`. */
    private fun encodePublicKeyStruct(): ByteArray {
        val pub = keyPair.public as RSAPublicKey
        val n = pub.modulus
        val words = 64 // 2048 bits / 32
        // mont_n0 = -modinv(N mod 2^32, 2^32) — computed mod 2^32, result in [0, 2^32).
        val n0inv = WORD_MASK.subtract(n.mod(WORD_MASK).modInverse(WORD_MASK))
        // RR = 2^(2*2048) mod N
        val rr = BigInteger.ONE.shiftLeft(2 * 2048).mod(n)

        // The layout is a length word, n0inv, 64 modulus words, 64 RR words and the exponent: (2 +
        // 128 + 1) * 4 = 524 bytes.
        val buffer = ByteBuffer.allocate((2 + 2 * words + 1) * 4).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(words)
        buffer.putInt(n0inv.toInt())
        putLittleEndianWords(buffer, n)
        putLittleEndianWords(buffer, rr)
        // The exponent is written as a single 32-bit word, which holds the usual 65537.
        buffer.putInt(pub.publicExponent.toInt())
        return buffer.array()
    }

    /** Emit [value] as [MODULUS_WORDS] little-endian 32-bit words. */
    private fun putLittleEndianWords(buffer: ByteBuffer, value: BigInteger) {
        var remaining = value
        // This always writes exactly MODULUS_WORDS words, least significant first, zero-padded
        // when the value is shorter. Bits above 2048 are dropped.
        repeat(MODULUS_WORDS) {
            buffer.putInt(remaining.mod(WORD_MASK).toInt())
            remaining = remaining.shiftRight(32)
        }
    }

    companion object {
        private const val KEY_SIZE = 2048
        private const val MODULUS_WORDS = KEY_SIZE / 32
        private val WORD_MASK = BigInteger.ONE.shiftLeft(32)

        /**
         * Raw `SHA1-DigestInfo` (ASN.1) prefix that makes `RSASSA-PKCS1-v1_5` use
         * SHA-1.
         */
        private val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )

        // `adbkey` holds the private key as PKCS#8, `adbkey.pub` the public key as
        // X.509 SubjectPublicKeyInfo, so the same key is reused across runs.
        private const val PRIVATE_KEY_FILE = "adbkey"
        private const val PUBLIC_KEY_FILE = "adbkey.pub"

        /**
         * Load the host key from [directory], generating and persisting it on first
         * use. A damaged key file is discarded and regenerated.
         */
        fun loadOrCreate(directory: File): AdbCrypto {
            if (!directory.exists()) directory.mkdirs()
            val priv = File(directory, PRIVATE_KEY_FILE)
            val pub = File(directory, PUBLIC_KEY_FILE)

            // If only one of the two files exists, nothing is loaded, and both are overwritten by
            // a new pair below.
            if (priv.isFile && pub.isFile) {
                runCatching {
                    val factory = KeyFactory.getInstance("RSA")
                    val private = factory.generatePrivate(PKCS8EncodedKeySpec(priv.readBytes()))
                    val public = factory.generatePublic(X509EncodedKeySpec(pub.readBytes()))
                    // This return leaves loadOrCreate directly because runCatching is inline. Only
                    // a failed load falls through to regeneration.
                    return AdbCrypto(KeyPair(public, private))
                }.onFailure {
                    // Both files are removed so the next write pairs a fresh private key with its
                    // own public key. The target will then see a new key and prompt again.
                    priv.delete()
                    pub.delete()
                }
            }

            val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(KEY_SIZE) }
            val generated = generator.generateKeyPair()
            priv.writeBytes(generated.private.encoded)
            pub.writeBytes(generated.public.encoded)
            return AdbCrypto(generated)
        }
    }
}
