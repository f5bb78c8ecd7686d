/*
 * Wraps a LinkedHashMap, so entrySet and forEach follow first-insertion order; put returns the
 * replaced value or null.
 */
package util

/**
 * A small insertion-ordered key/value table.
 */
class LookupMap<K, V> {

    private val map = LinkedHashMap<K, V>()

    fun put(key: K, value: V): V? = map.put(key, value)

    operator fun get(key: K): V? = map[key]

    fun entrySet(): Set<Map.Entry<K, V>> = map.entries

    fun forEach(action: (Map.Entry<K, V>) -> Unit) {
        map.entries.forEach(action)
    }

    val size: Int
        get() = map.size
}
