/*
 * Wraps a TileTask in a FutureTask with a null result, so the task can be retrieved, checked for
 * completion and cancelled together with its future.
 */
package com.miberen.mapapp

import java.util.concurrent.FutureTask

class MtFutureTask(private val mtRunnable: TileTask): FutureTask<Any?>(mtRunnable, null) {
    fun getTask(): TileTask {
        return mtRunnable
    }

    fun isTaskComplete(): Boolean {
        return mtRunnable.isFinished()
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // The TileTask is told to cancel before the future, even if the future has already
        // completed.
        mtRunnable.cancel()
        return super.cancel(mayInterruptIfRunning)
    }

    override fun toString(): String {
        return mtRunnable.toString()
    }

}
