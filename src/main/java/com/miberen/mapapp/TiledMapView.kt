package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Rect
import android.location.Location
import app.overlay.MapOverlay
import geo.BoundingBox
import geo.GeoPoint
import geo.PointF2

/**
 * A view showing tiled map layers: the screen/geo conversions, tile loading ([TileLoader] reports
 * through [onTileMessage]) and snapshots.
 */
interface TiledMapView {

    /**
     * A message of the tile loader: 1 = the bitmap of the tile is available, 3 = the tile should
     * be requested again.
     */
    fun onTileMessage(i: Int, tile: MapTile)

    fun isInZoom(): Boolean

    fun zoomTo(level: Int): Boolean

    fun zoomLevelForBoundingBox(bbox: BoundingBox): Int

    fun addViewOverlay(overlay: MapOverlay)

    fun moveCenterTo(lat: Double, lon: Double)

    fun setMapCenter(aCenter: GeoPoint)

    fun getMapBounds(reuse: BoundingBox): BoundingBox

    fun getViewBounds(reuse: Rect)

    fun screenToGeo(screenX: Float, screenY: Float, reuse: GeoPoint?): GeoPoint?

    fun geoPointToScreen(gPoint: GeoPoint, reuse: PointF2): PointF2?

    fun geoToScreen(lat: Double, lon: Double, reuse: PointF2, doMapMatrX: Boolean): PointF2?

    fun locationToScreen(loc: Location, reuse: PointF2): PointF2?

    fun clipLineToView(lat0: Double, lon0: Double, lat1: Double, lon1: Double, reuse0: PointF2,
                       reuse1: PointF2, keepOrder: Boolean): Boolean

    fun cancelTileRequests()

    fun clearTileCache()

    fun refresh()

    fun isOffline(): Boolean

    fun drawSnapshot(bmp: Bitmap, xOfs: Int, yOfs: Int, scale: Float, overlayClasses: List<Class<out MapOverlay>>?)

    fun takeSnapshot(bmp: Bitmap)

    fun releaseSnapshotResources()
}
