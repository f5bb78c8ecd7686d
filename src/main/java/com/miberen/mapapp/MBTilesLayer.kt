package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.mbtiles.TileSetMetadata as MBTilesMetadata
import res.CommonStrings
import java.io.File

abstract class MBTilesLayer : BaseTileLayer(), StoreProvider {
    override val fileExtensions = arrayOf(".mbtiles")

    private var metadata: MBTilesMetadata? = null
    protected var database: SQLiteDatabase? = null
        private set

    /**
     * Initialize this layer.
     */
    override fun init(ctx: Context, initConfig: TiledMapLayer.LayerConfig, p: ErrorListener?) {
        super.init(ctx, initConfig, p)

        if (initConfig is BaseTileLayer.FileLayerConfig) {
            val filePath: String? = initConfig.filePath

            if (filePath != null) {
                val file = File(filePath)
                if (!file.exists() && p != null) {
                    val title = ctx.getString(CommonStrings.error)
                    p.onError(title, "The give file does not exist!")
                }
                database = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                val db = database!!
                val mbTilesMetadata = MBTilesMetadata(db)
                metadata = mbTilesMetadata

                val b = mbTilesMetadata.bounds ?: mbTilesMetadata.world
                setBounds(b)
                setStartBounds(b)
                return
            }

            if (p != null) {
                val title = ctx.getString(CommonStrings.error)
                p.onError(title, "The file is null")
            }
        }
    }

    private val typeName = "MBTiles"

    // Taken once at construction time; later changes come through the setters
    override var minZoom: Int = metadata?.minZoom ?: 0

    override var maxZoom: Int = metadata?.maxZoom ?: 0

    override fun createStore(ctx: Context, mapFile: File, projectionRegistry: ProjectionRegistry): TileProvider {
        return MBTilesTileProvider(mapFile)
    }
}
