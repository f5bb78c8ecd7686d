package app.util

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Utility to compute hex-encoded MD5 digests of strings.
 */
object Md5Hasher {

    /**
     * Computes the "MD5" digest for the given string.
     */
    private fun md5Bytes(s: String): ByteArray {
        return (md5Digest ?: throw IllegalStateException("no instance")).run {
            reset()
            update(s.toByteArray())
            digest()
        }
    }

    private var md5Digest: MessageDigest? = null

    /**
     * Creates a [MessageDigest] instance implementing the "MD5" algorithm if possible.
     */
    init {
        try {
            md5Digest = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            LogUtil.logExceptionWithTag(e)
        }
    }

    /**
     * Converts a byte array into a string with hexadecimal digits.
     *
     * @param bytes input byte array
     * @return string with hexadecimal digits
     */
    private fun toHex(bytes: ByteArray): String {
        return StringBuilder().run {
            for (b in bytes) {
                append(Integer.toString((b.toInt() and 0xff) + 0x100, 16).substring(1))
            }
            toString()
        }
    }

    /**
     * @param s string to get the hex-encoded MD5 digest for.
     * @return The hex-encoded MD5 digest string.
     */
    fun md5Hex(s: String): String {
        return toHex(md5Bytes(s))
    }
}
