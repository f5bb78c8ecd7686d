package com.miberen.mapapp

import android.content.Context
import android.content.res.AssetManager
import android.graphics.BitmapFactory
import app.util.ErrorLog
import geo.BoundingBox
import java.io.IOException

abstract class OobTiledMapLayer : TiledMapLayer {

    private var appContext: Context? = null

    /**
     * Specify the out-of-bounds tile asset.
     *
     * @param oobTileAssetName The name of the asset with the out of bounds image.
     */
    protected constructor(oobTileAssetName: String = "tile_oob_256.png") {
        outOfBoundsTile = oobTileAssetName
    }

    protected constructor(label: String?, iconId: Int, localCacheName: String, imgFileExt: String, defaultTilesResId: Int) : super(
        label,
        iconId,
        localCacheName,
        imgFileExt,
        defaultTilesResId
    )

    protected fun getAppContext(): Context? {
        return appContext
    }

    override fun applyConfig(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorHandler: ErrorHandler?) {
        super.applyConfig(ctx, initConfig, errorHandler)
        this.appContext = ctx.applicationContext
    }

    /**
     * If the tile to be loaded is out of the bounds for the specific [OobTiledMapLayer]
     * return a [OobTileLoadTask] instead of the default implementation.
     */
    override fun createTileRequest(tile: TileRequest): TileOperation? {
        if (isInitialized() && !isTileInBounds(tile.tileX, tile.tileY, tile.zoom)) {
            appContext?.let { ctx ->
                return OobTileLoadTask(ctx, tile, outOfBoundsTile)
            }
        }
        return super.createTileRequest(tile)
    }

    /**
     * Delivers the out-of-bounds asset image for a tile instead of loading it.
     */
    class OobTileLoadTask(ctx: Context, tile: TileRequest, private val assetName: String) : TileFileLoader(tile) {

        private val assets: AssetManager = ctx.assets

        override fun run() {
            ErrorLog.logWithTag("OOB Runnable run() ...")
            try {
                try {
                    assets.open(assetName).use { istream ->
                        BitmapFactory.decodeStream(istream)?.let { bm ->
                            fsProvider.cacheBitmap(tile, TileResult(bm))
                            fsProvider.dispatch(loadCallback, TileLoadCallback.LoadResult.LoadSuccess, tile)
                        }
                    }
                } catch (ioe: IOException) {
                    ErrorLog.logExceptionWithTag(ioe)
                    fsProvider.dispatch(loadCallback, TileLoadCallback.LoadResult.LoadFail, tile)
                } catch (oome: OutOfMemoryError) {
                    ErrorLog.logExceptionWithTag(oome)
                    fsProvider.failLoad(loadCallback, tile)
                }
            } finally {
                fsProvider.onTaskFinished(tile)
            }
        }
    }

    private val tileMath = TileMath()

    /**
     * Tiles outside the bounds share one path ending in "oob".
     */
    override fun buildTilePath(tileX: Long, tileY: Long, zoom: Int): String? {
        if (!isTileInBounds(tileX, tileY, zoom)) {
            return StringBuilder().apply {
                cachePath?.let { append(it) }
                append("oob")
            }.toString()
        }
        return super.buildTilePath(tileX, tileY, zoom)
    }

    /**
     * Returns no url for tiles outside the bounds.
     *
     * @param tileX The tile's x-value.
     * @param tileY The tile's y-value.
     * @param zoom  The tile's zoom-level.
     */
    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        return if (!isTileInBounds(tileX, tileY, zoom)) {
            null
        } else super.getTileUrl(tileX, tileY, zoom)
    }

    /**
     * Tiles outside the bounds use the cache name.
     */
    override fun getTileCacheFile(tileX: Long, tileY: Long, zoom: Int): String? {
        if (!isTileInBounds(tileX, tileY, zoom)) {
            return cacheName
        }
        return super.getTileCacheFile(tileX, tileY, zoom)
    }

    abstract fun computeBounds(): BoundingBox

    open fun getBounds(): BoundingBox {
        return computeBounds()
    }

    protected abstract fun setBounds(bounds: BoundingBox)

    private val latLonBuffer = DoubleArray(2)

    private val scratchBounds = BoundingBox()

    /**
     * Get latitude/longitude for the northwest corner for the specified tile.
     */
    protected fun toLatLon(tileX: Long, tileY: Long, zoom: Int, latLonReuse: DoubleArray) {
        latLonReuse[0] = tileMath.tileYToLat(tileY, zoom, tileSizePx)
        latLonReuse[1] = tileMath.tileXToLon(tileX, zoom, tileSizePx)
    }

    /**
     * Keeps the application context of [ctx].
     *
     * @param ctx The context.
     */
    fun attachContext(ctx: Context) {
        appContext = ctx.applicationContext
    }

    /**
     * Whether the given tile touches the layer's bounds.
     */
    open fun isTileInBounds(tileX: Long, tileY: Long, zoom: Int): Boolean {
        return tileIntersects(computeBounds(), tileX, tileY, zoom)
    }

    protected fun tileIntersects(bbox: BoundingBox, tileX: Long, tileY: Long, zoom: Int): Boolean {
        toLatLon(tileX, tileY, zoom, latLonBuffer)
        val nwLat = latLonBuffer[0]
        val nwLon = latLonBuffer[1]

        if (bbox.contains(nwLat, nwLon)) {
            return true
        }

        toLatLon(tileX + 1, tileY + 1, zoom, latLonBuffer)
        val seLat = latLonBuffer[0]
        val seLon = latLonBuffer[1]

        if (bbox.contains(seLat, seLon)) {
            return true
        }

        if (bbox.contains(seLat, nwLon)) {
            return true
        }

        if (bbox.contains(nwLat, seLon)) {
            return true
        }

        scratchBounds.setBounds(nwLat, seLon, seLat, nwLon)
        return bbox.intersects(scratchBounds)
    }

    /**
     * Whether the tile containing the given position touches the layer's bounds.
     */
    open fun isLatLonInBounds(lat: Double, lon: Double, zoom: Int): Boolean {
        val tileX = tileMath.lonToTileX(lon, zoom, tileSizePx)
        val tileY = tileMath.latToTileY(lat, zoom, tileSizePx)
        return isTileInBounds(tileX, tileY, zoom)
    }
}
