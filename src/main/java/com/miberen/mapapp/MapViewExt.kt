/*
 * Extensions that pass geo point objects to MapView by unpacking their latitude and longitude into
 * the plain-number overloads.
 */
package com.miberen.mapapp

import android.content.Context
import geo.CoordPair
import geo.GeoPoint2
import geo.PointF2
import java.io.File

internal fun MapView.startTileLoad(ctx: Context, cacheRoot: File, layer: TiledMapLayer?, callback: TileMapViewCallback, startPoint: GeoPoint2, zoom: Int) {
    init(ctx, cacheRoot, layer, callback, startPoint.latitude, startPoint.longitude, zoom)
}

internal fun MapView.geoToScreen(pd: CoordPair, reuse: PointF2, clip: Boolean): PointF2? {
    return geoToScreen(pd.latitude, pd.longitude, reuse, clip)
}
