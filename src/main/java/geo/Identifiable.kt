package geo

/**
 * An item with a database row id.
 */
interface Identifiable {
    val id: Long
}
