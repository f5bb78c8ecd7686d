package strings

/**
 * String helpers for user input.
 */
object StringUtils {

    /** [text] without leading and trailing white space (including non-breaking spaces). */
    @JvmStatic
    fun trimText(text: CharSequence?): CharSequence {
        if (text == null) return ""
        return text.trim { it.isWhitespace() || it == '\u00A0' }
    }

    /** True for null, empty or white-space-only text. */
    @JvmStatic
    fun isBlank(text: CharSequence?): Boolean = text == null || trimText(text).isEmpty()
}
