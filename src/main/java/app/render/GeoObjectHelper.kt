package app.render

import android.content.Context
import geo.BoundingBox
import geo.GeoPoint

object GeoObjectHelper {

    private var nextId = 0L

    fun getBounds(gdObject: MapOverlay<*>): BoundingBox {
        return when (gdObject) {
            is PathObject -> gdObject.getBbox()
            is PolygonObject -> gdObject.getBbox()
            is MultiPolygonOverlay -> gdObject.getBbox()
            else -> BoundingBox.fromPoints(gdObject.bounds)
        }
    }

    /**
     * Creates the path object and adds all points.
     *
     * @param points List of [GeoPoint]s to create the path of.
     * @param tags Optional Tags for the created PathObject.
     *
     * @return A collection holding the path with the given points.
     */
    fun createPath(ctx: Context, points: List<GeoPoint>, tags: HashMap<String, String>?): GeometryCollection {
        val dataObj = GeometryCollection()
        val pathObj = PathObject(ctx, nextId++)
        if (tags != null) {
            pathObj.tags = tags
        }
        dataObj.add(pathObj)

        for (point in points) {
            pathObj.addPoint(point)
        }

        return dataObj
    }


    /**
     * Creates the polygon object and adds all points.
     *
     * @param points List of [GeoPoint]s to create the polygon of.
     * @param tags Optional Tags for the created PolygonObject.
     *
     * @return A collection holding the polygon with the given points.
     */
    fun createPolygon(ctx: Context, points: List<GeoPoint>, tags: HashMap<String, String>?): GeometryCollection {
        val dataObj = GeometryCollection()
        val polyObj = PolygonObject(ctx, nextId++)
        if (tags != null) {
            polyObj.tags = tags
        }
        dataObj.add(polyObj)

        for (point in points) {
            polyObj.addPoint(point)
        }

        return dataObj
    }

    fun getName(ctx: Context, gdObject: MapOverlay<*>): String {
        val title = gdObject.title
        return if (title.isNullOrBlank()) {
            gdObject.getLabel(ctx) ?: ""
        } else title
    }

    fun getType(gdObject: MapOverlay<*>) = when (gdObject) {
        is PathObject -> GeoObjectType.Path
        is PolygonObject -> GeoObjectType.Polygon
        is MultiPolygonOverlay -> GeoObjectType.MultiPolygon
        else -> GeoObjectType.Point
    }
}
