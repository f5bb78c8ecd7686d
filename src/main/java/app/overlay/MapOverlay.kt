package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.view.MotionEvent
import com.miberen.mapapp.MapView
import geo.GeoPoint
import geo.PointF2

/**
 * Base class for map overlays.
 */
abstract class MapOverlay {

    /** The z-index of the overlay. */
    var zIndex = -1

    private var visible = true

    open var isVisible: Boolean
        get() = visible
        set(value) { visible = value }

    var filter: ItemFilter? = null

    var drawState: DrawState = DrawState.Drawn
        private set

    private fun visibilityKey(key: String) = joinKey(key, "visible")

    protected fun joinKey(bKey: String, vKey: String): String = "${bKey}_${vKey}"

    open fun onReset() {}

    private val scratchPoint = FloatArray(2)

    // Maps the point through the matrix in place, if a matrix is given
    private fun transformPoint(point: PointF2, matrix: Matrix?): PointF2 {
        if (matrix != null) {
            scratchPoint[0] = point.x
            scratchPoint[1] = point.y
            matrix.mapPoints(scratchPoint)
            point.x = scratchPoint[0]
            point.y = scratchPoint[1]
        }
        return point
    }

    fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (isVisible && filter?.matches(mapView) != false) {
            drawContent(c, mapView, drawTarget, matrix)
        }
    }

    abstract fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?)

    /**
     * Returns the label of the overlay, or null.
     */
    open fun getLabel(ctx: Context): String? = null

    open fun onDrawExtras(c: Canvas) {}

    /** Touch events on the map; true if this overlay consumed the event. */
    open fun onTouchEvent(e: android.view.MotionEvent): Boolean = false

    /** Lets the overlay consume a touch on the map; true when it did. */
    open fun handleTouch(event: MotionEvent): Boolean = false

    /**
     * Restore a previously saved state.
     *
     * @param ctx the context.
     * @param savedInstanceState the state
     * @param key the key for the state.
     */
    open fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        isVisible = savedInstanceState.getBoolean(visibilityKey(key))
    }

    /**
     * Save the current state.
     *
     * @param outState the state to be written to.
     * @param key the key used to store the state.
     */
    open fun saveState(outState: Bundle, key: String) {
        outState.putBoolean(visibilityKey(key), isVisible)
    }

    enum class DrawTarget {
        MapView,
        Spot
    }

    enum class DrawState {
        Drawn,
        Rendered,
        RenderedAndDrawn
    }

    protected fun toScreen(mapView: MapView, gp: GeoPoint, matrix: Matrix?, reuse: PointF2) {
        mapView.latLonToPixel(gp.latitude, gp.longitude, reuse, false)
        transformPoint(reuse, matrix)
    }
}
