package app.measure

import android.content.Context
import android.location.Location
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import app.bulkdownload.RouteDatabase
import app.routing.RouteProfileEntry
import app.util.ErrorLog
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteOverlay
import com.miberen.mapapp.TileMapActivity
import geo.GeoPoint
import geo.Route
import geo.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import registry.RouteProviderRegistry

/**
 * Action mode for drawing a route on the map (new, or the stored route [routeId]): taps add route
 * points to the editable route overlay (type 9), points can be dragged, selected points deleted;
 * with a route profile selected, the route along the points is calculated by the current routing
 * provider and shown. "Save" hands the route to the name dialog of the interaction controller.
 */
class RouteEditActionCallback(private val activity: TileMapActivity, private val routeId: Long = -1L) {

    val appContext: Context = activity.applicationContext

    /** The editable route overlay of the map (type 9). */
    val editRouteOverlay: RouteOverlay by lazy { activity.getOverlayManager()!!.getOverlay(9) as RouteOverlay }

    /** The route profile to calculate the route with; null draws straight lines only. */
    var selectedRouteType: RouteProfileEntry? = null

    private var calcJob: Job? = null

    /** Calculates the route through the points with [selectedRouteType] and shows it. */
    fun triggerCalcRoute() {
        val profile = selectedRouteType ?: return
        val points = ArrayList(editRouteOverlay.points)
        calcJob?.cancel()
        if (points.size < 2) {
            editRouteOverlay.clearPdg()
            mapView.redraw()
            return
        }
        calcJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val provider = RouteProviderRegistry.getCurrentProvider(appContext)?.createRouteProvider(appContext)
                    ?: return@launch
                val result = loadRouteOptions(appContext, provider, points, profile)
                val line = result.routes.firstOrNull()?.routeSettlePoints
                editRouteOverlay.setPdg(line)
                mapView.redraw()
            } catch (e: Exception) {
                ErrorLog.logException(e)
            }
        }
    }

    private var actionMode: ActionMode? = null

    val isActive: Boolean
        get() = actionMode != null

    fun getRouteId(): Long = routeId

    private val mapView
        get() = activity.getMapView()

    private fun overlay(): RouteOverlay? = editRouteOverlay

    private val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.setTitle(R.string.route)
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete)
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val o = overlay() ?: return false
            return when (item.itemId) {
                MENU_DELETE -> {
                    o.deleteSelected(mapView)
                    mapView.redraw()
                    triggerCalcRoute()
                    true
                }
                MENU_SAVE -> {
                    save(o)
                    true
                }
                else -> false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            calcJob?.cancel()
            activity.getOverlayManager()?.removeOverlay(9)
            mapView.redraw()
        }
    }

    fun startActionMode() {
        val o = overlay() ?: return
        // the overlay's edit actions (add, move, delete a point) redraw this map
        o.setCallback(object : RouteOverlay.MapViewProvider {
            override val mapView: MapView get() = activity.getMapView()
        })
        if (routeId != -1L) {
            RouteDatabase.getInstance(activity).getRoutePoints(routeId)?.let { o.setPoints(it, routeId) }
        }
        actionMode = activity.startSupportActionMode(callback)
        mapView.redraw()
    }

    fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    private fun save(o: RouteOverlay) {
        if (!o.canSave()) return
        val info = if (routeId != -1L) RouteDatabase.getInstance(activity).getRoute(routeId) else null
        val route = Route.create(ArrayList(o.points), info)
        activity.getInteractionController().showStoreRouteDialog(true, route)
    }

    /** Adds the point at the screen position [x], [y]. */
    fun handleTap(x: Float, y: Float): Boolean {
        val gp = mapView.screenToGeo(x, y, GeoPoint()) ?: return false
        addPoint(gp, false)
        return true
    }

    /** A tap on the map: selects a route point or adds one. */
    fun handleClick(e: MotionEvent): Boolean {
        val o = overlay() ?: return false
        val consumed = o.onSingleTap(e, mapView)
        if (consumed) mapView.redraw()
        return consumed
    }

    /** Drags a route point; true while the overlay takes the gesture. */
    fun handleTouchUp(e: MotionEvent): Boolean {
        val o = overlay() ?: return false
        val consumed = when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> o.onTouchDown(e.x, e.y, mapView)
            else -> o.onTouchMove(e, mapView)
        }
        if (consumed) mapView.redraw()
        return consumed
    }

    /** Adds [gp] to the route; [center] moves the map to it. */
    fun addPoint(gp: GeoPoint, center: Boolean) {
        val o = overlay() ?: return
        o.addPoint(mapView, gp)
        if (center) mapView.setMapCenterLatLon(gp.latitude, gp.longitude)
        mapView.redraw()
        triggerCalcRoute()
    }

    fun addPoint(loc: Location, center: Boolean) = addPoint(GeoPoint(loc.latitude, loc.longitude), center)

    fun addWaypoint(wp: Waypoint) = addPoint(GeoPoint(wp.point.latitude, wp.point.longitude), false)

    companion object {
        private const val MENU_DELETE = 1
        private const val MENU_SAVE = 2
    }
}
