/*
 * Walks every file under the "tilecache/" folder of the app's root storage directory and adds each
 * file's count and length into a DirectoryInfo, run as a suspend function of a coroutine scope.
 * The walk reports to the nested counter, which never asks to stop early.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import app.util.FileCollector
import app.util.FileUtils
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Counts the files below the tile cache directory and sums up their sizes.
 * A failure while walking the files is handed back through [error].
 */
internal class CacheSizeScan(
    private val activity: ManageLayersListFragmentActivity,
    private val error: AtomicReference<Exception?>
) : suspend (CoroutineScope) -> ManageLayersListFragmentActivity.DirectoryInfo {

    override suspend fun invoke(scope: CoroutineScope): ManageLayersListFragmentActivity.DirectoryInfo {
        val cacheDir = File(AppUtils.getRootStorageDir(activity), "tilecache/")
        val info = ManageLayersListFragmentActivity.DirectoryInfo(cacheDir)
        try {
            FileUtils.walkFiles(cacheDir, TileSizeCounter(info))
        } catch (e: Exception) {
            error.set(e)
        }
        return info
    }

    private class TileSizeCounter(private val info: ManageLayersListFragmentActivity.DirectoryInfo) :
        FileCollector<File> {

        override fun isCancelled(): Boolean = false

        override fun visit(element: File) {
            // Called once per file found by the walk; both totals start from whatever
            // DirectoryInfo was built with.
            info.fileCount++
            info.size += element.length().toInt()
        }
    }

}
