/*
 * Parses GeoJSON with org.json and walks it from the top. readGeometries dispatches on the
 * top-level type. Each feature hands its geometry and properties to readGeometry, which builds
 * overlays by geometry type, recurses for a GeometryCollection and adds everything to the one
 * result. Every overlay takes the next value of nextId, so ids keep counting across parse calls on
 * the same reader. Positions are read as [longitude, latitude] and passed on latitude first.
 */
package app.track

import android.content.Context
import app.render.GeometryCollection
import app.render.MapOverlay
import app.render.MultiPolygonOverlay
import app.render.PathObject
import app.render.PointObject
import app.render.PolygonObject
import geo.GeoPoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads GeoJSON (a FeatureCollection, a Feature or a bare geometry) into a [GeometryCollection]:
 * Points become [PointObject]s, LineStrings [PathObject]s, Polygons [PolygonObject]s (inner
 * rings as holes) and MultiPolygons [MultiPolygonOverlay]s. The feature properties "title" and
 * "description" are kept, all other string properties as tags.
 */
class GeoJsonReader(ctx: Context) {


    /**
     * Starts at 1 and grows by one for each overlay or polygon part, e.g. a MultiPolygon of two
     * polygons uses three ids.
     */
    private var nextId = 1L

    /** Reads the GeoJSON text [json]. */
    fun parse(ctx: Context, json: String): GeometryCollection {
        // Malformed text makes the JSONObject constructor throw JSONException.
        return readGeometries(ctx, JSONObject(json))
    }

    /** Reads the GeoJSON object [json]. */
    fun readGeometries(ctx: Context, json: JSONObject): GeometryCollection {
        val result = GeometryCollection()
        // A missing or unknown type falls to the else branch, which reads the object as a bare
        // geometry without properties.
        when (json.optString("type")) {
            "FeatureCollection" -> {
                // A missing features array yields an empty collection.
                val features = json.optJSONArray("features") ?: JSONArray()
                for (i in 0 until features.length()) {
                    readFeature(ctx, features.getJSONObject(i), result)
                }
            }
            "Feature" -> readFeature(ctx, json, result)
            else -> readGeometry(ctx, json, null, result)
        }
        return result
    }

    private fun readFeature(ctx: Context, feature: JSONObject, result: GeometryCollection) {
        // Features whose geometry is missing or null are skipped.
        val geometry = feature.optJSONObject("geometry") ?: return
        readGeometry(ctx, geometry, feature.optJSONObject("properties"), result)
    }

    private fun readGeometry(ctx: Context, geometry: JSONObject, properties: JSONObject?, result: GeometryCollection) {
        val coords = geometry.optJSONArray("coordinates")
        val overlays = ArrayList<MapOverlay<*>>()
        // Unknown types and a missing coordinates array add nothing. A GeometryCollection adds its
        // members directly through the recursive calls, which pass the same properties on.
        when (geometry.optString("type")) {
            "Point" -> if (coords != null) overlays.add(PointObject(ctx, nextId++, toPoint(coords)))
            "MultiPoint" -> coords?.let { arr ->
                for (i in 0 until arr.length()) overlays.add(PointObject(ctx, nextId++, toPoint(arr.getJSONArray(i))))
            }
            "LineString" -> if (coords != null) overlays.add(readPath(ctx, coords))
            "MultiLineString" -> coords?.let { arr ->
                for (i in 0 until arr.length()) overlays.add(readPath(ctx, arr.getJSONArray(i)))
            }
            "Polygon" -> if (coords != null) overlays.add(readPolygon(ctx, coords))
            "MultiPolygon" -> coords?.let { arr ->
                val multi = MultiPolygonOverlay(nextId++)
                // Each part polygon takes its own id, numbered after the container's.
                for (i in 0 until arr.length()) multi.addPolygon(readPolygon(ctx, arr.getJSONArray(i)))
                overlays.add(multi)
            }
            "GeometryCollection" -> geometry.optJSONArray("geometries")?.let { arr ->
                for (i in 0 until arr.length()) readGeometry(ctx, arr.getJSONObject(i), properties, result)
            }
        }
        // Properties are applied to each overlay, so all parts of a MultiPoint or MultiLineString
        // get the same title, description and tags.
        for (o in overlays) {
            applyProperties(o, properties)
            result.add(o)
        }
    }

    private fun readPath(ctx: Context, coords: JSONArray): PathObject {
        val path = PathObject(ctx, nextId++)
        for (i in 0 until coords.length()) {
            val p = coords.getJSONArray(i)
            // A GeoJSON position is [longitude, latitude, altitude?]; index 1 is the latitude, and
            // any third value is ignored.
            path.addCoordinate(p.getDouble(1), p.getDouble(0))
        }
        return path
    }

    private fun readPolygon(ctx: Context, rings: JSONArray): PolygonObject {
        val polygon = PolygonObject(ctx, nextId++)
        // The first ring is the outer boundary and is added directly; each later ring is wrapped
        // in startRing/closeRing as a hole.
        for (r in 0 until rings.length()) {
            val ring = rings.getJSONArray(r)
            if (r > 0) polygon.startRing()
            for (i in 0 until ring.length()) {
                val p = ring.getJSONArray(i)
                polygon.addCoordinate(p.getDouble(1), p.getDouble(0))
            }
            if (r > 0) polygon.closeRing()
        }
        return polygon
    }

    private fun toPoint(coords: JSONArray): GeoPoint = GeoPoint(coords.getDouble(1), coords.getDouble(0))

    private fun applyProperties(o: MapOverlay<*>, properties: JSONObject?) {
        properties ?: return
        val tags = HashMap<String, String>()
        val keys = properties.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // title and description are read through optString whatever their JSON type; other
            // keys are kept only when the value is a String, so numbers, booleans and nested
            // objects are dropped.
            when (key) {
                "title" -> o.title = properties.optString(key)
                "description" -> o.description = properties.optString(key)
                else -> {
                    val value = properties.opt(key)
                    if (value is String) tags[key] = value
                }
            }
        }
        // Tags are assigned only when at least one string property was found, so an empty map
        // never replaces the overlay's existing tags.
        if (tags.isNotEmpty()) o.tags = tags
    }
}
