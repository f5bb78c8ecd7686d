package app.collections

/** Small helpers for lists and arrays. */
object CollectionUtils {

    /** A new list holding the elements of [array] in order. */
    @JvmStatic
    fun <T> toList(array: Array<T>): List<T> = ArrayList(array.asList())

    /** A new [ArrayList] holding the elements of [array] in order. */
    @JvmStatic
    fun <T> toArrayList(array: Array<T>): ArrayList<T> = ArrayList(array.asList())

    /** Reverses the order of [list] in place. */
    @JvmStatic
    fun <T> reverse(list: MutableList<T>) {
        list.reverse()
    }
}
