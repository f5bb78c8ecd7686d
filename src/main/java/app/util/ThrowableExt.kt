package app.util

import org.json.JSONObject

/*
 * Extensions to log throwables through [ErrorLog] and to turn them into user-facing text.
 */

fun Throwable.logExceptionWithTag() = ErrorLog.logExceptionWithTag(this)

fun Throwable.logException() = ErrorLog.logException(this)

fun Throwable.logStacktrace() = ErrorLog.printAndWriteLogToDefaultTag(this)

fun Throwable.logme() = ErrorLog.logException(this)

/** The message of this throwable, else its class name. */
fun Throwable.getErrorText(): String = ErrorTextResolver.getErrorText(this)

fun Throwable.getErrorMessage(): String = ErrorTextResolver.getErrorText(this)

fun Throwable.resolveErrorText(): String = ErrorTextResolver.getErrorText(this)

fun Throwable.toUserMessage(): String = ErrorTextResolver.getErrorText(this)

fun Throwable.errorText(): String = ErrorTextResolver.getErrorText(this)

fun Throwable.errorMessageNonNullString(): String = ErrorTextResolver.getErrorText(this)

/** The string value of [key], or [defValue] if the key is missing or null. */
fun JSONObject.optStringOrDefault(key: String, defValue: String): String =
    if (isNull(key)) defValue else optString(key, defValue)
