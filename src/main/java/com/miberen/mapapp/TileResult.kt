/*
 * Pairs a tile bitmap with a load status, so failed tiles travel the same way as loaded ones.
 * Equality and hash code use only the status and the bitmap, never retryCount.
 */
package com.miberen.mapapp

import android.graphics.Bitmap

/**
 * A tile as it gets passed around.
 *
 * @param status the state of the tile.
 * @param bitmap the tile image, if any.
 */
class TileResult(val status: TileResultState, val bitmap: Bitmap? = null) {

    /**
     * Starts at -1, and nothing in this class changes it.
     */
    var retryCount = -1

    /**
     * The http response code of a failed retrieval, -1 if none.
     */
    var responseCode = -1

    /**
     * Shortcut for a successful tile with the given bitmap.
     */
    constructor(bmp: Bitmap) : this(TileResultState.Ok, bmp)

    /**
     * Recycles the bitmap unless it has already been recycled.
     */
    fun recycle() {
        // A null or already recycled bitmap is left alone, so calling this twice is harmless.
        bitmap?.apply {
            if (!isRecycled) recycle()
        }
    }

    enum class TileResultState {
        Ok, Error_Retrieve, Error_LoadBitmap, Error_LoadFromCache
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TileResult) return false

        if (status != other.status) return false
        if (bitmap != other.bitmap) return false

        return true
    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + (bitmap?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CachedTile(status=$status, bitmap=$bitmap)"
    }
}
