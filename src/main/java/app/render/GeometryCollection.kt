/*
 * Groups map overlays by geometry kind, computes a cached combined bounding box, finds overlays by
 * id and exports them as a GeoJSON FeatureCollection. Every add method sets the overlay's
 * collection back-reference and marks the cached box dirty. getBoundingBox rebuilds the box only
 * while it is dirty. getAllObjects fixes one order, nodes, arcs, paths, polygons, then
 * multi-polygons, and the export uses it; findById and getSummary walk the kinds in the same
 * order.
 */
package app.render

import android.content.Context

import app.res.ids.PluralIds

import com.miberen.mapapp.TimedTrackPoint

import geo.BoundingBox

import org.json.JSONArray
import org.json.JSONObject

class GeometryCollection {

    val nodes = ArrayList<MapOverlay<*>>()
    val arcs = ArrayList<MapOverlay<*>>()
    val paths = ArrayList<MapOverlay<*>>()
    val polygons = ArrayList<MapOverlay<*>>()
    val multiPolygons = ArrayList<MapOverlay<*>>()

    var owner: TimedTrackPoint? = null

    var properties: HashMap<String, Any>? = null
        private set

    private val pending = ArrayList<MapOverlay<*>>()

    /**
     * Only the add methods and clear() set this flag. Changing the public lists directly does not,
     * so the cached box can go stale.
     */
    private var dirty = true
    private var boundingBox = BoundingBox()

    /**
     * The separator goes only between items, never before the first item or twice in a row.
     */
    private fun appendSeparator(sb: StringBuilder, str: String, sep: String) {
        if (sb.isNotEmpty() && !sb.endsWith(sep)) {
            sb.append(sep)
        }
        sb.append(str)
    }

    fun add(gdObject: MapOverlay<*>) {
        // Points and circles both go to nodes. Any other overlay type matches no branch and is
        // dropped without error, and nothing here adds to arcs.
        when (gdObject) {
            is PointObject -> addNode(gdObject)
            is CircleObject -> addNode(gdObject)
            is PathObject -> addPath(gdObject)
            is PolygonObject -> addPolygon(gdObject)
            is MultiPolygonOverlay -> addMultiPolygon(gdObject)
        }
    }

    fun addMultiPolygon(multiPolygon: MultiPolygonOverlay) {
        multiPolygon.collection = this
        multiPolygons.add(multiPolygon)
        dirty = true
    }

    fun addPath(path: PathObject) {
        path.collection = this
        paths.add(path)
        dirty = true
    }

    fun addNode(node: MapOverlay<*>) {
        node.collection = this
        nodes.add(node)
        dirty = true
    }

    fun addPolygon(polygon: PolygonObject) {
        polygon.collection = this
        polygons.add(polygon)
        dirty = true
    }

    fun findProperty(id: Long, propertyName: String) {
        for (p in pending) {

        }
    }

    fun getAllObjects(): ArrayList<MapOverlay<*>> {
        val list = ArrayList<MapOverlay<*>>()
        list.addAll(nodes)
        list.addAll(arcs)
        list.addAll(paths)
        list.addAll(polygons)
        list.addAll(multiPolygons)

        return list
    }

    fun getBoundingBox(): BoundingBox {
        if (dirty) {

            // Node extents come only from each node's bounds point. For a CircleObject that is its
            // center, so the radius does not widen the box.
            if (nodes.isNotEmpty()) {
                var minLat: Double = Double.POSITIVE_INFINITY
                var maxLat: Double = Double.NEGATIVE_INFINITY
                var minLon: Double = Double.POSITIVE_INFINITY
                var maxLon: Double = Double.NEGATIVE_INFINITY

                for (n in nodes) {
                    val p = n.bounds
                    val lon = p.longitude
                    val lat = p.latitude
                    minLon = minLon.coerceAtMost(lon)
                    maxLon = maxLon.coerceAtLeast(lon)
                    minLat = minLat.coerceAtMost(lat)
                    maxLat = maxLat.coerceAtLeast(lat)
                }

                // For example, nodes at lat/lon (10, 20) and (12, 18) give minLat 10, maxLat 12,
                // minLon 18 and maxLon 20, so the call is setBounds(12, 20, 10, 18).
                boundingBox.setBounds(maxLat, maxLon, minLat, minLon)
            }

            for (a in arcs) {

            }

            // With no nodes, the box is not reset first, so these unions extend whatever box is
            // already held; only clear() starts a fresh one. The casts rely on entries having come
            // in through the typed add methods.
            for (path in paths) {
                boundingBox.union((path as PathObject).getBbox())
            }

            for (polygon in polygons) {
                boundingBox.union((polygon as PolygonObject).getBbox())
            }

            for (mp in multiPolygons) {
                boundingBox.union((mp as MultiPolygonOverlay).getBbox())
            }

            dirty = false
        }
        return boundingBox
    }

    /**
     * A linear scan in getAllObjects order. When ids are duplicated the first match wins, and null
     * means no overlay has that id.
     */
    fun findById(overlayId: Long): MapOverlay<*>? {
        for (node in nodes) {
            if (node.overlayId == overlayId) {
                return node
            }
        }

        for (arc in arcs) {

        }

        for (path in paths) {
            if ((path as PathObject).overlayId == overlayId) {
                return path
            }
        }

        for (polygon in polygons) {
            if ((polygon as PolygonObject).overlayId == overlayId) {
                return polygon
            }
        }

        for (mp in multiPolygons) {
            if ((mp as MultiPolygonOverlay).overlayId == overlayId) {
                return mp
            }
        }

        return null
    }

    /**
     * Returns an empty string when every list is empty. Otherwise it joins the plural count
     * strings with ", " in the fixed order of kinds.
     */
    fun getSummary(ctx: Context): String {
        val sb = StringBuilder()
        if (nodes.size > 0) {
            val str = ctx.resources.getQuantityString(PluralIds.nodes, nodes.size, nodes.size)
            appendSeparator(sb, str, ", ")
        }

        if (arcs.size > 0) {
            val str = ctx.resources.getQuantityString(PluralIds.arcs, arcs.size, arcs.size)
            appendSeparator(sb, str, ", ")
        }

        if (paths.size > 0) {
            val str = ctx.resources.getQuantityString(PluralIds.paths, paths.size, paths.size)
            appendSeparator(sb, str, ", ")
        }

        if (polygons.size > 0) {
            val str = ctx.resources.getQuantityString(PluralIds.polygons, polygons.size, polygons.size)
            appendSeparator(sb, str, ", ")
        }

        if (multiPolygons.size > 0) {
            val str = ctx.resources.getQuantityString(PluralIds.multiPolygons, multiPolygons.size, multiPolygons.size)
            appendSeparator(sb, str, ", ")
        }

        return sb.toString()
    }

    /**
     * Arcs are not checked, so a collection holding only arcs reports itself as empty.
     */
    val isEmpty: Boolean
        get() = nodes.isEmpty() && polygons.isEmpty() && paths.isEmpty() && multiPolygons.isEmpty()

    @Synchronized
    fun clear() {
        nodes.clear()
        arcs.clear()
        paths.clear()
        polygons.clear()
        multiPolygons.clear()
        // A new BoundingBox replaces the old one so that the next rebuild starts from scratch.
        // pending, owner and properties are left unchanged.
        boundingBox = BoundingBox()
        dirty = true
    }

    fun toGeoJson(): JSONObject {
        val jResult = JSONObject()
        jResult.put("type", "FeatureCollection")
        val jfeatureArr = JSONArray()

        for (o in getAllObjects()) {
            val jf = JSONObject()
            jf.put("type", "Feature")
            jf.put("geometry", o.toGeoJson())
            // The properties member is added only when the overlay's toJson returns non-null.
            o.toJson()?.let { jf.put("properties", it) }
            jfeatureArr.put(jf)
        }

        jResult.put("features", jfeatureArr)
        return jResult
    }

}
