/*
 * Shows one saved route in a bottom sheet. onCreateView wires the buttons and starts loadRoute,
 * which reads the route from RouteDatabase off the main thread and then fills the text views and
 * legend before expanding the sheet. The buttons open route details, a rename dialog or an item
 * picker, take the route off the map overlay, start tracking it, or open a popup menu for tile
 * caching or route style. onCreate registers the fragment as a route-change and shared-preference
 * listener, and onDestroy removes both. Updates to the shown route trigger a reload, and style
 * preference changes restyle the legend line.
 */
package app.bottomsheet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.bulkdownload.RouteDatabase
import com.miberen.mapapp.TrackType
import app.ui.EnterNameDialog
import app.ui.ItemPickerFragment
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.DistanceFormatter
import app.util.UnitFormatter
import app.util.setStringOrHide
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.MapController
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.StyleDefaults
import com.miberen.mapapp.TrackingLauncher
import com.miberen.mapapp.prefs.V11RouteStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouteDetailsFragment : BottomSheetFragment<Long>(), RouteChangeListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var containerPeek: View

    private lateinit var mapLegendView: MapLegendView

    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvExtra: TextView
    private lateinit var btStartRoute: Button

    /**
     * Stays at -1 until loadRoute finds the route. While it is -1, openRouteDetails and
     * confirmRouteStart do nothing, but the editor, item picker, remove and menu actions pass it
     * on unchanged.
     */
    private var routeId: Long = -1L
    /**
     * Holds the load in flight. Each loadRoute replaces it, and onDestroyView cancels it so a
     * query that finishes late cannot write to views that are gone.
     */
    private var loadJob: Job? = null
    private val distanceFormatter = DistanceFormatter()
    private lateinit var dateUtils: DateFormatter
    private lateinit var routeMan: RouteDatabase

    /**
     * Once the peek container has been laid out, this is its measured height plus an extra
     * dimension. Before layout, the height reads as zero, so a fixed default dimension is used
     * instead.
     */
    override fun getPeekHeightPx(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.height + resources.getDimensionPixelSize(DimenRes.peekHeightExtra)
        } else {
            resources.getDimensionPixelSize(DimenRes.peekHeightDefault) // not laid out yet
        }
    }

    /**
     * This runs through containerPeek.post so the measured height can be picked up. It returns
     * quietly if the fragment is no longer attached, and does nothing if there is no behavior.
     */
    private fun applyPeekHeight() {
        val ctx = context ?: return
        getBehavior()?.peekHeight = getPeekHeightPx(ctx)
    }

    companion object {
        /**
         * Item ids added in showPopupMenu and matched in onPopupMenuItemClick.
         */
        private const val MENU_ITEM_ROUTE_STYLE = 8
        private const val MENU_ITEM_CACHE_MAP = 9
    }

    private fun showPopupMenu(context: Context, button: Button) {
        val popup = PopupMenu(context, button)
        popup.menu.apply {
            add(0, MENU_ITEM_CACHE_MAP, 0, ResourceIdBlockE.cacheMap)
            add(0, MENU_ITEM_ROUTE_STYLE, 0, ResourceIdBlockE.routeStyle)
        }
        popup.setOnMenuItemClickListener { item ->
            onPopupMenuItemClick(item)
        }
        popup.show()
    }

    /**
     * Both known items return true even when nothing is launched, so the click always counts as
     * handled. Any other id returns false.
     */
    private fun onPopupMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ITEM_CACHE_MAP -> {
                // This needs the host to be a TileMapActivity, and the caching screen opens only
                // if checkRequirements passes.
                val mapActivity = activity as TileMapActivity
                if (mapActivity.checkRequirements()) {
                    val mapActivity = requireActivity() as TileMapActivity
                    val intent = Intent(requireActivity(), CacheMapSpecifyZoomActivity::class.java)
                    val mapView = mapActivity.mapView
                    val tiledMapLayer = mapView.getTiledMapLayer()
                    // Without a tiled map layer there is no tile source to cache, so no activity
                    // starts.
                    if (tiledMapLayer != null) {
                        // The route is passed as the Route track type by ordinal, along with its
                        // id. Values from the tiled layer and the view's base scale are copied
                        // into extras.
                        intent.putExtra("cacheMapType", TrackType.Route.ordinal)
                        intent.putExtra("trackOrRouteId", routeId)
                        intent.putExtra("tcId", tiledMapLayer.lastModified)
                        val baseLayerUuid = tiledMapLayer.fallbackUrl
                        // baseLayerUUID is added only when the layer has a non-null fallbackUrl.
                        if (baseLayerUuid != null) intent.putExtra("baseLayerUUID", baseLayerUuid)


                        intent.putExtra("zoomStart", tiledMapLayer.tileSize)
                        intent.putExtra("baseScale", mapView.baseScale)
                        mapActivity.startActivity(intent)
                    }
                }
                true
            }

            MENU_ITEM_ROUTE_STYLE -> {
                val intent = Intent(activity, V11RouteStylePreferenceActivity::class.java)
                intent.putExtra("routeId", routeId)
                startActivity(intent)
                true
            }

            else -> false
        }
    }

    private fun onStartRouteClick(view: View) {
        confirmRouteStart()
    }

    private fun openRouteDetails(view: View) {
        // The details screen takes an array of ids, so the single route goes in as a one-element
        // array.
        if (routeId != -1L) {
            val loadIntent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
            loadIntent.putExtra("routeIds", longArrayOf(routeId))
            startActivity(loadIntent)
        }
    }

    private fun showRouteEditor(view: View) {
        val fragment = EnterNameDialog()
        val extras = Bundle()
        extras.putLong("_id", routeId)
        fragment.arguments = extras
        DialogHelper.showDialog(activity, fragment)
    }

    private fun showItemEditor(view: View) {
        val fragment = ItemPickerFragment()
        val extras = Bundle()
        extras.putInt("dbItemType", 3)
        // The picker receives a fixed type code and the route id as a one-element array.
        extras.putLongArray("dbItemIDs", longArrayOf(routeId))
        fragment.arguments = extras

        DialogHelper.showDialog(activity, fragment)
    }

    /**
     * If there is no overlay manager or route overlay, the removal is skipped, but the redraw and
     * the sheet close still happen.
     */
    private fun removeRouteFromMap(view: View) {
        val activity = activity as TileMapActivity
        val mom = MapController.getOverlayManager(activity)
        val routeOverlay = mom?.getRouteOverlay()
        routeOverlay?.removeRoutes(listOf(routeId))
        activity.mapView.postRedraw()

        closeSheet()
    }

    private fun confirmRouteStart() {
        // With no loaded route this returns early and the sheet stays open. Past this point the
        // sheet is always removed, whether or not tracking started.
        if (routeId == -1L) return

        val activity = requireActivity()
        // Tracking starts only when the host is a TileMapActivity with a tracking service
        // available. The activity is captured here so the callback can use it after the sheet has
        // been removed.
        if (activity is TileMapActivity) {
            val binder = activity.getTrackingService()
            if (binder != null) {
                TrackingLauncher.startRouteById(activity, binder, false, routeId) {
                    handleStartResult(activity, it)
                }
            }
        }

        removeSheetFragment()
    }

    private fun handleStartResult(parent: FragmentActivity, result: TrackingLauncher.StartRouteResult) {
        // Results that did not start are ignored. A null routeId becomes an empty id array, which
        // is still passed on with navRoute.
        if (!result.started) return
        val ids = (result.routeId?.let { longArrayOf(it) } ?: longArrayOf())
        val activity = parent as TileMapActivity
        activity.showRoutesOnMap(ids, result.navRoute)
    }

    /**
     * Only onItemsUpdated reacts to route changes here.
     */
    override fun onItemsChanged(type: RouteChangeListener.ItemType, ids: LongArray) {}

    override fun onItemsUpdated(type: RouteChangeListener.ItemType, ids: LongArray) {
        // A reload happens only for route updates, while the fragment is added, and when the
        // changed ids include the shown route. Before the first successful load, that means only
        // when -1 is among the ids.
        if (type == RouteChangeListener.ItemType.ROUTE && isAdded) {
            val ctx = context
            if (ctx != null && ids.contains(routeId)) {
                loadRoute(ctx, routeId)
            }
        }
    }

    /**
     * This cancels any earlier load, runs getRoute on the Default dispatcher, and updates views on
     * Main. If no route is returned, no view changes, routeId keeps its old value and the sheet
     * does not expand. The scope is created fresh each call, so loadJob is the only handle for
     * stopping it.
     */
    fun loadRoute(ctx: Context, id: Long) {
        loadJob?.cancel()
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val routeInfo = withContext(Dispatchers.Default) { routeMan.getRoute(id) }
            if (routeInfo != null) {
                val activity = activity as TileMapActivity
                val mom = MapController.getOverlayManager(activity)
                val routeOverlay = mom?.getRouteOverlay()
                // The legend line color changes only when the overlay has a color for this id.
                // Otherwise it keeps its current color.
                routeOverlay?.getRouteColor(id)?.let { color ->
                    mapLegendView.lineColor = color
                    mapLegendView.invalidate()
                }
                tvName.text = routeInfo.getName()
                tvDesc.setStringOrHide(routeInfo.description)
                tvActivity.setStringOrHide(routeInfo.profile)

                // startTime is formatted by DateFormatter, and the distance goes through the
                // shared DistanceFormatter using this context.
                tvDate.text = dateUtils.formatDate(routeInfo.startTime)
                tvDistance.text = UnitFormatter.formatDistanceDefault(routeInfo.distance, distanceFormatter).format(ctx)
                // if we are tracking -> get rid of the start button
                getTrackingService()?.let { service ->
                    if (service.state == 32 || service.state == 1024) {
                        btStartRoute.visibility = View.GONE
                    }
                }
                // The id is stored only after the views are filled, so a failed load leaves the
                // earlier route as the current one.
                routeId = id
                expandWhenReady()
            }
        }
    }

    /**
     * routeMan and dateUtils must be set here, because loadRoute, first called from onCreateView,
     * uses both. The listeners registered here are removed in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()
        routeMan = RouteDatabase.getDatabase(ctx)
        routeMan.addListener(this)
        dateUtils = DateFormatter(ctx)

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(ResourceIdBlockA.bottomsheetRouteDetails, container, false)

        containerPeek = view.findViewById(ResourceIds.containerPeek)
        // This is posted so applyPeekHeight runs after the view is attached, giving
        // getPeekHeightPx a chance to use the real height.
        containerPeek.post { applyPeekHeight() }

        mapLegendView = view.findViewById(ResourceIds.mapLegendView)
        mapLegendView.type = MapLegendView.LegendType.LINE

        tvName = view.findViewById(ResourceIds.tvName)
        tvDesc = view.findViewById(ResourceIds.tvDesc)
        tvActivity = view.findViewById(ResourceIds.tvActivity)
        tvDate = view.findViewById(ResourceIds.tvDate)
        tvDistance = view.findViewById(ResourceIds.tvDistance)
        tvExtra = view.findViewById(ResourceIds.tvExtra)


        btStartRoute = view.findViewById(ResourceIds.btStartRoute)
        btStartRoute.setOnClickListener { onStartRouteClick(it) }
        installInsetsListener(btStartRoute)

        view.findViewById<Button>(ResourceIds.btDetails).setOnClickListener { openRouteDetails(it) }
        view.findViewById<Button>(ResourceIds.btEdit).setOnClickListener { showRouteEditor(it) }
        view.findViewById<Button>(ResourceIds.btItemPicker).setOnClickListener { showItemEditor(it) }
        view.findViewById<Button>(ResourceIds.btRemoveFromMap).setOnClickListener {
            removeRouteFromMap(
                it
            )
        }
        view.findViewById<Button>(ResourceIds.btMore).also { button ->
            val ctx = requireContext()
            button.setOnClickListener { showPopupMenu(ctx, button) }
        }

        // -1 is used only when there are no arguments at all. Bundle.getLong returns 0 for a
        // missing key, so a bundle without routeId loads id 0.
        val routeId = arguments?.getLong("routeId") ?: -1L
        loadRoute(requireContext(), routeId)

        return view
    }

    /**
     * The load is cancelled here and not in onDestroy, because it writes to views that are
     * released with the view hierarchy.
     */
    override fun onDestroyView() {
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // This balances the registration in onCreate. The preference listener can be removed only
        // while a context is still available.
        routeMan.removeListener(this)
        val ctx = context
        if (ctx != null) {
            PreferenceManager.getDefaultSharedPreferences(ctx).unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    /**
     * Both keys are global preferences, not settings of this route. The color falls back to the
     * legend's current color when no value is stored, and the width comes from StyleDefaults using
     * the same preferences.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null || key == null) return
        if (key == "pref_route_style_color") {
            mapLegendView.lineColor = sharedPreferences.getInt(key, mapLegendView.lineColor)
            mapLegendView.postInvalidate()
        } else if (key == "pref_track_style_line_width_int") {
            val width = StyleDefaults.getRouteLineWidth(requireContext(), sharedPreferences)
            mapLegendView.lineWidth = width
            mapLegendView.postInvalidate()
        }
    }
}
