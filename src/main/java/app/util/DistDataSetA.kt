package app.util

/**
 * Combines the item-comparator with the entry for the given distance data key.
 *
 */
class DistDataSetA(distDataKey: String) : HorizontalPosition() {

    init {
        add(ItemComparator())
        add(DoubleFieldComparator(distDataKey))
    }
}
