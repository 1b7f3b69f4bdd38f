/*
 * Builds the PKCE verifier, S256 challenge and state, all base64url without padding, drawing every
 * random byte from one shared SecureRandom.
 */
package com.calletia.relay

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64

/** PKCE verifier, challenge and state. */
data class Pkce(val verifier: String, val challenge: String, val state: String) {
    companion object {
        private val random = SecureRandom()

        private fun b64(bytes: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /** Fresh verifier (32 random bytes), its S256 challenge, and a random state. */
        @Throws(NoSuchAlgorithmException::class)
        fun create(): Pkce {
            // 32 random bytes encode to 43 characters.
            val verifier = b64(ByteArray(32).also(random::nextBytes))
            // Hashes the verifier's encoded text, not its raw bytes; the 32-byte digest also
            // encodes to 43 characters.
            val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
            return Pkce(verifier, challenge, b64(ByteArray(16).also(random::nextBytes)))
        }
    }
}
