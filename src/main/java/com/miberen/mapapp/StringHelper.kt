package com.miberen.mapapp

import android.content.Context
import android.text.Spanned
import androidx.core.text.HtmlCompat

/** Small helpers to build display strings. */
object StringHelper {

    /** The parts (their text) one after the other; null parts are left out. */
    fun concat(vararg parts: Any?): String {
        val sb = StringBuilder()
        for (p in parts) {
            if (p != null) sb.append(p)
        }
        return sb.toString()
    }

    /** The string resource [resId] followed by [suffix] (e.g. "…" for menu items opening a dialog). */
    fun getStringWithSuffix(ctx: Context?, resId: Int, suffix: String = ""): String =
        (ctx?.getString(resId) ?: "") + suffix

    /** [html] as styled text (legacy mode: block elements separated by blank lines). */
    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
