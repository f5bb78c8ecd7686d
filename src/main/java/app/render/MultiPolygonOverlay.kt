/*
 * Groups polygon objects into one overlay that keeps a running bounding box and its center, draws
 * and hit-tests through its members, and culls itself against the map box. addPolygon either
 * appends each polygon or, when combineOverlapping is on, folds a polygon contained in an existing
 * member into that member as an extra ring. combineOverlapping affects only polygons added after
 * it is set.
 */
package app.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import app.res.ids.ResourceIdSetH
import com.miberen.mapapp.MapView
import geo.BoundingBox
import geo.GeoPoint
import org.json.JSONObject

/**
 * A container for Polygons.
 */

class MultiPolygonOverlay(
    overlayId: Long,
    paintStyle: PaintStyle? = null
) : MapOverlay<Path>(overlayId) {

    var combineOverlapping = false

    private val polygons = ArrayList<PolygonObject>()
    private val bbox = BoundingBox()

    override val bounds = GeoPoint(0.0, 0.0)

    fun addPolygon(gdPolygon: PolygonObject) {
        // The first polygon's bbox is copied, so the empty starting box never takes part in a
        // union; each later polygon widens it.
        if (polygons.isEmpty()) {
            bbox.setFrom(gdPolygon.getBbox())
        } else {
            bbox.union(gdPolygon.getBbox())
        }
        // The center is refreshed after every add, whether or not the polygon ends up merged.
        bbox.getCenter(bounds)

        if (!combineOverlapping) {
            polygons.add(gdPolygon)
            return
        }

        // The first member in insertion order that contains the new polygon takes it.
        val other = findOverlappingPolygon(gdPolygon)

        if (other != null) {
            // The new polygon's points become a separate ring of the containing polygon instead of
            // a new list entry.
            other.startRing()
            gdPolygon.getPoints().forEach { other.addPoint(it) }
            other.closeRing()
        } else {
            polygons.add(gdPolygon)
        }
    }

    private fun findOverlappingPolygon(gdPolygon: PolygonObject): PolygonObject? {
        return polygons.find {
            it.containsPolygon(gdPolygon)
        }
    }

    override fun draw(
        c: Canvas,
        mapView: MapView,
        mapBbox: BoundingBox,
        reuse: Path,
        interactive: Boolean,
        style: PaintStyle?
    ) {
        // Culling uses the combined bbox; when that misses the map box nothing is drawn and
        // isDrawn drops to false.
        if (!this.isVisible || !bbox.intersects(mapBbox)) {
            isDrawn = false
            return
        }

        polygons.forEach {
            // Every member draws with the same scratch path and style.
            it.draw(c, mapView, mapBbox, reuse, interactive, style)
        }

        isDrawn = true
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        return polygons.any { it.hitTest(x, y) }
    }

    override fun toGeoJson(): JSONObject {
        val json = JSONObject()
        json.put("type", "MultiPolygon")
        return json
    }

    override fun getLabel(ctx: Context): String {
        return ctx.getString(ResourceIdSetH.multipolygon)
    }

    fun getBbox(): BoundingBox{
        // Returns the live box that addPolygon keeps updating.
        return bbox
    }

    override fun drawOverlay(
        canvas: Canvas,
        mapView: MapView,
        mapBbox: BoundingBox,
        o: Any,
        interactive: Boolean,
        style: PaintStyle?
    ) {
        // Path is a concrete class, so a wrong scratch object throws ClassCastException here
        // rather than inside a member's draw.
        draw(canvas, mapView, mapBbox, o as Path, interactive, style)
    }
}
