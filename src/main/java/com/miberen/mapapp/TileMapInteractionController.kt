/*
 * Takes taps, clicks and raw touch events from the map activity and routes each one to whichever
 * edit mode is running, or else to the overlay under the finger. It then opens the matching bottom
 * sheet for what was hit. Modes are held in nullable ActionMode and controller fields, and the
 * boolean properties read those fields. Every handler checks the modes in a fixed priority order
 * before it falls back to the overlays. Every sheet shares one fragment tag, so only one is shown
 * at a time. The save and restore methods keep the running mode in a Bundle across activity
 * recreation.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent

import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager

import app.bottomsheet.BottomSheetFragment
import app.bottomsheet.FeatureInfoFragment
import app.bottomsheet.RouteBottomSheetFragment
import app.bottomsheet.RouteDetailsFragment
import app.bottomsheet.WaypointPeekFragment
import app.bottomsheet.SearchResultFragment
import app.bottomsheet.TrackInfoFragment
import app.bottomsheet.VectorFeatureMainFragment
import app.bottomsheet.WaypointInfoSheet
import app.overlay.MapStateHolder
import app.overlay.MapItem
import app.overlay.WaypointOverlay
import app.bulkdownload.WaypointStore
import geo.GeoPoint
import geo.Route
import geo.Waypoint
import app.measure.WaypointActionModeCallback
import app.measure.RouteEditActionCallback
import app.measure.SearchActionMode
import app.measure.TrimBBoxActionMode
import measure.WaypointEditor
import app.navigation.NavRoute
import navigation.NavigationUpdateInfo
import app.route.RouteSetupFragment
import navigation.NavigableRouteOverlay
import registry.RouteProviderRegistry
import routing.NavSupsFragment
import app.search.SearchResult
import app.ui.EnterNameDialog
import ui.SelectionDialog
import app.util.BitFlags
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.DistanceFormatter
import app.util.ErrorLog
import app.util.FeatureChecker
import app.util.UnitFormatter
import app.util.toLatLng

/**
 * Handles all user interaction with the map view:
 * taps, long-presses, touch events, and active edit modes.
 */
class TileMapInteractionController(
    tileMapActivity: TileMapActivity
) : RouteChangeListener, ItemChooser {

    companion object {}

    /**
     * Held for the fragment manager, the overlay manager, the tracking service and action-mode
     * startup, which all the handlers below use.
     */
    private val activity: TileMapActivity = tileMapActivity
    /**
     * The application context is used for preferences, strings and sheet refreshes, so no code
     * here holds a reference to the activity's own context.
     */
    private val appContext: Context = activity.applicationContext
    /**
     * Read once at construction and used for pixel-to-geo conversion, centering and redraws.
     */
    private val mapView: ScreenTileMapView2 = activity.getMapView()
    private val vibrator = DeviceUtils.getVibrator(appContext)
    /**
     * Starts from preference "mrkr.lng_clck" (default false). onPreferenceChanged keeps it current
     * without a restart.
     */
    private var longClickEnabled = PreferenceManager.getDefaultSharedPreferences(appContext)
        .getBoolean("mrkr.lng_clck", false)

    /**
     * A non-null action-mode field means that mode is running. Every path that finishes a mode
     * here also sets its field back to null, so the has-mode checks stay accurate.
     */
    private var addWaypointActionMode: ActionMode? = null
    /**
     * Kept so that a change to the coordinate-format preference can call updateType on the running
     * add-waypoint mode.
     */
    private var addWaypointCallback: WaypointActionModeCallback? = null
    private var trimBoxActionMode: ActionMode? = null
    /**
     * Unlike the action-mode fields, routeController and waypointEditor count as active only while
     * their own isActive is true, so a non-null controller may still be inactive.
     */
    private var routeController: RouteEditActionCallback? = null
    private var waypointEditor: WaypointEditor? = null
    private var searchActionMode: ActionMode? = null

    /**
     * Set when the location marker is placed. Cleared whenever closeBottomSheet closes a sheet.
     */
    private var lastTapPoint: GeoPoint? = null
    /**
     * A value of -1 means no marker has been placed. The 2000 ms check in dismissSheetIfIdle then
     * always passes, because the elapsed time is huge.
     */
    private var lastTapTime: Long = -1
    /**
     * Used by onMapClick to skip the attribution rebuild for 3000 ms after a marker is placed. For
     * example, a marker at t=10000 and a click at t=12500 gives 2500, so the rebuild is skipped.
     */
    private var lastLongPressTime: Long = -1
    /**
     * Cache filled by ensureNavSupsFragment. updateNavigationInfo falls back to a tag lookup while
     * it is null.
     */
    private var navSupsFragment: NavSupsFragment? = null
    /**
     * Remembers the waypoint whose sheet was last opened, so touching the same waypoint again does
     * not rebuild its sheet.
     */
    private var lastHighlightedItem: Waypoint? = null

    private val hasCalcRouteActive: Boolean
        get() = false

    /**
     * False when routeController is null. Otherwise it follows the controller's isActive.
     */
    private val isRouteVisible: Boolean
        get() = routeController?.isActive ?: false

    /**
     * True only while waypointEditor exists and reports isActive.
     */
    private val isNavigationActive: Boolean
        get() = waypointEditor?.isActive ?: false

    /**
     * Unlike the route and editor checks, search counts as active as soon as its ActionMode is
     * stored, even if that mode has since ended without the field being cleared.
     */
    val isSearchActive: Boolean
        get() = searchActionMode != null

    private val hasTrimBoxMode: Boolean
        get() = trimBoxActionMode != null

    private val hasAddWaypointMode: Boolean
        get() = addWaypointActionMode != null

    /**
     * Only a BottomSheetFragment found under the shared sheet tag is closed. Clearing
     * lastHighlightedItem means the next touch on the same waypoint opens its sheet again. The
     * true result lets callers treat the event as consumed.
     */
    fun closeBottomSheet(): Boolean {
        val fm = activity.supportFragmentManager
        val bsF = fm.findFragmentByTag("bottom_sheet_frag")
        if (bsF != null && bsF is BottomSheetFragment<*>) {
            lastTapPoint = null
            lastHighlightedItem = null
            bsF.closeSheet()
            mapView.redraw()
            return true
        }
        return false
    }

    /**
     * Handle back press. Returns true if consumed.
     */
    fun handleBackPress(): Boolean {
        // Each press unwinds only one layer, in this order: sheet, add-waypoint, trim box, route
        // editing, search, route setup, then navigation tracking. With a sheet open during route
        // editing, the first press closes the sheet and the second ends route editing.
        if (closeBottomSheet()) return true

        if (addWaypointActionMode != null) {
            addWaypointActionMode?.finish()
            addWaypointActionMode = null
            return true
        }
        if (trimBoxActionMode != null) {
            trimBoxActionMode?.finish()
            trimBoxActionMode = null
            return true
        }
        if (isRouteVisible) {
            routeController?.finishActionMode()
            routeController = null
            return true
        }
        if (isSearchActive) {
            searchActionMode?.finish()
            searchActionMode = null
            return true
        }
        if (dismissCalcRouteFragment()) return true
        // A missing tracking service counts as state 0, so the navigation branch below is skipped.
        val state = activity.getTrackingService()?.state ?: 0
        // When the tracking state has flags 2112, the on-map navigation fragment is removed and
        // navigation is stopped on the service.
        if (BitFlags.isSet(state, 2112)) {
            val fm = activity.supportFragmentManager
            val fragment = fm.findFragmentByTag("frag_nav_sups_on_map")
            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commit()
            }
            activity.getTrackingService()?.stopNavigation()
            return true
        }
        // The waypoint editor is told to close its stored measurements. The method still returns
        // false, so the caller sees the press as not consumed.
        if (isNavigationActive) {
            waypointEditor?.closeStoredMeasurements()
        }
        return false
    }

    /**
     * Route/edit tap interception. Returns true if consumed.
     */
    fun handleMapTap(x: Float, y: Float): Boolean {
        // The route controller gets the tap first, then the waypoint editor. A vibration confirms
        // that the tap was consumed.
        if (isRouteVisible && routeController?.handleTap(x, y) == true) {
                DeviceUtils.vibrateCompat(vibrator)
                return true
            }

        if (isNavigationActive && waypointEditor?.onMapTap(x, y) == true) {
                DeviceUtils.vibrateCompat(vibrator)
                return true
            }

        if (hasCalcRouteActive) {
                val fragment = findCalcRouteFragment()
                if (fragment != null && fragment.onDragStart(x, y)) {
                    DeviceUtils.vibrateCompat(vibrator)
                    return true
                }
                return false
            }

        // Places the location marker when long clicks are enabled and no edit mode is active
        if (longClickEnabled && !isRouteVisible && !hasAddWaypointMode && !isNavigationActive) {
            placeLocationMarker(x, y)
            // Recording this time makes onMapClick skip the attribution rebuild for 3000 ms after
            // a marker is placed.
            lastLongPressTime = System.currentTimeMillis()
            return true
        }
        return false
    }

    private fun placeLocationMarker(x: Float, y: Float) {
        // Set before the overlay lookup, so the 2000 ms sheet-dismiss guard starts even when the
        // overlay manager is missing.
        lastTapTime = System.currentTimeMillis()
        val lt = activity.getOverlayManager() ?: return
        val geoP = GeoPoint()
        // Converts the screen pixel into geo coordinates in place, then marks that point on
        // overlay 25, centers the map on it and opens its sheet.
        mapView.pixelToGeoPoint(x, y, geoP)
        geoP.toE6()
        val markedLocationOverlay =
            lt.getOverlay(25)
        (markedLocationOverlay as WaypointOverlay).setMarkedLocation(geoP)

        mapView.centerOn(geoP.latitude, geoP.longitude)
        showGeoPointSheet(geoP)
        lastTapPoint = geoP
    }

    /**
     * Uses the same 2112 flag test as handleBackPress. Resume and pause of the navigation fragment
     * depend on it.
     */
    private val isNavigationTracking: Boolean
        get() {
            val state = activity.getTrackingService()?.state ?: 0
            return BitFlags.isSet(state, 2112)
        }

    fun updateNavigationInfo(ctx: Context, navigationUpdateInfo: NavigationUpdateInfo) {
        // The cached fragment is used first, then a tag lookup. With neither, the update is
        // dropped.
        val f = navSupsFragment ?: (activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as NavSupsFragment?)
        f?.onNavigationUpdate(ctx, navigationUpdateInfo)
    }

    /**
     * At most one mode is restored, in the priority trim box, then add-waypoint, then route
     * editing. Trim box restarts without its previous rectangle.
     */
    fun restoreInstanceState(savedInstanceState: Bundle) {
        if (savedInstanceState.containsKey("am.trimbbox.active")
            && savedInstanceState.getBoolean("am.trimbbox.active")
        ) {
            startTrimBoxMode(null)
        } else if (savedInstanceState.containsKey("am.addwp.active")
            && savedInstanceState.getBoolean("am.addwp.active")
        ) {
            startAddWaypointMode()
        } else if (savedInstanceState.containsKey("am.route.active")
            && savedInstanceState.getBoolean("am.route.active")
        ) {
            // Bundle.getLong returns 0 when the key is missing. This method and saveInstanceState
            // each write or read the id only while route editing is active.
            val routeId = savedInstanceState.getLong("am.route.route_id")
            startRouteEditing(routeId)
        }
    }

    /**
     * Search mode and the waypoint editor are not recorded, so restoreInstanceState cannot bring
     * them back.
     */
    fun saveInstanceState(outState: Bundle) {
        outState.putBoolean("am.addwp.active", addWaypointActionMode != null)
        outState.putBoolean("am.trimbbox.active", trimBoxActionMode != null)
        outState.putBoolean("am.route.active", isRouteVisible)
        if (isRouteVisible) {
            // Safe to dereference here only because isRouteVisible was true, which requires
            // routeController to be non-null.
            outState.putLong("am.route.route_id", routeController!!.getRouteId())
        }
    }

    /**
     * The coordinate keys refresh the add-waypoint callback only while that mode runs. The
     * long-click key updates the cached flag. The instruction key is passed on to the navigation
     * fragment when one exists, with default true, the same default ensureNavSupsFragment uses.
     */
    fun onPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "pref_def_coord_format", "pref_def_coord_ref" -> {
                if (addWaypointActionMode != null) {
                    addWaypointCallback?.updateType()
                }
            }
            "mrkr.lng_clck" -> {
                longClickEnabled = sharedPreferences.getBoolean(key, false)
            }
            "cb_nav_show_instructions" -> {
                (activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as NavSupsFragment?)
                    ?.setShowInstructions(sharedPreferences.getBoolean(key, true))
            }
        }
    }

    // --- Touch handling ---

    /**
     * Route/edit touch interception at light level. Returns true if consumed.
     */
    fun onMapClick(e: MotionEvent): Boolean {
        // Click priority is route controller, waypoint editor, my-location overlay, drawn-features
        // overlay 27, sheet dismissal, and finally the attribution rebuild.
        if (isRouteVisible) {
            if (routeController != null && routeController!!.handleClick(e)) {
                return true
            }
        }

        if (isNavigationActive) {
            if (waypointEditor != null && waypointEditor!!.handleClick(e)) {
                return true
            }
        }

        val lt = activity.getOverlayManager()
        if (lt != null) {
            val posOverlay = lt.getMyLocationOverlay()
            // A hit on the visible my-location overlay consumes the click even when it has no
            // location to show.
            if (posOverlay != null && posOverlay.isVisible && posOverlay.hitTest(e)) {
                val location = posOverlay.getLocation()
                if (location != null) {
                    showCurrentLocationSheet(location)
                }
                return true
            }
            if (lt.isOverlayEnabled(27)) {
                val drawnFeaturesOverlay =
                    lt.getOverlay(27) as MapStateHolder
                val selected = drawnFeaturesOverlay.findObjectAt(e.x, e.y)
                if (selected != null) {
                    // The sheet opens only on ACTION_DOWN, but any event over a drawn object is
                    // consumed. That keeps later events over the object from reaching
                    // dismissSheetIfIdle.
                    if (e.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_DOWN) {
                        showDrawnFeatureInfo(selected)
                    }
                    return true
                }
            }
        }

        // A click on empty map closes the open sheet, unless a marker was placed in the last 2000
        // ms.
        if (dismissSheetIfIdle()) {
            return true
        }

        // The tile layer and the overlay layer each rebuild their attribution only when more than
        // 3000 ms have passed since the last marker and FeatureChecker reports the feature
        // unlocked.
        if (System.currentTimeMillis() - lastLongPressTime > 3000 && FeatureChecker.isUnlocked(appContext)) {
            val tml = mapView.tiledMapLayer
            tml?.createAttributionInfo()
            val tol = mapView.tiledOverlay
            tol?.createAttributionInfo()
        }

        return false
    }

    /**
     * Heavy touch handling for all overlay interactions.
     * Returns true if consumed.
     */
    fun handleTouchEvent(e: MotionEvent): Boolean {
        // Masking removes the pointer-index bits, so multi-touch down and up events compare equal
        // to the plain ACTION_ constants.
        val action = e.action and MotionEvent.ACTION_MASK

        // In route editing, ACTION_DOWN on the visible my-location marker adds that location as a
        // point. Otherwise ACTION_DOWN on a waypoint adds the waypoint's location and records it
        // in dragStartItem. While that is set, later events are swallowed until UP or CANCEL
        // clears it. Other events go to handleTouchUp.
        if (isRouteVisible) {
            if (action == MotionEvent.ACTION_DOWN) {
                val gp = getLocationAt(e)
                if (gp != null) {
                    routeController?.addPoint(gp.toLatLng(), false)
                    return true
                } else {
                    val item = getItemAt(e)
                    if (item != null) {
                        routeController?.addPoint(item.location, false)
                        dragStartItem = item
                        return true
                    }
                }
            } else if (dragStartItem != null) {
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    dragStartItem = null
                    return true
                } else if (e.action != MotionEvent.ACTION_DOWN) {
                    return true
                }
            }
            return routeController?.handleTouchUp(e) ?: false
        }

        // Follows the same pattern as route editing, but feeds the waypoint editor's onTouchStart
        // and onTouchUp instead.
        if (isNavigationActive) {
            if (action == MotionEvent.ACTION_DOWN) {
                val gp = getLocationAt(e)
                if (gp != null) {
                    waypointEditor?.onTouchStart(gp.toLatLng(), false)
                    return true
                } else {
                    val item = getItemAt(e)
                    if (item != null) {
                        waypointEditor?.onTouchStart(item.location, false)
                        dragStartItem = item
                        return true
                    }
                }
            } else if (dragStartItem != null) {
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    dragStartItem = null
                    return true
                } else if (e.action != MotionEvent.ACTION_DOWN) {
                    return true
                }
            }
            return waypointEditor?.onTouchUp(e) ?: false
        }

        // The bounding-box overlay sees the touch first. If it does not consume the touch, the
        // event still reaches the overlays below.
        if (hasTrimBoxMode) {
            val lt = activity.getOverlayManager()
            val mo = lt?.getBBoxOverlay()
            if (mo != null) {
                val consumed = mo.handleTouch(e, mapView)
                if (consumed) return true
            }
        }

        // Overlays are tried in a fixed order: tracks (3), routes (10), navigable routes (29), the
        // GPS-trail overlay, then waypoints. The first one that consumes the event wins. Sheets
        // open only on ACTION_DOWN, and an id of -1 means nothing is selected.
        val lt = activity.getOverlayManager()
        if (lt != null) {
            if (lt.isOverlayEnabled(3)) {
                val ol = lt.getTrackOverlay()
                if (ol != null && ol.handleTouch(e)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        val trackId = ol.selectedId
                        if (trackId != -1L) showTrackSheet(trackId)
                    }
                    return true
                }
            }

            if (lt.isOverlayEnabled(10)) {
                val ol = lt.getRouteOverlay()
                if (ol != null && ol.handleTouch(e)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        val routeId = ol.getSelectedRouteId()
                        if (routeId != -1L) showRouteSheet(routeId)
                    }
                    return true
                }
            }

            if (lt.isOverlayEnabled(29)) {
                val ol = lt.getOverlay(29) as NavigableRouteOverlay?
                if (ol != null && ol.handleTouch(e)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        val route = ol.getSelectedRoute()
                        if (route != null) showOverlayItemSheet(route)
                    }
                    return true
                }
            }

            // The selected entry of this overlay is a SearchResult, so a hit opens the
            // search-result sheet and centers the map on it.
            val touchOverlay = lt.getGpsTrailOverlay()
            if (touchOverlay != null && touchOverlay.isVisible) {
                if (touchOverlay.handleTap(e)) {
                    val searchResult = touchOverlay.selected
                    if (searchResult != null && action == MotionEvent.ACTION_DOWN) {
                        showSearchResult(searchResult)
                    }
                    return true
                }
            }

            val pointTouchOverlay = lt.getWaypointOverlay()
            if (pointTouchOverlay != null && pointTouchOverlay.isVisible) {
                if (pointTouchOverlay.onTouchEvent(e)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        val item = pointTouchOverlay.focused
                        if (item != null) {
                            // Touching the already highlighted waypoint keeps its current sheet.
                            // After closeBottomSheet clears the highlight, the same touch opens
                            // the sheet again. invalidate redraws the focus.
                            if (item != lastHighlightedItem) showFeatureSheet(item.id)
                            lastHighlightedItem = item
                            mapView.invalidate()
                        }
                    }
                    return true
                }
            }
        }

        return false
    }

    /**
     * Set only on ACTION_DOWN over a waypoint in route-editing or waypoint-editor mode, and
     * cleared on UP or CANCEL.
     */
    private var dragStartItem: Waypoint? = null

    // --- Sheet / map state management ---

    fun hasActiveMode(): Boolean {
        // Search mode and the route-setup fragment are not counted here.
        return hasAddWaypointMode || isRouteVisible || isNavigationActive || hasTrimBoxMode
    }

    // --- Private helpers ---

    /**
     * Shows the given bottom sheet, replacing a displayed sheet of another class.
     * @return the displayed sheet if it has the same class as [sheet], else null
     */
    private fun showBottomSheet(sheet: BottomSheetFragment<*>): BottomSheetFragment<*>? {
        try {
            val fm = activity.supportFragmentManager
            val ftrn = fm.beginTransaction()
            val oldF = fm.findFragmentByTag("bottom_sheet_frag")
            if (oldF != null) {
                if (oldF::class.java === sheet::class.java) {
                    return oldF as BottomSheetFragment<*>
                } else {
                    activity.hideMapHint()
                    lastHighlightedItem = null
                    (oldF as? BottomSheetFragment<*>)?.onSheetClosed()
                    ftrn.remove(oldF)
                    ftrn.add(ResourceIds.bottomSheetContainer, sheet, "bottom_sheet_frag").commit()
                }
            } else {
                activity.hideMapHint()
                ftrn.add(ResourceIds.bottomSheetContainer, sheet, "bottom_sheet_frag").commit()
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
        return null
    }

    /** Closes the bottom sheet unless the location marker was placed within the last two seconds. */
    private fun dismissSheetIfIdle(): Boolean {
        // Because of short-circuit evaluation, closeBottomSheet runs only after 2000 ms. For
        // example, a marker at t=5000 and a click at t=6500 gives 1500, so the sheet stays open.
        return System.currentTimeMillis() - lastTapTime > 2000 && closeBottomSheet()
    }

    /**
     * Only the my-location overlay is checked. It returns null when that overlay is missing,
     * hidden or not hit.
     */
    private fun getLocationAt(event: MotionEvent): Location? {
        val lt = activity.getOverlayManager()
        if (lt != null) {
            val posOL = lt.getMyLocationOverlay()
            if (posOL != null && posOL.isVisible) {
                return if (posOL.hitTest(event)) {
                    posOL.getLocation()
                } else null
            }
        }
        return null
    }

    /**
     * Returns the waypoint under the event from the visible waypoint overlay, or null when that
     * overlay is missing or hidden.
     */
    private fun getItemAt(event: MotionEvent): Waypoint? {
        val lt = activity.getOverlayManager()
        if (lt != null) {
            val wpOL = lt.getWaypointOverlay()
            if (wpOL != null && wpOL.isVisible) {
                return wpOL.findWaypointAt(event.x, event.y)
            }
        }
        return null
    }

    /**
     * Each show method below builds a new sheet that carries its data. When a sheet of the same
     * class is already shown, that existing sheet is given the data instead.
     */
    fun showCurrentLocationSheet(currentLocation: Location) {
        val sheet = WaypointPeekFragment().apply {
            setData(currentLocation)
        }
        val old = showBottomSheet(sheet)

        if (old != null && old is WaypointPeekFragment) {
            old.updateLocation(appContext, currentLocation)
        }
    }

    fun showFeatureSheet(featureId: Long) {
        val newSheet = WaypointInfoSheet().apply {
            arguments = Bundle().apply {
                putLong("featureId", featureId)
            }
        }
        val old = showBottomSheet(newSheet)

        if (old != null && old is WaypointInfoSheet) {
            old.showWaypoint(appContext, featureId)
        }
    }

    /**
     * The map is centered before the sheet opens, whether the sheet is new or reused.
     */
    fun showSearchResult(searchResult: SearchResult) {
        mapView.centerOn(searchResult.latitude, searchResult.longitude)
        val srF = SearchResultFragment().apply {
            arguments = Bundle().apply {
                putParcelable("searchResult", searchResult)
            }
        }
        val old = showBottomSheet(srF)
        if (old != null && old is SearchResultFragment) {
            old.showResult(appContext, searchResult)
        }
    }

    fun showGeoPointSheet(gp: GeoPoint) {
        val newSheet = FeatureInfoFragment().apply {
            arguments = Bundle().apply {
                putParcelable("gp", gp)
            }
        }
        val old = showBottomSheet(newSheet)
        if (old != null && old is FeatureInfoFragment) {
            old.showFeature(appContext, gp)
        }
    }

    fun showTrackSheet(trackId: Long) {
        val trackInfoFragment = TrackInfoFragment().apply {
            arguments = Bundle().apply {
                putLong("trackId", trackId)
            }
        }
        val old = showBottomSheet(trackInfoFragment)
        if (old != null && old is TrackInfoFragment) {
            old.loadTrackInfo(appContext, trackId)
        }
    }

    fun showRouteSheet(routeId: Long) {
        val rdf = RouteDetailsFragment().apply {
            arguments = Bundle().apply {
                putLong("routeId", routeId)
            }
        }
        val old = showBottomSheet(rdf)
        if (old != null && old is RouteDetailsFragment) {
            old.loadRoute(appContext, routeId)
        }
    }

    /**
     * The route is handed over through the static attachTrackingService, not through arguments. A
     * reused sheet reloads with id -1.
     */
    private fun showOverlayItemSheet(route: NavRoute) {
        val sheet = RouteBottomSheetFragment()
        RouteBottomSheetFragment.attachTrackingService(route)
        val old = showBottomSheet(sheet)
        if (old != null && old is RouteBottomSheetFragment) {
            old.loadRoute(appContext, -1)
        }
    }

    fun showDrawnFeatureInfo(drawnFeatureInfo: MapItem) {
        showDrawnFeature(drawnFeatureInfo)
    }

    /**
     * The map is centered only when the item has a location. The sheet opens either way.
     */
    private fun showDrawnFeature(item: MapItem) {
        val mf = VectorFeatureMainFragment().apply {
            arguments = Bundle().apply {
                putParcelable("dfi", item)
            }
        }
        val g = item.location
        if (g != null) mapView.centerOn(g.latitude, g.longitude)
        val old = showBottomSheet(mf)
        if (old != null && old is VectorFeatureMainFragment) {
            old.showFeature(appContext, item)
        }
    }

    // --- Route/Nav mode management ---

    fun isRoutingAvailable(): Boolean {
        // Routing is unavailable without a tracking service, when state flags 1920 are set, or
        // when no provider is selected. Otherwise it is available if the provider is enabled or
        // the feature is unlocked.
        val psm = activity.getTrackingService() ?: return false
        val state = psm.state
        if (BitFlags.isSet(state, 1920)) return false
        val mac = RouteProviderRegistry.getCurrentProvider(appContext) ?: return false
        return mac.isEnabled() || FeatureChecker.isUnlocked(appContext)
    }

    fun startRouteToPoint(startPoint: GeoPoint, fetchStartName: Boolean = false): Boolean {
        // When flag 4096 is set, locate-me is stopped and state changes are processed before the
        // setup fragment is added under the route-setup tag that dismissCalcRouteFragment looks
        // for.
        if (!isRoutingAvailable()) return false

        val psm = activity.getTrackingService()
        val state = psm?.state ?: 0
        if (BitFlags.isSet(state, 4096)) {
            psm?.stopLocateMe()
        }
        psm?.processStateChanges()
        closeBottomSheet()
        val fm = activity.supportFragmentManager
        val newFragment = RouteSetupFragment().apply {
            arguments = Bundle().apply {
                putParcelable("startPoint", startPoint)
                putBoolean("fetchStartName", fetchStartName)
            }
        }
        fm.beginTransaction()
            .add(ResourceIds.mapOverlayContainer, newFragment, "frag_calc_route_on_map")
            .commit()
        return true
    }

    /**
     * Same steps as startRouteToPoint, but the end point is passed as well and fetchStartName
     * defaults to true instead of false.
     */
    fun startRouteBetween(startPoint: GeoPoint, endPoint: GeoPoint, fetchStartName: Boolean = true): Boolean {
        if (!isRoutingAvailable()) return false

        val psm = activity.getTrackingService()
        val state = psm?.state ?: 0
        if (BitFlags.isSet(state, 4096)) {
            psm?.stopLocateMe()
        }
        psm?.processStateChanges()
        closeBottomSheet()
        val fm = activity.supportFragmentManager
        val newFragment = RouteSetupFragment().apply {
            arguments = Bundle().apply {
                putParcelable("startPoint", startPoint)
                putParcelable("endPoint", endPoint)
                putBoolean("fetchStartName", fetchStartName)
            }
        }
        fm.beginTransaction()
            .add(ResourceIds.mapOverlayContainer, newFragment, "frag_calc_route_on_map")
            .commit()
        return true
    }

    fun dismissCalcRouteFragment(): Boolean {
        val fm = activity.supportFragmentManager
        val calcF = fm.findFragmentByTag("frag_calc_route_on_map")
        if (calcF != null) {
            // The fragment first gets a chance to handle its own removal. If it declines, it is
            // removed here. Both paths consume the back press.
            if ((calcF as RouteSetupFragment).removeFragment()) {
                return true
            }
            fm.beginTransaction().remove(calcF).commit()
            return true
        }
        return false
    }

    fun startNewRoute() {
        // The sheet is closed first so later touches reach the route controller. The controller is
        // stored only after its action mode starts.
        closeBottomSheet()
        val controller = RouteEditActionCallback(activity)
        controller.startActionMode()
        routeController = controller
    }

    /**
     * Start the waypoint/navigation editor.
     */
    fun startWaypointEditor(initialTrackId: Long = -1L) {
        closeBottomSheet()
        activity.hideMapHint()
        val editor = WaypointEditor(activity, initialTrackId)
        editor.startActionMode()
        waypointEditor = editor
    }

    /**
     * Start the waypoint editor pre-loaded with waypoints identified by [wpIds].
     */
    fun startWaypointEditorForIds(wpIds: LongArray) {
        closeBottomSheet()
        val editor = WaypointEditor(activity, -1L, wpIds)
        editor.startActionMode()
        waypointEditor = editor
    }

    /**
     * Also called by restoreInstanceState with the saved route id.
     */
    fun startRouteEditing(routeId: Long) {
        closeBottomSheet()
        val controller = RouteEditActionCallback(activity, routeId)
        controller.startActionMode()
        routeController = controller
    }

    /**
     * Shows the [EnterNameDialog] for storing the given route.
     */
    fun showStoreRouteDialog(withNegativeButton: Boolean, route: Route) {
        // The route itself goes through RouteHolder. Only its id travels in the "xtra" bundle. A
        // route id of -1 selects the new-route title.
        RouteHolder.setRoute(route)
        val routeInfo = route.routeInfo
        val dialog = EnterNameDialog()
        val args = Bundle()
        args.putBoolean("store_with_on_finish_listener", true)
        val titleRes = if (routeInfo.id == -1L) StringIds.newRouteTitle else StringIds.existingRouteTitle
        args.putString("title", appContext.getString(titleRes))
        args.putString("name.sug", routeInfo.name)
        if (withNegativeButton) {
            args.putString("bt.neg.txt", appContext.getString(StringIds.negativeButtonText))
            args.putBoolean("cnclbl", false)
        }
        // With the negative button, the dialog is made not cancelable and action 2312 is used
        // instead of 2311.
        args.putInt("action", if (withNegativeButton) 2312 else 2311)
        val extras = Bundle()
        extras.putLong("routeInfoId", routeInfo.id)
        args.putBundle("xtra", extras)
        dialog.arguments = args
        DialogHelper.showDialog(activity, dialog)
    }

    fun removeNavSupsFragment() {
        val fm = activity.supportFragmentManager
        val navSupsF = fm.findFragmentByTag("frag_nav_sups_on_map") as NavSupsFragment?
        if (navSupsF != null) {
            // The fragment is stopped before it is removed.
            navSupsF.stop()
            fm.beginTransaction().remove(navSupsF).commit()
        }
    }

    fun ensureNavSupsFragment() {
        val fm = activity.supportFragmentManager
        val existing = fm.findFragmentByTag("frag_nav_sups_on_map")
        // A fragment is added only when none is under the tag, so repeated calls reuse the
        // existing one and refresh the cache.
        if (existing == null) {
            val navSupsF = NavSupsFragment()
            val pm = PreferenceManager.getDefaultSharedPreferences(activity)
            navSupsF.setShowInstructions(pm.getBoolean("cb_nav_show_instructions", true))
            navSupsFragment = navSupsF
            fm.beginTransaction().add(ResourceIds.mapOverlayContainer, navSupsF, "frag_nav_sups_on_map").commit()
        } else {
            navSupsFragment = existing as NavSupsFragment
        }
    }

    fun startSearchActionMode() {
        closeBottomSheet()
        // startSupportActionMode may return null. In that case isSearchActive stays false.
        searchActionMode = activity.startSupportActionMode(SearchActionMode(activity))
    }

    fun resumeNavigationSups(): Boolean {
        // Returns true whenever navigation is tracking, even when no fragment was found to resume.
        return if (isNavigationTracking) {
            val fm = activity.supportFragmentManager
            val f = fm.findFragmentByTag("frag_nav_sups_on_map") as NavSupsFragment?
            f?.resume()
            true
        } else false
    }

    fun startTrimBoxMode(initialRect: RectF? = null) {
        closeBottomSheet()
        // A null initialRect is passed on to the action mode. The redraw shows the box at once.
        trimBoxActionMode =
            activity.startSupportActionMode(TrimBBoxActionMode(activity, initialRect))
        mapView.redraw()
    }

    fun pauseNavigationSups(): Boolean {
        // Mirrors resumeNavigationSups, but pauses the fragment instead.
        return if (isNavigationTracking) {
            val fm = activity.supportFragmentManager
            val f = fm.findFragmentByTag("frag_nav_sups_on_map") as NavSupsFragment?
            f?.pause()
            true
        } else false
    }

    fun getRouteController(): RouteEditActionCallback? = routeController
    fun getWaypointEditor(): WaypointEditor? = waypointEditor
    fun getSearchActionMode(): ActionMode? = searchActionMode

    /** Finishes the trim-box action mode if it is active. */
    fun finishTrimBoxMode() {
        trimBoxActionMode?.finish()
        trimBoxActionMode = null
    }
    fun getAddWaypointMode(): ActionMode? = addWaypointActionMode
    /**
     * Passing null to these setters makes the matching has-mode check false without finishing the
     * mode.
     */
    fun setAddWaypointMode(mode: ActionMode?) { addWaypointActionMode = mode }
    fun startAddWaypointMode() {
        closeBottomSheet()
        // The callback is stored so that onPreferenceChanged can call updateType on it.
        addWaypointCallback = WaypointActionModeCallback(activity)
        addWaypointActionMode = activity.startSupportActionMode(addWaypointCallback!!)
    }
    fun setTrimBoxMode(mode: ActionMode?) { trimBoxActionMode = mode }
    fun setSearchActionMode(mode: ActionMode?) { searchActionMode = mode }

    private fun findCalcRouteFragment(): RouteSetupFragment? {
        val fm = activity.supportFragmentManager
        val f = fm.findFragmentByTag("frag_calc_route_on_map")
        return f as RouteSetupFragment?
    }

    // --- RouteChangeListener ---

    override fun onItemsSelected(itemType: ItemChooser.ItemType, keyCode: Int, vararg selectedIDs: Long) {
        // keyCode 24 adds the first loaded waypoint to an active route controller. keyCode 2318
        // starts a touch at the first waypoint in an active waypoint editor. A null or empty load
        // and any other key are ignored.
        when (keyCode) {
            24 -> {
                if (routeController != null && routeController!!.isActive) {
                    val waypoints = WaypointStore.getInstance(appContext).loadWaypoints(selectedIDs)
                    if (waypoints != null && waypoints.isNotEmpty()) {
                        val firstWaypoint = waypoints.first()
                        routeController!!.addWaypoint(firstWaypoint)
                    }
                }
            }
            2318 -> {
                if (waypointEditor != null && waypointEditor!!.isActive) {
                    val waypoints =
                        WaypointStore.getInstance(appContext).loadWaypoints(selectedIDs)
                    if (waypoints != null && waypoints.isNotEmpty()) {
                        val firstWaypoint = waypoints.first()
                        waypointEditor!!.onTouchStart(firstWaypoint.location)
                    }
                }
            }
        }
    }

    fun onSelectionChanged(requestCode: Int, selected: SelectionDialog.SelectionState, extras: Intent?) {
        // Request 4565 sets the distance format and 4566 sets the height format. The CUSTOM unit
        // maps to a null format, and updateDisplay then redraws with the new setting.
        when (requestCode) {
            4565 -> {
                if (waypointEditor != null) {
                    val ss = selected as WaypointEditor.UnitSelection
                    waypointEditor!!.setDistanceFormat(
                        if (ss.unit !== DistanceFormatter.ShareOption.CUSTOM)
                            UnitFormatter.FormatOptions(ss.unit)
                        else null
                    )
                    waypointEditor!!.updateDisplay()
                }
            }
            4566 -> {
                if (waypointEditor != null) {
                    val ss = selected as WaypointEditor.UnitSelection
                    waypointEditor!!.setHeightFormat(
                        if (ss.unit !== DistanceFormatter.ShareOption.CUSTOM)
                            UnitFormatter.FormatOptions(ss.unit)
                        else null
                    )
                    waypointEditor!!.updateDisplay()
                }
            }
        }
    }
}
