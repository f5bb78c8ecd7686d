package measure

import android.content.Intent
import android.location.Location
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import app.bulkdownload.MeasurementStore
import app.bulkdownload.TrackRepository
import app.bulkdownload.WaypointStore
import app.util.DistanceFormatter
import app.util.UnitFormatter
import com.miberen.mapapp.MapView
import com.miberen.mapapp.PathEditListener
import com.miberen.mapapp.PathEditOverlay
import com.miberen.mapapp.R
import com.miberen.mapapp.StoredMeasurementsActivity
import com.miberen.mapapp.TileMapActivity
import geo.GeoPoint
import geo.Overlay
import ui.SelectionDialog

/**
 * Action mode for measuring on the map ([PathEditOverlay]): a tap adds a point (or selects one, which
 * can then be dragged), the action mode shows the length of the path or the area and perimeter of
 * the polygon through the points. Its menu switches between path and area, undoes the last step,
 * saves the measurement ([MeasurementStore]) and opens the stored measurements. It can start from
 * the points of a stored track ([initialTrackId]) or of waypoints ([wpIds]).
 */
class WaypointEditor(
    private val activity: TileMapActivity,
    private val initialTrackId: Long = -1L,
    private val wpIds: LongArray? = null
) : PathEditListener {

    /** A distance or height unit offered for the measurement display. */
    class UnitSelection(label: String, val unit: DistanceFormatter.ShareOption) : SelectionDialog.SelectionState(label)

    private val overlay = PathEditOverlay(activity, null).also { it.callback = this }
    private val result = PathEditOverlay.Measurement()
    private var actionMode: ActionMode? = null
    private var distanceFormat: UnitFormatter.FormatOptions? = null
    private var heightFormat: UnitFormatter.FormatOptions? = null

    val isActive: Boolean
        get() = actionMode != null

    override fun getMapView(): MapView = activity.getMapView()

    override fun setOverlayKind(kind: Overlay.OverlayKind) {
        actionMode?.invalidate()
        updateDisplay()
    }

    private val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, MENU_TYPE, Menu.NONE, R.string.area)
            menu.add(Menu.NONE, MENU_UNDO, Menu.NONE, R.string.undo)
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save)
            menu.add(Menu.NONE, MENU_STORED, Menu.NONE, R.string.measurements)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.findItem(MENU_TYPE)?.setTitle(if (overlay.type == Overlay.OverlayKind.AREA) R.string.path else R.string.area)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val mapView = getMapView()
            when (item.itemId) {
                MENU_TYPE -> overlay.changeType(mapView,
                    if (overlay.type == Overlay.OverlayKind.AREA) Overlay.OverlayKind.PATH else Overlay.OverlayKind.AREA)
                MENU_UNDO -> overlay.undoManager.undo()
                MENU_SAVE -> save()
                MENU_STORED -> activity.startActivity(Intent(activity, StoredMeasurementsActivity::class.java))
                else -> return false
            }
            updateDisplay()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            getMapView().removeOverlay(overlay)
            getMapView().redraw()
        }
    }

    fun startActionMode() {
        val ctx = activity.applicationContext
        if (initialTrackId != -1L) {
            TrackRepository.getInstance(ctx)
                .queryTrackPoints("track_id=?", arrayOf(initialTrackId.toString()), "_id")
                ?.let { overlay.points.addAll(it) }
        }
        wpIds?.let { ids ->
            WaypointStore.getInstance(ctx).loadWaypoints(ids)?.forEach {
                overlay.points.add(GeoPoint(it.point.latitude, it.point.longitude))
            }
        }
        getMapView().addOverlay(overlay)
        actionMode = activity.startSupportActionMode(callback)
        updateDisplay()
    }

    /** Shows the stored measurement [measurementId] for further measuring, centred where it was saved. */
    fun showMeasurement(measurementId: Long) {
        val m = MeasurementStore.getInstance(activity).getMeasurement(measurementId) ?: return
        overlay.points.clear()
        overlay.points.addAll(m.polygon)
        overlay.type = if (m.count == Overlay.OverlayKind.AREA.code) Overlay.OverlayKind.AREA else Overlay.OverlayKind.PATH
        getMapView().setMapCenterLatLon(m.value, m.weight)
        if (m.style > 0) getMapView().setZoomLevel(m.style)
        actionMode?.invalidate()
        updateDisplay()
    }

    /** Stores the measurement: its points, kind, the map centre and zoom. */
    private fun save() {
        val points = overlay.points
        val enough = if (overlay.type == Overlay.OverlayKind.AREA) 3 else 2
        if (points.size < enough) {
            Toast.makeText(activity, R.string.generic_error, Toast.LENGTH_SHORT).show()
            return
        }
        val center = getMapView().getMapCenter()
        val name = "${overlay.getTypeName(activity)} ${actionMode?.title ?: ""}".trim()
        val m = Overlay(-1L, name, null, System.currentTimeMillis(), overlay.type.code,
            center.latitude, center.longitude, getMapView().getZoomLevel(), ArrayList(points))
        MeasurementStore.getInstance(activity).insertMeasurement(m)
        Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
    }

    /** Ends the measurement and removes its line from the map. */
    fun closeStoredMeasurements() {
        actionMode?.finish()
        actionMode = null
    }

    fun setDistanceFormat(format: UnitFormatter.FormatOptions?) {
        distanceFormat = format
    }

    fun setHeightFormat(format: UnitFormatter.FormatOptions?) {
        heightFormat = format
    }

    /** Adds the point at the screen position [x], [y] (a long press). */
    fun onMapTap(x: Float, y: Float): Boolean {
        val gp = getMapView().toGeoPoint(x, y, null) ?: return false
        onTouchStart(gp, false)
        return true
    }

    /** A tap selects the point there or adds a new one. */
    fun handleClick(e: MotionEvent): Boolean {
        overlay.onTap(e, getMapView())
        updateDisplay()
        return true
    }

    /** A press on a point starts dragging it; the rest of the gesture moves it. */
    fun onTouchUp(e: MotionEvent): Boolean {
        val consumed = if (e.actionMasked == MotionEvent.ACTION_DOWN) overlay.onPress(e.x, e.y, getMapView())
        else overlay.onTouch(e, getMapView())
        if (e.actionMasked == MotionEvent.ACTION_UP && consumed) updateDisplay()
        return consumed
    }

    fun onTouchStart(gp: GeoPoint, center: Boolean) {
        overlay.addPoint(getMapView(), gp)
        if (center) getMapView().setMapCenterLatLon(gp.latitude, gp.longitude)
        updateDisplay()
    }

    fun onTouchStart(loc: Location, center: Boolean = false) =
        onTouchStart(GeoPoint(loc.latitude, loc.longitude), center)

    /** Shows the length (path) or area and perimeter (area) in the action mode. */
    fun updateDisplay() {
        val ctx = activity.applicationContext
        overlay.measure(result)
        val length = UnitFormatter.formatDistance(result.length, distanceFormat, DistanceFormatter()).format(ctx)
        if (result.type == Overlay.OverlayKind.AREA) {
            actionMode?.title = UnitFormatter.formatArea(result.area, null, DistanceFormatter()).format(ctx)
            actionMode?.subtitle = length
        } else {
            actionMode?.title = length
            actionMode?.subtitle = null
        }
        getMapView().redraw()
    }

    companion object {
        private const val MENU_TYPE = 1
        private const val MENU_UNDO = 2
        private const val MENU_SAVE = 3
        private const val MENU_STORED = 4
    }
}
