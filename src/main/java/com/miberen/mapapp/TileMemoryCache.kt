package com.miberen.mapapp

/**
 * Simple memory cache for tiles, backed by a [LruMap].
 *
 * Use [clear] to recycle the cached tiles and free up memory!
 */
class TileMemoryCache(maxTiles: Int) : TileCache {
    private val cache = LruMap(maxTiles * 2)

    override fun put(aUrl: String?, bmp: TileResult) {
        synchronized(cache) { cache.put(aUrl, bmp) }
    }

    operator fun get(tileHash: String?): TileResult? = synchronized(cache) { cache[tileHash] }

    /**
     * Clears all cached tiles and runs [System.gc].
     */
    override fun clear() {
        synchronized(cache) {
            cache.values.forEach { it.recycle() }
            cache.clear()
            System.gc()
        }
    }
}
