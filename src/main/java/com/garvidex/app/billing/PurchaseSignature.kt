/*
 * Checks a receipt's RSA signature against a Base64 X.509 public key, over the UTF-8 bytes of the
 * receipt JSON.
 */
package com.garvidex.app.billing

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object PurchaseSignature {
    /**
     * Any thrown failure, such as malformed Base64 or a bad key, yields false.
     */
    fun verify(publicKey: String, receipt: Receipt): Boolean = runCatching {
        val factory = KeyFactory.getInstance("RSA")
        val key = factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        val verifier = Signature.getInstance("SHA1withRSA")
        verifier.initVerify(key)
        verifier.update(receipt.json.toByteArray(Charsets.UTF_8))
        verifier.verify(Base64.getDecoder().decode(receipt.signature))
    }.getOrDefault(false)
}
