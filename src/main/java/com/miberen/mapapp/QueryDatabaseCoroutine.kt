package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Reads the layer info from the open database of the tiled layer, or from the given file if there is none.
 */
internal class QueryDatabaseCoroutine(
    private val controller: TileLayerController,
    private val file: File
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val database = controller.tiledLayer?.getDatabase()
        if (database != null) {
            return controller.readMbtilesInfo(database)
        }
        return controller.readFileInfo(file)
    }
}
