/*
 * Base for runnable work on one TileRequest. Subclasses implement run, check isCancelled and set
 * finished, while callers use cancel, getKey and isFinished.
 */
package com.miberen.mapapp

import android.content.Context

/**
 * Abstract Tile task.
 *
 */
abstract class TileTask(
    protected val tile: TileRequest
): Runnable {
    /**
     * Only cancel sets this. A running subclass stops only if it checks isCancelled itself.
     */
    private var cancelled = false
    protected var finished = false

    /**
     * Cancel a task.
     */
    fun cancel() {
        cancelled = true
    }

    open fun getKey(): String? {
        return tile.key
    }

    fun getDisplayName(ctx: Context): String {
        return tile.tiledMapLayer.getLocalizedName(ctx)
    }

    protected val isCancelled: Boolean
        get() = cancelled

    fun isFinished() = finished

    /** The tile this task loads. */
    fun getRequest(): TileRequest = tile

    override fun toString(): String {
        return tile.toString()
    }
}
