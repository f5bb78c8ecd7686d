/*
 * Appends each given string in order and returns the same builder, so calls can be chained.
 */
package app.util2

fun StringBuilder.appendAll(vararg value: String): StringBuilder {
    for (text in value) {
        append(text)
    }
    return this
}
