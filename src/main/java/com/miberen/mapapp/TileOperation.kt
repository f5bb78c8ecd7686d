/*
 * An abstract tile task whose subclasses do their work in process, reading from or writing to the
 * FileTileCache and reporting through the callback.
 */
package com.miberen.mapapp

abstract class TileOperation(tile: TileRequest) : TileTask(tile) {
    /**
     * @param cache the cache to get/put data to the cache.
     * @param callback the `TileLoadCallback` for the result of the process.
     */
    abstract fun process(cache: FileTileCache, callback: TileLoadCallback)

}
