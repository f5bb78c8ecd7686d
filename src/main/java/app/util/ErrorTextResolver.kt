/*
 * Turns strings and throwables into user-facing text, falling back to the unexpected_error string
 * resource. Throwable.localizedMessage returns message unless a subclass overrides it, so the
 * message fallback in these chains only matters for such overrides. A null throwable, or one with
 * no messages, gives the generic string, or defaultMessage in exceptionMessageOr, which is empty
 * unless given.
 */
package app.util

import android.content.Context
import resources.AppRes

/**
 * Resolve a text to a generic error message if it starts with the internal message prefix.
 *
 * @return
 * The text or the localized message.
 */
fun String.resolveMessage(ctx: Context): String {
    // Only the prefix is tested. Any other string is returned unchanged.
    return if (startsWith("examplevendor.")) ctx.getString(AppRes.CommonStrings.unexpected_error) else this
}

/**
 * Return the error message based on the `localizedMessage` or `message` data field.
 *
 * @param e The error instance.
 * @param ctx The context.
 * @return  The error message or the generic error message.
 */
fun errorMessage(e: Error?, ctx: Context) = e?.localizedMessage
        ?: e?.message ?: ctx.getString(AppRes.CommonStrings.unexpected_error)

/**
 * Return the exception message based on the `localizedMessage` or `message` data field.
 *
 * @param e The exception instance.
 * @param ctx The context.
 * @return  The error message or the generic error message.
 */
fun exceptionMessage(e: Exception?, ctx: Context) = e?.localizedMessage
        ?: e?.message ?: ctx.getString(AppRes.CommonStrings.unexpected_error)

/**
 * Return the exception message based on the `localizedMessage` or `message` data field.
 *
 * @param e The exception instance.
 * @param defaultMessage The default message to return in case there is no message given.
 * @return  The error message or the generic error message.
 */
fun exceptionMessageOr(e: Exception?, defaultMessage: String = "") = e?.localizedMessage
        ?: e?.message ?: defaultMessage

/**
 * The functions above under one name, as callers use them (`ErrorTextResolver.getErrorText(e, ctx)`);
 * the forms without a context fall back to the throwable's class name.
 */
object ErrorTextResolver {

    private fun textOf(t: Throwable?): String? = t?.localizedMessage ?: t?.message

    private fun plainText(t: Throwable?): String = textOf(t) ?: t?.javaClass?.simpleName ?: ""

    @JvmStatic
    fun getErrorText(t: Throwable?, ctx: Context): String =
        textOf(t) ?: ctx.getString(AppRes.CommonStrings.unexpected_error)

    @JvmStatic
    fun getErrorText(t: Throwable?): String = plainText(t)

    @JvmStatic
    fun getErrorMessage(t: Throwable?): String = plainText(t)

    @JvmStatic
    fun getMessage(t: Throwable?): String = plainText(t)

    @JvmStatic
    fun errorMessage(t: Throwable?): String = plainText(t)

    @JvmStatic
    fun exceptionMessage(t: Throwable?): String = plainText(t)

    @JvmStatic
    fun localizedErrorMessage(t: Throwable?, ctx: Context): String = getErrorText(t, ctx)

    @JvmStatic
    fun messageFor(e: Exception?, ctx: Context): String = app.util.exceptionMessage(e, ctx)

    @JvmStatic
    fun memoryErrorMessage(e: Error?, ctx: Context): String = app.util.errorMessage(e, ctx)

    @JvmStatic
    fun exceptionMessageOr(e: Exception?, defaultMessage: String = ""): String =
        app.util.exceptionMessageOr(e, defaultMessage)

    @JvmStatic
    fun resolve(t: Throwable?): String = plainText(t)

    /** [text] or, for an internal message, the generic error text. */
    @JvmStatic
    fun resolve(text: String, ctx: Context): String = text.resolveMessage(ctx)
}
