/*
 * Tile provider backed by metadata read from an MBTiles file. The file is opened once in the
 * constructor. If that fails, the getters return fallback values and the status carries the error
 * message.
 */
package com.miberen.mapapp

import geo.BoundingBox
import app.mbtiles.TileSetMetadata
import java.io.File

/**
 * Implementation to support tiles from an MBTiles database stored in the given file.
 */
class MBTilesTileProvider(mbTilesFile: File) : TileProvider() {
    private var mbTiles: TileSetMetadata? = null
    private var dbStatus: StoreProvider.StoreProviderConfig? = null

    init {

        try {
            mbTiles = TileSetMetadata(mbTilesFile)
            dbStatus = StoreProvider.StoreProviderConfig() // OK
        } catch (e: Exception) {
            dbStatus = StoreProvider.StoreProviderConfig(false, e.message) // not OK
        }
    }

    override fun getMaxZoom(): Int {
        // The zoom getters return -1 when the metadata could not be read.
        return mbTiles?.maxZoom ?: -1
    }

    override fun getBounds(): BoundingBox {
        // Falls back to the world bounds when no metadata was loaded.
        return mbTiles?.bounds ?: BoundingBox.world()
    }

    override fun getFormat(): String? {
        return mbTiles?.format
    }

    override fun getMinZoom(): Int {
        return mbTiles?.minZoom ?: -1
    }

    override fun getMaxNativeZoom(): Int {
        // Reports the same value as getMaxZoom.
        return mbTiles?.maxZoom ?: -1
    }

    override fun getStatus(): StoreProvider.StoreProviderConfig? {
        return dbStatus
    }
}
