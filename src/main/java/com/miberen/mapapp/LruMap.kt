package com.miberen.mapapp

/**
 * Access-ordered map that drops and recycles the least recently used bitmap
 * once it holds more than [maxSize] entries.
 */
class LruMap(private val maxSize: Int) : LinkedHashMap<String?, TileResult>(maxSize, 1f, true) {

    @Synchronized
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String?, TileResult>): Boolean {
        val ret = size > maxSize

        if (ret) {
            eldest.value?.recycle()
        }

        return ret
    }
}
