/*
 * Draws the overlays of a geometry collection onto a live map canvas, culling them against the box
 * the map view reports as visible. draw fetches and normalizes that box, then paints polygons,
 * multipolygons, paths, arcs and nodes in that order. Each list is gated by its own flag, shares
 * one scratch path and gets no style override. setDrawInteractive changes the highlighted flag
 * passed to every overlay.
 */
package app.render

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import com.miberen.mapapp.MapView
import geo.BoundingBox

class OverlayRenderer {

    var overlayCollection: GeometryCollection? = null
        private set
    private var drawInteractive: Boolean = false
    private var showOverlays: Boolean = true
    private var showMarkers: Boolean = true
    private var showLines: Boolean = true
    private var showPolygons: Boolean = true
    private var showMultiPolygons: Boolean = true
    private val viewBbox = BoundingBox()

    private val path = Path()

    fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        val overlayCollection = overlayCollection ?: return
        // Nothing is painted, and no visible box is queried, when no collection is set or the
        // collection is empty.
        if (overlayCollection.isEmpty) return

        mapView.getVisibleBox(viewBbox)
        // Normalized once per draw, before any overlay compares its bounds against it.
        viewBbox.normalize()

        if (showPolygons) {
            for (o in overlayCollection.polygons) {
                o.drawOverlay(c, mapView, viewBbox, path, drawInteractive, null)
            }
        }

        if (showMultiPolygons) {
            for (o in overlayCollection.multiPolygons) {
                o.drawOverlay(c, mapView, viewBbox, path, drawInteractive, null)
            }
        }

        if (showLines) {
            for (o in overlayCollection.paths) {
                o.drawOverlay(c, mapView, viewBbox, path, drawInteractive, null)
            }
        }

        if (showMarkers) {
            // Arcs are gated by showMarkers and nodes by showOverlays; both get Unit instead of
            // the path.
            for (o in overlayCollection.arcs) {
                o.drawOverlay(c, mapView, viewBbox, Unit, drawInteractive, null)
            }
        }

        if (showOverlays) {
            for (o in overlayCollection.nodes) {
                o.drawOverlay(c, mapView, viewBbox, Unit, drawInteractive, null)
            }
        }
    }

    fun setDrawInteractive(interactive: Boolean){
        drawInteractive = interactive
    }

    fun setOverlayCollection(collection: GeometryCollection?) {
        // Null turns draw into a no-op until a collection is set again.
        overlayCollection = collection
    }

}
