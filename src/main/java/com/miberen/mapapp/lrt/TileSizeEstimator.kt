/*
 * Helpers for bulk downloads: rounding sizes up to a block, deciding which tiles a layer accepts,
 * and, in the companion, loading the points of a route or track and naming the kind of a stored
 * download.
 */
package com.miberen.mapapp.lrt

import android.content.Context
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackRepository
import com.miberen.mapapp.OobTiledMapLayer
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.TiledMapLayer
import geo.WGS84Point
import com.miberen.mapapp.TrackType
import res.CommonStrings

class TileSizeEstimator {

    /**
     * For example, with a block of 4096, a size of 5000 gives (9095 / 4096) * 4096 = 8192; a size
     * of 0 stays 0, and exact multiples are unchanged. blockSize must be greater than zero.
     */
    fun roundUpToBlock(blockSize: Long, size: Long): Long = ((size + blockSize - 1) / blockSize) * blockSize

    /**
     * Layers with restricted bounds decide per tile, all other layers accept every tile.
     */
    fun shouldDownload(tiledMapLayer: TiledMapLayer, tileX: Long, tileY: Long, zoom: Int): Boolean {
        return if (tiledMapLayer is OobTiledMapLayer) tiledMapLayer.isTileInBounds(tileX, tileY, zoom) else true
    }

    companion object {

        private fun loadRoutePoints(ctx: Context, id: Long): List<WGS84Point>? {
            val rs = RouteDatabase.getInstance(ctx)
            // Contour points are preferred, and route points are used when no contour exists.
            return rs.getContourPoints(id) ?: rs.getRoutePoints(id)
        }

        fun getItemPoints(ctx: Context, type: TrackType, id: Long): List<WGS84Point>? {
            return when (type) {
                TrackType.Route -> loadRoutePoints(ctx, id)
                // A track gives the points of its first segment; a track with no data or no
                // segments gives null.
                TrackType.Track -> TrackRepository.getInstance(ctx).getTrackData(id)?.let { td ->
                    if (td.segments.size > 0) {
                        val seg = td.segments[0]
                        seg.points
                    } else {
                        null
                    }
                }
                else -> return null
            }
        }

        /**
         * Only the exact type strings "track" and "route" get their own labels; any other type is
         * labelled as an area.
         */
        fun describeBlkDl(ctx: Context, blkDlInfo: BulkDownloadStore.BulkDownloadInfo): String = when (blkDlInfo.type) {
            "track" -> ctx.getString(CommonStrings.track)
            "route" -> ctx.getString(CommonStrings.route)
            else -> ctx.getString(ResourceIdBlockE.area)
        }

    }
}
