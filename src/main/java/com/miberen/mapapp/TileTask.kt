package com.miberen.mapapp

import android.content.Context

/**
 * Abstract Tile task.
 *
 */
abstract class TileTask(
    private val tile: MapTile
): Runnable {
    private var cancelled = false
    private var finished = false

    /**
     * Cancel a task.
     */
    fun cancel() {
        cancelled = true
    }

    open fun getKey(): String {
        return tile.getKey()
    }

    fun getDisplayName(ctx: Context): String {
        return tile.getTiledMapLayer().getLocalizedName(ctx)
    }

    protected fun isCancelled(): Boolean {
        return cancelled
    }

    protected fun getTile() = tile

    fun isFinished() = finished

    protected fun setFinished(b: Boolean) {
        finished = b
    }

    override fun toString(): String {
        return tile.toString()
    }
}
