/*
 * Copies the city database from assets, exports it as GPX into the shared directory, and returns
 * the pair that exportGpx yields, or null.
 */
package com.miberen.mapapp

import java.io.File
import kotlinx.coroutines.CoroutineScope
import app.util.SharedFiles

internal class ExportDatabaseCoroutine(
    private val activity: TileMapActivity
) : suspend (CoroutineScope) -> Pair<Int, File?>? {

    override suspend fun invoke(scope: CoroutineScope): Pair<Int, File?>? {
        val destDir: File = SharedFiles.getSharedDir(activity)
        val cdb: CityDatabase = CityDatabase.copyDatabaseFromAssets(activity)
        val result = cdb.exportGpx(activity, destDir)
        return result
    }
}
