package collection

/**
 * A list without duplicates: items are told apart by an [ItemComparator] (e.g. items with the
 * same id are the same item) rather than by equals; adding an item that is already in is a
 * no-op. Items keep the order they were added in, or the order of the [Comparator] the set was
 * made with.
 */
class SortedShapeSet<T> private constructor(
    private val sameItem: (Any?, Any?) -> Boolean,
    private val order: Comparator<in T>?
) : ArrayList<T>() {

    /**
     * Tells whether two items are the same item.
     */
    interface ItemComparator {
        fun areEqual(i1: Any?, i2: Any?): Boolean
    }

    constructor(comparator: ItemComparator) : this({ a, b -> comparator.areEqual(a, b) }, null)

    constructor(items: Collection<T>, comparator: ItemComparator) : this(comparator) {
        addAll(items)
    }

    /** A set kept sorted by [order]; items that compare as 0 are the same item. */
    constructor(order: Comparator<in T>) : this({ a, b ->
        @Suppress("UNCHECKED_CAST")
        order.compare(a as T, b as T) == 0
    }, order)

    override fun contains(element: T): Boolean = any { sameItem(it, element) }

    override fun add(element: T): Boolean {
        if (contains(element)) return false
        val o = order
        if (o == null) {
            super.add(element)
        } else {
            var idx = indexOfFirst { o.compare(it, element) > 0 }
            if (idx < 0) idx = size
            super.add(idx, element)
        }
        return true
    }

    override fun addAll(elements: Collection<T>): Boolean {
        var changed = false
        for (e in elements) {
            if (add(e)) changed = true
        }
        return changed
    }

    override fun remove(element: T): Boolean {
        val idx = indexOfFirst { sameItem(it, element) }
        if (idx < 0) return false
        removeAt(idx)
        return true
    }
}
