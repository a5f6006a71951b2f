package com.example.comando

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Validator for signed license tokens: a base64url JSON payload and a base64url
 * ECDSA (SHA-256) signature over it, checked against an X.509 public key given in
 * base64. A valid signature alone is not enough: the token must be bound to THIS
 * device and carry a license. `null` -> locked.
 */
class LicenseToken private constructor(
    val license: String,
    val email: String,
    val device: String,
    val product: String,
    val issuedAt: Long,
    val renewAt: Long,    // from here -> RENEW
    val expiresAt: Long,  // from here -> EXPIRED
) {
    /**
     * Expiry is tested first, so renewAt >= expiresAt skips RENEW; a missing exp reads 0 and
     * expires for any now >= 0.
     */
    fun status(now: Long): Status = when {
        now >= expiresAt -> Status.EXPIRED
        now >= renewAt -> Status.RENEW
        else -> Status.VALID
    }

    enum class Status { VALID, RENEW, EXPIRED }

    companion object {
        fun verify(token: String, publicKeyB64: String, deviceId: String): LicenseToken? {
            val parts = token.trim().split('.')
            // Exactly one dot is allowed: payload.signature.
            if (parts.size != 2 || publicKeyB64.isBlank()) return null
            return try {
                val signingInput = Base64Url.decode(parts[0]) // JSON payload
                val raw = Base64Url.decode(parts[1])          // signature
                // Per the class comment the key is plain base64, unlike the base64url token parts.
                val pub = KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(Base64Url.decodeStd(publicKeyB64)))
                val sig = Signature.getInstance("SHA256withECDSA")
                sig.initVerify(pub)
                sig.update(signingInput)
                // Claims are parsed only from bytes whose signature has verified.
                if (!sig.verify(raw)) return null
                val json = String(signingInput, Charsets.UTF_8)
                val t = LicenseToken(
                    license = str(json, "lic"),
                    email = str(json, "email"),
                    device = str(json, "dev"),
                    product = str(json, "prod"),
                    issuedAt = num(json, "iat"),
                    renewAt = num(json, "rev"),
                    expiresAt = num(json, "exp"),
                )
                // A missing lic claim reads as "" and is rejected the same as a device mismatch.
                if (t.device != deviceId || t.license.isEmpty()) null else t
            } catch (_: Exception) {
                // Any exception, including a claim number too large for Long, ends here as locked.
                null
            }
        }

        // flat string/number claims -- regex avoids a JSON dependency
        private fun str(json: String, key: String): String =
            Regex("\"$key\":\"((?:[^\"\\\\]|\\\\.)*)\"").find(json)?.groupValues?.get(1) ?: ""

        /**
         * Requires no space after the colon; an absent key yields 0.
         */
        private fun num(json: String, key: String): Long =
            Regex("\"$key\":(-?\\d+)").find(json)?.groupValues?.get(1)?.toLong() ?: 0
    }
}
