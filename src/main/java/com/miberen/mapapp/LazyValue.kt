package com.miberen.mapapp

abstract class LazyValue(creator: (Any?) -> Any?) {
    @Volatile
    var value: Any? = null
        private set

    private var creator: ((Any?) -> Any?)? = creator

    open fun getOrCreate(param: Any?): Any? {
        val current = value
        if (current != null) return current
        return synchronized(this) {
            var result = value
            if (result == null) {
                result = creator!!(param)
                value = result
                creator = null
            }
            result
        }
    }

    open fun reset() {

    }
}
