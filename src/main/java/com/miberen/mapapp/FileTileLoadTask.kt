/*
 * Runs on the cache's executor and decodes one tile file into a bitmap. process must be called
 * first, because run reads the lateinit fields that process sets. Each handled outcome sends one
 * result through the cache. The finally block then calls onTaskFinished so the tile's URL leaves
 * the pending set.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.util.ErrorLog
import com.miberen.mapapp.TileLoadCallback.LoadResult.LoadFail
import com.miberen.mapapp.TileLoadCallback.LoadResult.LoadSuccess
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

class FileTileLoadTask(tile: TileRequest, private val file: File?) : TileOperation(tile) {
    private lateinit var loadCallback: TileLoadCallback
    private lateinit var fsProvider: FileTileCache

    override fun process(fsProvider: FileTileCache, cb: TileLoadCallback) {
        this.fsProvider = fsProvider
        this.loadCallback = cb
    }

    override fun run() {

        // With no file, the task reports failure and frees the URL at once. The return skips the
        // try block, so onTaskFinished is not called twice.
        val f = file ?: return run { fsProvider.dispatch(loadCallback, LoadFail, tile); fsProvider.onTaskFinished(tile) }

        try {
            FileInputStream(f).use { fI ->
                val res = BitmapFactory.decodeStream(fI)
                // decodeStream returns null for data it cannot decode. That case is reported as
                // LoadFail and nothing is cached.
                if (res != null) {
                    val wrappedBitmap = TileResult(res)
                    fsProvider.cacheBitmap(tile, wrappedBitmap)
                    fsProvider.dispatch(loadCallback, LoadSuccess, tile)
                } else {
                    fsProvider.dispatch(loadCallback, LoadFail, tile)
                }
            }
        } catch (e: FileNotFoundException) {
            ErrorLog.logExceptionWithTag(e)
            fsProvider.dispatch(loadCallback, LoadFail, tile)
        } catch (e: OutOfMemoryError) {
            ErrorLog.logExceptionWithTag(e)
            // failLoad also clears the memory cache, unlike the FileNotFoundException path.
            fsProvider.failLoad(loadCallback, tile)
        } finally {
            fsProvider.onTaskFinished(tile)
        }
    }
}
