package app.util

import android.content.Context
import android.text.Html
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.view.View
import android.widget.TextView

/**
 * Consolidates some HTML formatting things.
 *
 */
object HtmlText {

    private fun toHtmlString(spannedText: Spanned): String {
        return Html.toHtml(spannedText, Html.FROM_HTML_MODE_COMPACT)
    }

    fun fromHtml(s: String): CharSequence {
        return Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT)
    }

    /**
     * Format a translated string resource using "HTML extras" like bold or italic.
     *
     * @param context The context to use.
     * @param stringResId The String resource id.
     * @param replacementStrings The replacement strings, HTML-encoded before use.
     * @return The fully formatted html as char sequence.
     */
    fun formatHtml(context: Context, stringResId: Int, vararg replacementStrings: String): CharSequence {
        val sanitized = ArrayList<String>()
        replacementStrings.forEach { sanitized.add(TextUtils.htmlEncode(it)) }
        val html = toHtmlString(SpannedString(context.getText(stringResId)))
        val formatted = String.format(html, *sanitized.toTypedArray())
        return fromHtml(formatted)
    }

    /**
     * Set the given [String] to the [TextView] or hide the latter.
     */
    fun setTextOrHide(tv: TextView, text: String?, html: Boolean = false) {
        if (text == null || text.isBlank()) {
            tv.visibility = View.GONE
        } else {
            if (!html) {
                tv.text = text
            } else {
                tv.text = fromHtml(text)
            }
            tv.visibility = View.VISIBLE
        }
    }

    fun setTextOrDefault(tv: TextView, text: String?, nullValue: String, isHtml: Boolean = false) {
        if (text == null || text.isBlank()) {
            tv.text = nullValue
        } else {
            tv.text = if(isHtml) fromHtml(text) else text
        }
    }
}
