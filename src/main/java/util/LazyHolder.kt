package util

/**
 * A pool of reusable objects made by [factory]: [get] hands out the next free object (making a
 * new one when all are in use), [reset] makes all objects free again.
 */
class LazyHolder<T>(private val factory: () -> T) {

    private val items = ArrayList<T>()
    private var used = 0

    fun get(): T {
        if (used == items.size) {
            items.add(factory())
        }
        return items[used++]
    }

    fun reset() {
        used = 0
    }
}
