package app.routing

import androidx.collection.LruCache

/**
 * A simple route cache for short time holding route responses.
 */
class RouteCache {
    private val cache = LruCache<String, RouteResult2>(10)

    operator fun get(request: String) = cache.get(request)

    operator fun set(request: String, result: RouteResult2) {
        cache.put(request, result)
    }

    fun put(request: String, result: RouteResult2) = set(request, result)
}
