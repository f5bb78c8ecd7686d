package app.util

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

/**
 * A [Bitmap] cache.
 *
 */
class BitmapCache : LruCache<String, Bitmap> {

    /**
     * The cache setup based on a specific size of the RAM for caching.
     *
     * @param maxSize The maximum size in bytes.
     */
    constructor(maxSize: Int) : super(maxSize)

    /**
     * Setup the cache based on the display size.
     *
     * @param ctx A [Context]
     */
    constructor(ctx: Context) : this(computeCacheSize(ctx))

    /**
     * Get a bitmap from the cache.
     *
     * @param url The ID for the bitmap.
     * @return The cached [Bitmap] or null.
     */
    fun getBitmap(url: String): Bitmap? = get(url)

    // entries are measured in bytes, matching the byte based maximum size
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount

    companion object {
        @Suppress("DEPRECATION")
        private fun computeCacheSize(context: Context): Int {
            val displayMetrics = context.resources.displayMetrics
            return displayMetrics.widthPixels * displayMetrics.heightPixels * 4 * 3
        }
    }
}
