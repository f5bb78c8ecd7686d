package app.render

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import com.miberen.mapapp.MapView
import geo.BoundingBox

class OverlayRenderer {

    var overlayCollection: MapAppContext? = null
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
        if (overlayCollection.isEmpty) return

        mapView.getViewBbox(viewBbox)
        viewBbox.normalize()

        if (showPolygons) {
            for (o in overlayCollection.getPolygons()) {
                o.drawOverlay(c, mapView, viewBbox, path, drawInteractive, null)
            }
        }

        if (showMultiPolygons) {
            for (o in overlayCollection.getMultiPolygons()) {
                o.drawOverlay(c, mapView, viewBbox, path, drawInteractive, null)
            }
        }

        if (showLines) {
            for (o in overlayCollection.getPaths()) {
                o.drawOverlay(c, mapView, viewBbox, path, drawInteractive, null)
            }
        }

        if (showMarkers) {
            for (o in overlayCollection.getArcs()) {
                o.drawOverlay(c, mapView, viewBbox, Unit, drawInteractive, null)
            }
        }

        if (showOverlays) {
            for (o in overlayCollection.getNodes()) {
                o.drawOverlay(c, mapView, viewBbox, Unit, drawInteractive, null)
            }
        }
    }

    fun setDrawInteractive(interactive: Boolean){
        drawInteractive = interactive
    }

    fun setOverlayCollection(collection: MapAppContext?) {
        overlayCollection = collection
    }

}
