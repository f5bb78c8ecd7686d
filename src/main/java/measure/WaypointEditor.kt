package measure

import android.location.Location
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import app.bulkdownload.TrackRepository
import app.bulkdownload.WaypointStore
import app.overlay.RouteOverlay as MeasureOverlay
import app.util.DistanceFormatter
import app.util.UnitFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import geo.GeoPoint
import geo.GeoPoint2
import ui.SelectionDialog

/**
 * Action mode for measuring on the map: every tap adds a point, the action mode shows the total
 * length of the line through the points and the elevation difference between first and last point.
 * It can start from the points of a stored track ([initialTrackId]) or of waypoints ([wpIds]).
 */
class WaypointEditor(
    private val activity: TileMapActivity,
    private val initialTrackId: Long = -1L,
    private val wpIds: LongArray? = null
) {

    /** A distance or height unit offered for the measurement display. */
    class UnitSelection(label: String, val unit: DistanceFormatter.ShareOption) : SelectionDialog.SelectionState(label)

    private val points = ArrayList<GeoPoint>()
    private val overlay = MeasureOverlay(activity)
    private var actionMode: ActionMode? = null
    private var distanceFormat: UnitFormatter.FormatOptions? = null
    private var heightFormat: UnitFormatter.FormatOptions? = null
    private val unitValue = DistanceFormatter()

    val isActive: Boolean
        get() = actionMode != null

    private val mapView
        get() = activity.getMapView()

    private val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId != MENU_DELETE) return false
            if (points.isNotEmpty()) points.removeAt(points.size - 1)
            updateDisplay()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            mapView.removeOverlay(overlay)
            mapView.redraw()
        }
    }

    fun startActionMode() {
        val ctx = activity.applicationContext
        if (initialTrackId != -1L) {
            TrackRepository.getInstance(ctx)
                .queryTrackPoints("track_id=?", arrayOf(initialTrackId.toString()), "_id")
                ?.let { points.addAll(it) }
        }
        wpIds?.let { ids ->
            WaypointStore.getInstance(ctx).loadWaypoints(ids)?.forEach {
                points.add(GeoPoint(it.point.latitude, it.point.longitude))
            }
        }
        mapView.addOverlay(overlay)
        actionMode = activity.startSupportActionMode(callback)
        updateDisplay()
    }

    /** Ends the measurement and removes its line from the map. */
    fun closeStoredMeasurements() {
        actionMode?.finish()
        actionMode = null
        points.clear()
    }

    fun setDistanceFormat(format: UnitFormatter.FormatOptions?) {
        distanceFormat = format
    }

    fun setHeightFormat(format: UnitFormatter.FormatOptions?) {
        heightFormat = format
    }

    /** Adds the point at the screen position [x], [y]. */
    fun onMapTap(x: Float, y: Float): Boolean {
        val gp = mapView.screenToGeo(x, y, GeoPoint()) ?: return false
        onTouchStart(gp, false)
        return true
    }

    fun handleClick(e: MotionEvent): Boolean = onMapTap(e.x, e.y)

    /** Taps are taken on touch down; the rest of the gesture is left to the map. */
    fun onTouchUp(e: MotionEvent): Boolean = false

    fun onTouchStart(gp: GeoPoint, center: Boolean) {
        points.add(gp)
        if (center) mapView.setMapCenterLatLon(gp.latitude, gp.longitude)
        updateDisplay()
    }

    fun onTouchStart(loc: Location, center: Boolean = false) =
        onTouchStart(GeoPoint(loc.latitude, loc.longitude).also { if (loc.hasAltitude()) it.setAltitude(loc.altitude.toFloat()) }, center)

    /** Shows the line and its length and elevation difference. */
    fun updateDisplay() {
        overlay.setPoints(ArrayList<GeoPoint2>(points))
        var length = 0.0
        val res = FloatArray(1)
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, res)
            length += res[0]
        }
        val ctx = activity.applicationContext
        actionMode?.title = UnitFormatter.formatDistance(length, distanceFormat, unitValue).format(ctx)
        val first = points.firstOrNull()
        val last = points.lastOrNull()
        actionMode?.subtitle = if (first != null && last != null && first !== last && first.hasAltitude && last.hasAltitude) {
            val dh = (last.altitude - first.altitude).toDouble()
            val h = heightFormat
            if (h != null) UnitFormatter.formatDistance(dh, h, DistanceFormatter()).format(ctx)
            else UnitFormatter.formatPlusMinus(dh, DistanceFormatter()).format(ctx)
        } else null
        mapView.redraw()
    }

    companion object {
        private const val MENU_DELETE = 1
    }
}
