package app.util2

fun StringBuilder.appendAll(vararg value: String): StringBuilder {
    for (value2 in value) {
        append(value2)
    }
    return this
}
