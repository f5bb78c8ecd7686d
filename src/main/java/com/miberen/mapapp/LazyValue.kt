/*
 * Builds a value from a creator function on the first request and returns that stored value from
 * then on. Double-checked locking on a volatile field means the creator runs at most once.
 */
package com.miberen.mapapp

abstract class LazyValue<T, A>(creator: (A) -> T) {
    @Volatile
    var value: T? = null
        private set

    private var creator: ((A) -> T)? = creator

    /** The value if it was created already, else null. */
    @JvmName("peekValue")
    fun getValue(): T? = value

    fun getInstance(param: A): T = getOrCreate(param)

    fun getInstanceOrNull(): T? = value

    fun get(param: A): T = getOrCreate(param)

    open fun getOrCreate(param: A): T {
        val current = value
        if (current != null) return current
        return synchronized(this) {
            var result = value
            if (result == null) {
                // Only the first caller's param reaches the creator, because creator is cleared
                // after it runs.
                result = creator!!(param)
                value = result
                creator = null
            }
            @Suppress("UNCHECKED_CAST")
            result as T
        }
    }

    open fun reset() {

    }
}
