/*
 * Holds the paint, radius and colors for drawing nodes on a map, along with reusable coordinate
 * holders. Drawing reads the map's visible box into bounds, the layer reports itself as inactive,
 * and it offers no touch target.
 */
package app.waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.MapView
import geo.BoundingBox
import geo.CoordPair
import geo.GeoPoint
import geo.PointF2
import res.Colors
import res.Dimens
import touch.TouchTarget

/**
 * A layer to draw nodes.
 */
class NodeLayer(
    ctx: Context,
    private val index: Int,
    private val level: Int,
    private val singleNodeDrawCallback: DrawCallback
) {
    private val context: Context = ctx
    private val center = GeoPoint()
    private val bounds = BoundingBox()
    private val startPoint = CoordPair()
    private val endPoint = CoordPair()
    private val tempPoint = CoordPair()
    private val lastPoint = CoordPair()
    private val anchor = PointF2()
    private val hitPoint = CoordPair()
    private val paint = Paint()
    /**
     * Radius and both colors are resolved once from resources at construction, so a change of
     * theme or density needs a new layer.
     */
    private val radius: Float = context.resources.getDimension(Dimens.nodeRadius)
    private val colorNormal: Int = ContextCompat.getColor(context, Colors.nodeNormal)
    private val colorSelected: Int = ContextCompat.getColor(context, Colors.nodeSelected)
    private val visible: Boolean = true

    /**
     * Paint is configured once for antialiased filled shapes, with its stroke width taken from
     * resources.
     */
    init {
        paint.isAntiAlias = true
        paint.strokeWidth = context.resources.getDimension(Dimens.nodeStrokeWidth)
        paint.color = Color.RED
        paint.style = Paint.Style.FILL
    }

    /**
     * Callback for drawing single nodes.
     */
    interface DrawCallback

    fun draw(canvas: Canvas, mapView: MapView) {
        // Fills bounds in place with the current visible area, so the same holder is reused each
        // frame instead of allocating.
        mapView.getVisibleBox(bounds)


    }

    fun drawHighlights(canvas: Canvas, mapView: MapView) {
    }

    fun isActive(): Boolean {
        return false
    }

    fun getTouchTarget(): TouchTarget? {
        return null
    }
}
