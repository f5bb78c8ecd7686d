package app.projection

import geo.CoordPair
import geo.PointL

/**
 * A map projection, known by the EPSG code (srid) of its coordinate system, with the tile grid
 * of a tiled layer on top of it (tile 0/0 in the north-west corner).
 */
interface Projection {

    /**
     * @return the EPSG code of the projection, e.g. 3857 for web mercator.
     */
    fun getSrid(): Int

    /**
     * Projects a WGS84 position into the projection's coordinates (meters).
     *
     * @return [reuse] holding x (easting) and y (northing).
     */
    fun project(lon: Double, lat: Double, reuse: CoordPair): CoordPair

    /**
     * The tile holding the projected position [x]/[y] at [zoom].
     *
     * @return [reuse] holding the tile's x and y.
     */
    fun metersToTile(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: PointL): PointL

    /**
     * The tile holding the WGS84 position at [zoom].
     *
     * @return [reuse] holding the tile's x and y.
     */
    fun lonLatToTile(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: PointL): PointL
}
