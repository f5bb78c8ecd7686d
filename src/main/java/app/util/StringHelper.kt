/*
 * String helpers as Kotlin extensions, exposed to Java under the class name StringHelper. They
 * cover delimited appending, title casing, repeating with separators, and splitting that drops
 * blank pieces; toTitleCase relies on splitNonBlank.
 */
@file:JvmName("StringHelper")

package app.util

/**
 * Null or blank s adds nothing. del goes in only when the builder already holds text, so appending
 * "a", null, "b" gives "a, b".
 */
fun StringBuilder.appendWithDelimiter(s: String?, del: String = ", ") {
  s?.takeIf { it.isNotBlank() }?.let { takes ->
    if (isNotEmpty()) append(del)
    append(takes)
  }
}

/**
 * Runs of spaces collapse to one, and only first letters change: "hello  wORLD" gives "Hello
 * WORLD".
 */
fun CharSequence.toTitleCase(): String {
  val out = StringBuilder()
  splitNonBlank(" ").forEachIndexed { i, w ->
    val part = w.takeIf { it.isNotEmpty() }?.let { word ->
      word.first().uppercaseChar() + word.substring(1)
    } ?: w
    if (i > 0) out.append(" ")
    out.append(part)
  }
  return out.toString()
}

fun String.repeatWithSeparator(count: Int, sep: String = ","): String {
  val stringBuilder = StringBuilder()
  repeat(count) { i ->
    stringBuilder.append(this)
    if (i < (count - 1)) {
      stringBuilder.append(sep)
    }
  }
  return stringBuilder.toString()
}

fun CharSequence.splitNonBlank(vararg delimiters: String): List<String> {
  return split(*delimiters).filterNot { it.isBlank() }
}
