/*
 * Opens an MBTiles tile set as a map layer: applyConfig opens the configured file read-only as
 * SQLite and reads its metadata, which sets the zoom range and bounds. applyConfig must run before
 * minZoom, maxZoom and startBounds hold values from the file. Tiles themselves come from a
 * provider built on the file in createStore.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.mbtiles.TileSetMetadata
import res.CommonStrings
import geo.BoundingBox
import java.io.File

abstract class MBTilesLayer : BaseTileLayer(), StoreProvider {
    override val fileExtensions = arrayOf(".mbtiles")

    /**
     * Null until applyConfig has opened a file and read its metadata.
     */
    private var metadata: TileSetMetadata? = null

    /** The area of the tile set, shown first. */
    var startBounds: BoundingBox? = null
        private set

    /**
     * Initialize this layer.
     */
    override fun applyConfig(ctx: Context, initConfig: TiledMapLayer.LayerConfig, p: ErrorHandler?) {
        super.applyConfig(ctx, initConfig, p)

        // Only file-based configs are handled; any other config type leaves the layer with no
        // database and both zoom levels at 0.
        if (initConfig is BaseTileLayer.FileLayerConfig) {
            val filePath: String? = initConfig.assetName

            if (filePath != null) {
                val file = File(filePath)
                if (!file.exists() && p != null) {
                    val title = ctx.getString(CommonStrings.error)
                    p.addError(title, "The give file does not exist!")
                    return
                }
                // The handle is stored in database and then passed to TileSetMetadata, which reads
                // the tile set's metadata from it.
                database = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                val db = database!!
                val mbTilesMetadata = TileSetMetadata(db)
                metadata = mbTilesMetadata
                minZoom = metadata?.minZoom ?: 0
                maxZoom = metadata?.maxZoom ?: 0

                // A tile set without bounds falls back to the whole world; the same box becomes
                // both the layer bounds and startBounds.
                val b = mbTilesMetadata.bounds ?: BoundingBox.world()
                setBounds(b)
                startBounds = b
                return
            }

            // Reached only when the file config has no asset name.
            if (p != null) {
                val title = ctx.getString(CommonStrings.error)
                p.addError(title, "The file is null")
            }
        }
    }

    override val displayName = "MBTiles"

    // Filled from the tile metadata in applyConfig; later changes come through the setters
    var minZoom: Int = metadata?.minZoom ?: 0

    /**
     * Both zoom initializers run during construction, while metadata is still null, so minZoom and
     * maxZoom start at 0.
     */
    var maxZoom: Int = metadata?.maxZoom ?: 0

    /**
     * The provider gets only the file, not the database opened in applyConfig.
     */
    override fun createStore(ctx: Context, mapFile: File, projectionRegistry: ProjectionRegistry): TileProvider {
        return MBTilesTileProvider(mapFile)
    }
}
