/*
 * Empties a StringBuilder in place and returns the same builder so calls can be chained.
 */
package app.util2

fun StringBuilder.clearBuilder(): StringBuilder {
    this.setLength(0)
    return this
}
