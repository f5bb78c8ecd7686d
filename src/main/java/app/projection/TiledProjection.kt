/*
 * Converts between WGS84 latitude/longitude, a target projection built through proj4j from
 * zoomLevel, and a tile grid laid over targetProjBounds. The constructor builds both proj4j
 * transforms and the axis ranges. Conversions first scale projection coordinates linearly into
 * fractional tile coordinates, then the base class turns those into whole tile indices.
 * Latitude/longitude paths add one proj4j transform before or after that step. Every call writes
 * into the reuse argument and returns it, and several calls also overwrite tmpPoint and the base's
 * srcPoint()/dstPoint().
 */
package app.projection

import com.miberen.mapapp.Proj4Transformer
import geo.BoundingBox
import geo.CoordPair
import geo.PointL
import geo.SridBoundingBox
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import kotlin.math.max
import kotlin.math.min

/**
 * Tiled projection based on proj4j [CoordinateTransform]s.
 *
 * @property zoomLevel EPSG code of the target projection
 * @property targetProjBounds Bounds in the target projection
 */
class TiledProjection(
    override val zoomLevel: Int,
    override val targetProjBounds: SridBoundingBox,
) : TileProjectionBase() {

    /**
     * Scratch pair shared by projToTileXY, tileIndexToProj, tileIndexToTileXY and
     * tileIndexToProjPoint for intermediate tile coordinates; its contents only last until the
     * next such call.
     */
    private val tmpPoint = CoordPair(0.0, 0.0)

    private val targetCrs: CoordinateReferenceSystem
    protected val wgsToProj: CoordinateTransform

    override val projToWgs: CoordinateTransform

    override val minX: Double
    override val maxX: Double
    override val width: Double

    override val minY: Double
    override val maxY: Double
    override val resolution: Double

    private val centerX: Double
    private val centerY: Double

    init {
        // The zoomLevel value goes to Proj4Transformer as the key for the proj4 parameter string
        // and, through codeToString, as the CRS name.
        val proj4Transformer = Proj4Transformer.instance
        val crsFactory = CRSFactory()
        val crs_wgs84 = crsFactory.createFromParameters("4326", proj4Transformer.getProj4String(4326))

        val crsParams = proj4Transformer.getProj4String(zoomLevel)
        targetCrs = crsFactory.createFromParameters(proj4Transformer.codeToString(zoomLevel), crsParams)

        val transformationFactory = CoordinateTransformFactory()
        wgsToProj = transformationFactory.createTransform(crs_wgs84, targetCrs)
        projToWgs = transformationFactory.createTransform(targetCrs, crs_wgs84)

        // minX and maxX come from west and north, and minY and maxY come from east and south,
        // taking the smaller and larger of each pair, so either order gives the same range.
        minX = min(targetProjBounds.west, targetProjBounds.north)
        maxX = max(targetProjBounds.west, targetProjBounds.north)
        // width and resolution are taken from the bounds; all tile scaling below divides them by
        // the grid size in pixels.
        width = targetProjBounds.width

        minY = min(targetProjBounds.east, targetProjBounds.south)
        maxY = max(targetProjBounds.east, targetProjBounds.south)
        resolution = targetProjBounds.height

        centerX = minX + width / 2
        centerY = minY + resolution / 2

        // Lat/lon bounds are computed once and cached on the bounds object itself, so later
        // instances built on the same targetProjBounds skip this step.
        if (targetProjBounds.boundingBox == null) {
            srcPoint().x = targetProjBounds.west
            srcPoint().y = targetProjBounds.east
            projToWgs.transform(srcPoint(), dstPoint())
            val lon1 = dstPoint().x.toDouble()
            val lat1 = dstPoint().y.toDouble()

            srcPoint().x = targetProjBounds.north
            srcPoint().y = targetProjBounds.south
            projToWgs.transform(srcPoint(), dstPoint())
            val lon2 = dstPoint().x.toDouble()
            val lat2 = dstPoint().y.toDouble()
            @Suppress("UnnecessaryVariable")
            val bb = BoundingBox(lat1, lon2, lat2, lon1)
            targetProjBounds.boundingBox = bb
        }
    }

    /**
     * Gives 2^zoom for zoom 0..62. Kotlin masks the shift count to six bits, so 63 yields a
     * negative value and 64 wraps back to 1.
     */
    private fun powerOfTwo(zoom: Int): Long = 1L shl zoom

    /**
     * Get tile x,y for a point in Projection coordinates.
     */
    override fun projToTileXY(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: PointL, inverseY: Boolean): PointL {
        // Fractional tile coordinates pass through tmpPoint before the base class turns them into
        // whole tile indices in reuse.
        projToTileCoords(x, y, zoom, tileSize, tmpPoint, inverseY)
        tileCoordsToTileXY(tmpPoint.x, tmpPoint.y, zoom, tileSize, reuse, inverseY)
        return reuse
    }

    /**
     * Convert projection coordinates to tile coordinates.
     */
    fun projToTileCoords(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: CoordPair, inverseY: Boolean): CoordPair {
        // Example: zoom 2 and tileSize 256 give a grid 1024 pixels wide. With width 1,024,000 the
        // scale is 1000, so x = minX + 5000 gives 5.0. Y counts downward from maxY, so y = maxY -
        // 3000 gives 3.0 when resolution is also 1,024,000.
        val nbrTiles = powerOfTwo(zoom) * tileSize
        val scale = width / nbrTiles
        val yScale = resolution / nbrTiles

        reuse.x = (x - minX) / scale
        reuse.y = -((y - maxY) / yScale)
        return reuse
    }

    /**
     * Convert tile coordinates to projection coordinates.
     */
    override fun tileToProj(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: CoordPair): CoordPair {
        val nbrTiles = powerOfTwo(zoom) * tileSize
        val scale = width / nbrTiles

        // Inverse of projToTileCoords: y / nbrTiles * resolution equals y times the y scale used
        // there, so tile y 3.0 from that example maps back to maxY - 3000.
        reuse.x = x * scale + minX
        reuse.y = maxY - y / nbrTiles * resolution

        return reuse
    }

    /**
     * Convert a tile index to latitude, longitude coordinates.
     */
    override fun tileIndexToProj(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: CoordPair): CoordPair {
        // The index becomes tile pixel coordinates in tmpPoint. tileToLatLon then scales these to
        // projection units and transforms them to WGS84.
        tileIndexToTileCoords(tileX, tileY, tileSize, tmpPoint)
        tileToLatLon(tmpPoint.x, tmpPoint.y, zoom, tileSize, reuse)
        return reuse
    }

    /**
     * Get the scale for the current zoom level.
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @param zoom Zoom level
     * @param rotationAngle Rotation angle
     * @param tileSizeI tile size in pixels
     * @return The scale
     */
    override fun scaleFor(x: Double, y: Double, zoom: Int, rotationAngle: Float, tileSizeI: Int): Double {
        // Depends only on zoom and tile size; x, y and rotationAngle do not change the result.
        val nbrTiles = powerOfTwo(zoom) * tileSizeI
        return resolution / nbrTiles
    }

    /**
     * Get tile coordinates for a point in latitude, longitude coordinates.
     */
    override fun latLonToTile(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: CoordPair, inverseY: Boolean): CoordPair {
        // x and y enter the source point unchanged, so their axis order must match what wgsToProj
        // expects.
        srcPoint().x = x
        srcPoint().y = y
        wgsToProj.transform(srcPoint(), dstPoint())

        projToTileCoords(dstPoint().x, dstPoint().y, zoom, tileSize, reuse, inverseY)
        return reuse
    }


    override fun tileIndexToTileXY(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: PointL, inverseY: Boolean): PointL {
        latLonToTile(x, y, zoom, tileSize, tmpPoint)
        return tileCoordsToTileXY(tmpPoint.x, tmpPoint.y, zoom, tileSize, reuse, inverseY)
    }

    /**
     * Convert from tile index to projection point.
     */
    override fun tileIndexToProjPoint(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: CoordPair): CoordPair {
        tileIndexToTileCoords(tileX, tileY, tileSize, tmpPoint)
        tileToProj(tmpPoint.x, tmpPoint.y, zoom, tileSize, reuse)
        return reuse
    }

    /**
     * Convert tile coordinates to latitude, longitude coordinates.
     */
    override fun tileToLatLon(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: CoordPair): CoordPair {
        // reuse holds projection coordinates after tileToProj and is then overwritten with the
        // WGS84 result.
        tileToProj(x, y, zoom, tileSize, reuse)
        srcPoint().x = reuse.x
        srcPoint().y = reuse.y
        projToWgs.transform(srcPoint(), dstPoint())
        reuse.x = dstPoint().x
        reuse.y = dstPoint().y
        return reuse
    }

    override fun latLonToProj(x: Double, y: Double, reuse: CoordPair): CoordPair {
        srcPoint().x = x
        srcPoint().y = y
        wgsToProj.transform(srcPoint(), dstPoint())
        reuse.x = dstPoint().x
        reuse.y = dstPoint().y
        return reuse
    }

    override fun toString(): String {
        return "$zoomLevel"
    }

    /**
     * Passes the same targetProjBounds instance, including any cached boundingBox.
     */
    override fun copy(): TiledProjection {
        return TiledProjection(zoomLevel, targetProjBounds)
    }

    /**
     * Equality uses only zoomLevel and the bounds' own equals.
     */
    override fun equals(other: Any?): Boolean {
        if(other != null && other is TiledProjection) {
            return this.zoomLevel == other.zoomLevel && this.targetProjBounds == other.targetProjBounds
        }
        return false
    }
}
