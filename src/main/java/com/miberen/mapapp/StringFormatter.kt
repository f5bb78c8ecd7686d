package com.miberen.mapapp

import android.content.Context
import android.text.Spanned
import androidx.core.text.HtmlCompat

/**
 * Helper to do some string operations.
 */
object StringFormatter {

    /**
     * Joins the strings (or toStrings()'s of the given objects) and returns the string.
     * @param parts The objects to join.
     */
    fun join(vararg parts: Any): String {
        val builder = StringBuilder()
        for (o in parts) {
            if (o is String) {
                builder.append(o)
            } else {
                builder.append(o.toString())
            }
        }
        return builder.toString()
    }

    /**
     * Return the HTML formatted string.
     * @param msg The msg.
     * @return A `Spanned`.
     */
    fun fromHtml(msg: String): Spanned {
        return HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Combines a RES-String and an unlimited number of Strings.
     * @param context The context.
     * @param resId The resource id. String from the resource.
     * @param suffix The strings to append.
     * @return The modified string.
     */
    fun getStringWithSuffix(context: Context?, resId: Int, vararg suffix: String): String {
        if (context == null) {
            return ""
        }
        val builder = StringBuilder(getResourceString(context, resId))
        for (s in suffix) {
            builder.append(s)
        }
        return builder.toString()
    }

    /**
     * Returns the concatenated string consisting of msg and all given suffixes.
     * @param msg The start string
     * @param suffix The others.
     * @return The merged string.
     */
    fun concat(msg: String, vararg suffix: String): String {
        val builder = StringBuilder(msg)
        for (s in suffix) {
            builder.append(s)
        }
        return builder.toString()
    }

    fun getResourceString(context: Context?, resId: Int): String {
        return if (context == null || context.applicationContext == null) {
            "err: frs!"
        } else context.applicationContext.getResources().getString(resId)
    }

}
