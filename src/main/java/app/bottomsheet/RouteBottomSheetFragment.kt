/*
 * Shows a bottom sheet with the details of one route and actions on it, backed by a NavRoute
 * service held in the companion. That service must be attached before loadRoute or startNavigation
 * do anything. onCreate registers with the route database and shared preferences, and onDestroy
 * unregisters both. onCreateView binds the views, wires the buttons and loads the route named by
 * the routeId argument. loadRoute fills the views on the main dispatcher, then stores the id and
 * expands the sheet. Route additions reported by the database reload the shown route, and route
 * colour or line width preference changes redraw the legend.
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
import androidx.preference.PreferenceManager
import app.bulkdownload.RouteDatabase
import com.miberen.mapapp.TrackType
import app.navigation.NavRoute
import app.ui.EnterNameDialog
import app.ui.ItemPickerFragment
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.DistanceFormatter
import app.util.UnitFormatter
import app.util.setStringOrHide
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.StyleDefaults
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.prefs.V11RouteNavigationStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RouteBottomSheetFragment : BottomSheetFragment<Long>(), RouteChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate, where the fragment registers as its change listener so onItemsAdded can
     * react; onDestroy removes the listener.
     */
    private lateinit var routeMan: RouteDatabase

    private lateinit var containerPeek: View
    private lateinit var mapLegendView: MapLegendView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvSpeed: TextView
    /**
     * Id of the route being shown; it stays -1 until loadRoute's coroutine stores it, and the
     * details button does nothing while it is -1.
     */
    private var routeId: Long = -1

    private lateinit var dateUtils: DateFormatter

    private val distanceFormatter = DistanceFormatter()

    private lateinit var btStartRoute: Button

    companion object {
        /**
         * Kept in the companion, so every instance shares it; while it is null, loadRoute and
         * startNavigation return without effect.
         */
        private var navRouteService: NavRoute? = null

        /**
         * Attach the NavRoute tracking service.
         *
         * @param service The NavRoute service to attach.
         */
        fun attachTrackingService(service: NavRoute) {
            navRouteService = service
        }
    }

    /**
     * Before layout the peek container's height is unknown, so a fixed default dimension is used;
     * afterwards the peek is the measured height plus an extra margin.
     */
    override fun getPeekHeightPx(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.height + resources.getDimensionPixelSize(R.dimen.peekExtra)
        } else {
            resources.getDimensionPixelSize(R.dimen.peekDefault)
        }
    }

    /**
     * Called from a post on the peek container, so layout has normally happened; returns early
     * when the fragment has no context.
     */
    private fun updatePeekHeight() {
        val ctx = context ?: return
        getBehavior()?.peekHeight = getPeekHeightPx(ctx)
    }

    /**
     * Item ids 9 and 8 added here are the ones matched in onRouteMenuItemSelected.
     */
    private fun showRouteMenu(context: Context, anchor: Button, v: View) {
        PopupMenu(context, anchor).apply {
            with(menu) {
                add(0, 9, 0, R.string.cacheMap)
                add(0, 8, 0, R.string.routeStyle)
            }
            setOnMenuItemClickListener { menuItem -> onRouteMenuItemSelected(menuItem) }
        }.show()
    }

    /**
     * Returns true for the two ids added in showRouteMenu, marking the click as handled, and false
     * for any other id.
     */
    private fun onRouteMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            9 -> { // cache map
                // The cast throws unless the host is a TileMapActivity; the cache screen opens
                // only when its requirement check passes and the map view has a tiled layer.
                val mapActivity = activity as TileMapActivity
                if (mapActivity.checkRequirements()) {

                    with(requireActivity() as TileMapActivity) {
                        val intent = Intent(this, CacheMapSpecifyZoomActivity::class.java)
                        // The intent carries the route type ordinal, this route's id, and the
                        // tiled layer's modified time, tile size and base scale under the keys
                        // shown.
                        mapView.also { mapView ->
                            mapView.tiledMapLayer?.also { tl ->
                                intent.putExtra("cacheMapType", TrackType.Route.ordinal)
                                intent.putExtra("trackOrRouteId", routeId)
                                intent.putExtra("tcId", tl.lastModified)
                                // The base-layer extra is left out when the layer has no fallback
                                // URL.
                                tl.fallbackUrl?.also {
                                    intent.putExtra("baseLayerUUID", it)
                                }
                                intent.putExtra("zoomStart", tl.tileSize)
                                intent.putExtra("baseScale", mapView.baseScale)
                                startActivity(intent)
                            }
                        }
                    }
                }
                // Reports the item as handled even when the requirement check fails and nothing
                // opens.
                true
            }
            8 -> {
                val intent = Intent(activity, V11RouteNavigationStylePreferenceActivity::class.java).apply {
                    putExtra("routeId", routeId)
                }
                startActivity(intent)
                true
            }
            else -> false
        }
    }

    private fun onStartRouteClicked(view: View) {
        startNavigation()
    }

    private fun onRouteDetailsClicked(view: View) {
        // Prevents opening details before loadRoute has stored a route id.
        if (routeId != -1L) {
            val intent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
            // The details screen receives the id wrapped in a one-element array.
            intent.putExtra("routeIds", longArrayOf(routeId))
            startActivity(intent)
        }
    }

    private fun onEditRouteClicked(view: View) {
        val dlg = EnterNameDialog()
        dlg.arguments = Bundle().apply {
            putLong("_id", routeId)
        }
        DialogHelper.show(activity, dlg)
    }

    private fun onAddItemClicked(view: View) {
        val dlg = ItemPickerFragment()
        dlg.arguments = Bundle().apply {
            // The picker gets a fixed item type code and a one-element id array holding this
            // route.
            putInt("dbItemType", 3)
            putLongArray("dbItemIDs", longArrayOf(routeId))
        }
        DialogHelper.show(activity, dlg)
    }

    private fun onShowOnMapClicked(view: View) {
        with(activity as TileMapActivity) {
            // When there is no overlay manager the removal is skipped, but the redraw and closing
            // still happen.
            getOverlayManager()?.removeOverlay(29)
            mapView.postRedraw()
        }
        closeSheet()
    }

    private fun startNavigation() {
        // Without an attached service nothing happens, and the sheet stays open.
        val navRoute = navRouteService ?: return
        val activity = requireActivity()
        // Navigation starts only when the host is a TileMapActivity with a tracking service;
        // otherwise the sheet is still removed.
        if (activity is TileMapActivity) {
            activity.getTrackingService()?.also { binder ->
                binder.startNavigation(navRoute)
            }
        }
        removeSheetFragment()
    }

    /**
     * Deletions are ignored, so the sheet keeps showing what it last loaded.
     */
    override fun onItemsDeleted(type: RouteChangeListener.ItemType, ids: LongArray) {}

    override fun onItemsAdded(type: RouteChangeListener.ItemType, ids: LongArray) {
        // Reloads only for route changes while the fragment is added, and only when the added ids
        // include the route currently shown.
        if (type == RouteChangeListener.ItemType.ROUTE && isAdded) {
            context?.also { ctx ->
                if (ids.contains(this.routeId)) {
                    loadRoute(ctx, this.routeId)
                }
            }
        }
    }

    /**
     * Text fields come from the attached service's routeInfo, not the database; routeId only
     * selects the legend colour and is stored at the end. Without a service or route info, nothing
     * changes.
     */
    fun loadRoute(ctx: Context, routeId: Long) {
        navRouteService?.also { service ->
            service.routeInfo?.also { route ->
                CoroutineScope(Dispatchers.Main).launch {
                    // The legend colour comes from the route overlay for this id and stays
                    // unchanged when the overlay manager or overlay is missing.
                    with(activity as TileMapActivity) {
                        getOverlayManager()?.getRouteOverlay()?.also { ro ->
                            mapLegendView.lineColor = ro.getRouteColor(routeId)
                            mapLegendView.invalidate()
                        }
                    }

                    tvName.text = route.name
                    tvDesc.setStringOrHide(route.description)
                    tvActivity.setStringOrHide(route.profile)
                    tvDate.text = dateUtils.formatDate(route.startTime)
                    // The distance is converted through the shared formatter and then rendered to
                    // text with the context.
                    val distance = UnitFormatter.formatDistanceDefault(route.distance, distanceFormatter)
                    tvDistance.text = distance.format(ctx)

                    getTrackingService()?.also {
                        val state = it.state
                        // In tracking states 32 or 1024 the start button is hidden; nothing here
                        // makes it visible again, so later loads keep it hidden.
                        if (state == 32 || state == 1024) {
                            btStartRoute.visibility = View.GONE
                        }
                    }

                    // Stored only after the views are filled, so the button actions still see the
                    // previous id until this coroutine runs.
                    this@RouteBottomSheetFragment.routeId = routeId
                    expandWhenReady()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        routeMan = RouteDatabase.getInstance(ctx)
        // Feeds onItemsAdded with route database changes until onDestroy removes the listener.
        routeMan.addListener(this)
        dateUtils = DateFormatter(ctx)
        // Lets onSharedPreferenceChanged restyle the legend; onDestroy unregisters it.
        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.vh_route_details_bottomsheet, container, false)

        containerPeek = v.findViewById(R.id.containerPeek)
        // Recomputes the peek height once the container has been laid out and its height is known.
        containerPeek.post { updatePeekHeight() }

        mapLegendView = v.findViewById(R.id.mapLegendView)

        mapLegendView.type = MapLegendView.LegendType.LINE

        tvName = v.findViewById(R.id.tvRouteName)
        tvDesc = v.findViewById(R.id.tvRouteDescription)
        tvActivity = v.findViewById(R.id.tvRouteActivityProfile)
        tvDate = v.findViewById(R.id.tvRouteDate)
        tvDistance = v.findViewById(R.id.tvRouteDistance)
        tvSpeed = v.findViewById(R.id.tvRouteSpeed)

        btStartRoute = v.findViewById(R.id.bt_trackingstart)
        btStartRoute.setOnClickListener { onStartRouteClicked(it) }
        installInsetsListener(btStartRoute)

        v.findViewById<Button>(R.id.btTrackDetails).setOnClickListener { onRouteDetailsClicked(it) }
        v.findViewById<Button>(R.id.btEdit).setOnClickListener { onEditRouteClicked(it) }
        v.findViewById<Button>(R.id.btAddItem).setOnClickListener { onAddItemClicked(it) }
        v.findViewById<Button>(R.id.btShowOnMap).setOnClickListener { onShowOnMapClicked(it) }
        val ctx = requireContext()
        val btMenu = v.findViewById<Button>(R.id.btRouteMenu)
        // The context is captured once here and reused for the popup on every press of the menu
        // button.
        btMenu.setOnClickListener { v1 -> showRouteMenu(ctx, btMenu, v1) }

        // -1 is used only when there are no arguments; a bundle without the key makes getLong
        // return 0.
        val routeId = arguments?.getLong("routeId") ?: -1
        // Runs after every view field is bound, since loadRoute writes to them.
        loadRoute(requireContext(), routeId)
        return v
    }

    override fun onDestroy() {
        routeMan.removeListener(this)
        // Unregisters only while a context is still available.
        context?.also {
            PreferenceManager.getDefaultSharedPreferences(it).unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Callbacks with a null preferences object or a null key are ignored.
        if (prefs == null || key == null) {
            return
        }
        if (key == "pref_route_style_color") {
            // Falls back to the current legend colour when no int is stored; postInvalidate queues
            // the redraw instead of drawing directly.
            mapLegendView.lineColor = prefs.getInt(key, mapLegendView.lineColor)
            mapLegendView.postInvalidate()
        } else if (key == "pref_track_style_line_width_int") {
            // The width is computed by StyleDefaults from the preferences, not read from the
            // changed key.
            mapLegendView.lineWidth = StyleDefaults.getRouteLineWidth(requireContext(), prefs)
            mapLegendView.postInvalidate()
        }
    }
}
