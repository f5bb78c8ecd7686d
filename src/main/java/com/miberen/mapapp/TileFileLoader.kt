/*
 * Loads one map tile's image from a file, decodes it, and reports the outcome through a callback.
 * process must be called before run, or the lateinit fields throw when run reads them. The cache
 * resolves the tile's file, stores decoded bitmaps, dispatches the result and is told when the
 * task has finished. A file that decodes to null is treated as corrupted, deleted, and reported as
 * a failure.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.util.ErrorLog
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Load a tile from the FS.
 *
 *
 */

open class TileFileLoader(tile: TileRequest) : TileOperation(tile) {
    protected lateinit var fsProvider: FileTileCache
    protected lateinit var loadCallback: TileLoadCallback

    override fun process(fsProvider: FileTileCache, cb: TileLoadCallback) {
        this.fsProvider = fsProvider;
        loadCallback = cb;
    }

    override fun run() {
        // With no file, the failure is reported and the task is finished here, since this early
        // return skips the try and its finally block.
        val f: File = fsProvider.fileFor(tile) ?: return run {
            fsProvider.dispatch(loadCallback, TileLoadCallback.LoadResult.LoadFail, tile)
            fsProvider.onTaskFinished(tile)
        }
        var deleteFile = false

        try {
            FileInputStream(f).use { `in` ->
                val decoded = BitmapFactory.decodeStream(`in`)

                // in case the loaded tile is corrupted, the decoded bitmap will be null...
                if (decoded == null) {
                    ErrorLog.logWithTag("Deleted corrupted tile ${f.absolutePath}")
                    // The file is only flagged here, so it is deleted after use has closed the
                    // stream.
                    deleteFile = true
                } else {
                    fsProvider.cacheBitmap(tile, TileResult(decoded))
                }
            }

            if (deleteFile && f.delete()) {
                ErrorLog.logWithTag("Tile file deleted !!")
            }

            fsProvider.dispatch(loadCallback, if (deleteFile) TileLoadCallback.LoadResult.LoadFail else TileLoadCallback.LoadResult.LoadSuccess, tile)

        } catch (e: FileNotFoundException) {
            ErrorLog.logExceptionWithTag(e)
            fsProvider.dispatch(loadCallback, TileLoadCallback.LoadResult.LoadFail, tile)
        } catch (e: IOException) {
            ErrorLog.logExceptionWithTag(e)
            fsProvider.dispatch(loadCallback, TileLoadCallback.LoadResult.LoadFail, tile)
        } catch (e: OutOfMemoryError) {
            ErrorLog.logExceptionWithTag(e)
            // Running out of memory goes through failLoad instead of a plain failure dispatch.
            fsProvider.failLoad(loadCallback, tile)
        } finally {
            // This runs after every outcome inside the try, so each task that got a file is
            // finished exactly once.
            fsProvider.onTaskFinished(tile)
        }
    }
}
