/*
 * Adds EditText helpers that flag blank input and parse integer input with a fallback.
 */
package app.util

import android.widget.EditText

/**
 * Returns true for empty or whitespace-only text. A null errorMsg leaves any existing error in
 * place, and non-blank text always clears the error.
 */
fun EditText.setErrorIfBlank(errorMsg: String?, requestFocusOnBlank: Boolean): Boolean {
    if (text.toString().isBlank()) {
        errorMsg?.also { error = it }
        if (requestFocusOnBlank) requestFocus()
        return true
    }
    error = null
    return false
}

/**
 * Parse the content of an EditText and return the content as int or return the given defValue.
 *
 * @return
 * The integer parsed or the default value.
 *
 * @param defValue The default value in case it cannot be parsed.
 */
fun EditText.parseIntOrDefault(defValue: Int): Int {
    return try {
        // Surrounding whitespace is trimmed, so " 42 " gives 42. Decimals, empty text and values
        // beyond Int range throw NumberFormatException, which is logged before defValue is
        // returned.
        text.toString().trim().toInt()
    } catch (e: NumberFormatException) {
        LogUtil.logException(e)
        defValue
    }
}

/** Static forms of the helpers above. */
object EditTextParser {
    /** True for blank text; the error [errorMsg] is then set on [et]. */
    @JvmStatic
    fun isEmptyWithError(et: EditText, errorMsg: String?, requestFocusOnBlank: Boolean): Boolean =
        et.setErrorIfBlank(errorMsg, requestFocusOnBlank)

    @JvmStatic
    fun isEmpty(et: EditText, errorMsg: String?, requestFocusOnBlank: Boolean): Boolean =
        et.setErrorIfBlank(errorMsg, requestFocusOnBlank)
}
