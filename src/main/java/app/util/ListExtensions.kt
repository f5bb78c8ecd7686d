package app.util

/**
 * Safe variant of [List.subList] with just one parameter.
 *
 * @param i The number of elements to take from this [List] starting with the first item.
 * @return A [List] with the first [i] elements of this [List].
 */
fun <T> List<T>.takeFirst(i: Int): List<T> = subList(0, minOf(size, i))
