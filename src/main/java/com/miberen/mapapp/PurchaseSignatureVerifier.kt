/*
 * Checks that a purchase payload was signed by the holder of an RSA key. verifyPurchase rejects
 * empty inputs, decodes the Base64 X.509 public key into a PublicKey, then verifies the Base64
 * signature over the UTF-8 bytes of the data with SHA1withRSA. A failed check returns false after
 * a logged warning. A missing algorithm is rethrown as RuntimeException, and a malformed key
 * reaches the caller as IOException.
 */
package com.miberen.mapapp

import android.text.TextUtils
import android.util.Base64
import app.util.ErrorLog
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object PurchaseSignatureVerifier {

    /**
     * Base64 flag 0 selects default decoding. An unparsable key spec is logged and rethrown as
     * IOException, so a bad key makes verifyPurchase throw instead of returning false.
     */
    private fun decodePublicKey(encodedKey: String): PublicKey {
        return try {
            val decodedKey = Base64.decode(encodedKey, 0)
            val keyFactory = KeyFactory.getInstance("RSA")
            keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification: $e"
            ErrorLog.logWarning(msg)
            throw IOException(msg)
        }

    }

    /**
     * Verifies that the signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey the public key
     * @param signedData the signed data
     * @param signature the Base64 encoded signature
     * @return true if the data and signature match
     */
    private fun verifySignature(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes: ByteArray
        try {
            // A signature that is not valid Base64 makes decode throw IllegalArgumentException,
            // which counts as a failed check rather than an error.
            signatureBytes = Base64.decode(signature, 0)
        } catch (e: IllegalArgumentException) {
            ErrorLog.logWarning("Base64 decoding failed.")
            return false
        }

        try {
            val sig = Signature.getInstance("SHA1withRSA")
            sig.initVerify(publicKey)
            sig.update(signedData.toByteArray(Charsets.UTF_8))
            if (!sig.verify(signatureBytes)) {
                ErrorLog.logWarning("Signature verification failed...")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            // Key and signature errors fall through to the false at the end, so only a missing
            // algorithm escapes this method as an exception.
            ErrorLog.logWarning("Invalid key specification.")
        } catch (e: SignatureException) {
            ErrorLog.logWarning("Signature exception.")
        }

        return false
    }

    /**
     * Verifies the signature of the purchased data
     *
     * @param base64PublicKey the key in Base64 string format
     * @param signedData the data to verify
     * @param signature the signature
     *
     * @return `true` if the signature could be verified, `false` if not.
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Any empty argument, for example a blank signature, fails here before the key is decoded,
        // so incomplete input never reaches key parsing.
        val b = TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)
        if (b) {
            ErrorLog.logWarning("Purchase verification failed: missing data.")
            return false
        }

        val key = decodePublicKey(base64PublicKey)
        return verifySignature(key, signedData, signature)
    }
}
