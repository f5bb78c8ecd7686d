package app.util

/**
 * Combines the item-comparator with the data source for the given distance data key.
 *
 */
class DistDataSetB(distDataKey: String) : HorizontalPosition() {

    init {
        add(ItemComparator())
        add(DoubleFieldComparator(distDataKey))
    }
}
