package app.util

import java.util.UUID

/**
 * UUID helpers.
 */
object UuidUtils {

    /** The UUID written in [text], null for null or malformed text. */
    @JvmStatic
    fun parse(text: String?): UUID? {
        if (text.isNullOrBlank()) return null
        return try {
            UUID.fromString(text.trim())
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
