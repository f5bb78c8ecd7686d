package app.util

import android.content.Context

/*
 * Plain functions that log through [ErrorLog] or give the text of a throwable.
 */

fun logExceptionWithTag(t: Throwable) = ErrorLog.logExceptionWithTag(t)

fun logException(t: Throwable) = ErrorLog.logException(t)

fun logError(t: Throwable) = ErrorLog.logError(t)

/** The message of [t], else the generic error text. */
fun getErrorText(t: Throwable?, ctx: Context): String = ErrorTextResolver.getErrorText(t, ctx)
