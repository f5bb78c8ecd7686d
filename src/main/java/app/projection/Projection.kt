package app.projection

/**
 * A map projection, known by the EPSG code (srid) of its coordinate system.
 */
interface Projection {

    /**
     * @return the EPSG code of the projection, e.g. 3857 for web mercator.
     */
    fun getSrid(): Int
}
