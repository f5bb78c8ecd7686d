/*
 * Plain string helpers: repetition, truncation with an ellipsis, and array joining.
 */
package app.util

object TextUtils2 {
  /** [s] repeated [count] times, joined by [sep] (e.g. "##" for a level 2 heading). */
  fun repeatWithSeparator(s: String, count: Int, sep: String = ""): String =
    (1..count.coerceAtLeast(0)).joinToString(sep) { s }

  /**
   * The result has at most maxLength characters: maxLength - 1 of them plus "…", or a cut at the
   * last space if that lies at or past maxLength/2. For example, "hello world again" at 14 gives
   * "hello world…".
   */
  fun truncate(s: String, maxLength: Int, wordBoundary: Boolean = false): String {
    if (s.length <= maxLength) return s

    val base = s.substring(0, maxLength - 1)

    if (wordBoundary) {
      val wordIdx = base.lastIndexOf(' ')
      if (wordIdx != -1 && wordIdx >= maxLength / 2) {
        return s.substring(0, wordIdx) + "…"
      }
    }

    return base + "…"
  }

  fun joinWith(stringArr: Array<out String>, sep: String = ","): String {
    val sb = StringBuilder()
    var index = 0
    val size = stringArr.size
    while (index < size) {
      sb.append(stringArr[index])
      if (index < size - 1) {
        sb.append(sep)
      }
      index++
    }
    return sb.toString()
  }

}
