/*
 * Keeps at most one instance of each kind of map overlay, keyed by an integer type code.
 * getOrCreateOverlay builds an overlay on first use, styles it from preferences and resources, and
 * attaches it to the MapView; removeOverlay detaches it and clears the reference. getTypeCode maps
 * an overlay's exact class back to its code, which lets saveState, restoreState,
 * removeUnusedOverlays and getPersistableOverlays walk the map's overlays. Types 27, 29 and 31 are
 * held in the optional MapViewModel2 rather than in fields, so they can be re-attached by
 * restoreState. Preference, track-store and waypoint-store callbacks restyle or refresh existing
 * overlays, and release() must be called to unregister all three listeners.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.RemoteException
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.EdgeToEdge2
import common.CommonColors
import common.CommonDimens
import common.CommonStrings
import app.bulkdownload.TrackRepository
import app.bulkdownload.WaypointStore
import geo.GeoPoint
import geo.Orientation
import app.overlay.TrimBBoxOverlay
import app.overlay.BitmapOverlay
import layers.CircleOverlay
import app.overlay.WaypointOverlay as CompassOverlay // marked location (type 25)
import app.overlay.CrosshairOverlay
import app.overlay.MapStateHolder
import layers.GotoOverlay
import app.overlay.LabelOverlay
import app.overlay.LocationOverlay
import app.overlay.LocationOverlay2
import app.overlay.MapOverlay
import app.overlay.ScaleBarOverlay
import app.overlay.TrackOverlay
import navigation.NavigationUpdateInfo
import app.res.ids.ResourceIdSetB
import navigation.NavigableRouteOverlay
import app.navigation.RouteAlternativesOverlay
import app.util.BitFlags
import app.util.ErrorLog
import waypoints.BearingOverlay
import waypoints.CenterCoordsOverlay
import app.waypoints.SearchResultsOverlay
import app.waypoints.TrackedDevicesOverlay
import com.miberen.mapapp.MapViewModel2
import com.miberen.mapapp.RouteChangeListener.ItemType
import app.waypoints.WaypointOverlay
import java.util.ArrayList
import java.util.HashSet

/**
 * The overlay manager is creating, managing and holding references to the MapView's Overlays.
 *
 */
class MapOverlayManager(ctx: Context, private val mapView: MapView, private val overlayHolder: MapViewModel2? = null) :
    RouteChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Overlays, repositories and style lookups all receive this application context instead of
     * ctx, so none of them keeps the passed context alive.
     */
    private val appContext: Context = ctx.applicationContext

    /**
     * Default shared preferences: read for every style value when an overlay is built, and watched
     * through onSharedPreferenceChanged for later changes.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    init {
        // Registration happens on construction, and release() is the only place that undoes it. A
        // manager that is never released therefore keeps receiving preference callbacks and
        // restyling its overlays.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Guards registerTrackListener so this manager is added to the track repository at most once;
     * release() resets it to false.
     */
    private var trackListenerRegistered = false

    /** Percent of the map's height the centre is lifted while a bottom sheet covers the map. */
    var centerOffsetPercent = 0
        /**
         * Only the owner of this manager can change the value, through setCenterOffset.
         */
        private set

    fun setCenterOffset(percent: Int) {
        // Stored exactly as passed, with no range check.
        centerOffsetPercent = percent
    }
    /**
     * Called only when the track overlay (type 3) is first created, so track-store callbacks
     * arrive only once a track overlay exists.
     */
    private fun registerTrackListener() {
        if (!trackListenerRegistered) {
            TrackRepository.getInstance(appContext).addListener(this)
            trackListenerRegistered = true
        }
    }

    /**
     * Same guard as trackListenerRegistered, for the waypoint store. It is set when the waypoint
     * overlay (type 2) is first created.
     */
    private var waypointListenerRegistered = false
    /**
     * Adds this manager to the waypoint store at most once, so onItemsAdded and onItemsDeleted
     * start arriving for waypoints.
     */
    private fun registerWaypointListener() {
        if (!waypointListenerRegistered) {
            WaypointStore.getInstance(appContext).addListener(this)
            waypointListenerRegistered = true
        }
    }

    /**
     * Unregisters the listeners registered by this manager.
     */
    fun release() {
        // Registration uses getInstance(appContext), but removal uses getInstanceOrNull. When that
        // returns null the removal is skipped, yet the flag is still cleared, so a later overlay
        // creation registers again.
        if (waypointListenerRegistered) {
            val itm = WaypointStore.getInstanceOrNull()
            itm?.removeListener(this)
            waypointListenerRegistered = false
        }
        if (trackListenerRegistered) {
            val itm = TrackRepository.getInstanceOrNull()
            itm?.removeListener(this)
            trackListenerRegistered = false
        }

        // After this call, existing overlays stay on the map but no longer follow preference
        // changes.
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Each nullable overlay field is the single instance for one type code. Null means the overlay
     * is not on the map; getOrCreateOverlay fills the field and removeOverlay clears it. This one
     * holds type 104.
     */
    private var crosshairOverlay: LabelOverlay? = null
    private var compassOverlay: CompassOverlay? = null
    private var markerOverlay: LocationOverlay2? = null
    /**
     * Type 26. getTypeCode has no entry for PathEditOverlay, so it maps to -1: saveState skips it,
     * and getPersistableOverlays counts it as removable.
     */
    private var attributionOverlay: PathEditOverlay? = null
    /**
     * Type 103. It is attached as a view overlay rather than a map overlay.
     */
    private var centerCoordsOverlay: CenterCoordsOverlay? = null

    /**
     * Removes the waypoints with the passed ids from the waypoint overlay.
     */
    fun removeWaypoints(deletedIds: List<Long>) {
        // Does nothing when no waypoint overlay exists; the overlay is not created just to drop
        // ids.
        waypointOverlay?.removeWaypoints(deletedIds)
    }

    /**
     * Loads the waypoint with the passed id and hands it to the waypoint overlay.
     */
    fun removeWaypoint(ctx: Context, deletedId: Long) {
        // Reads the waypoint from the store only while a waypoint overlay exists, then passes it
        // to updateWaypoint. An id the store cannot resolve is ignored. onItemsAdded calls this
        // once per added id.
        waypointOverlay?.apply {
            val wp = WaypointStore.getInstance(ctx).getWaypoint(deletedId)
            if (wp != null) {
                updateWaypoint(wp)
            }
        }
    }

    /**
     * Type 2. It is never removed directly by removeUnusedOverlays; refreshWaypoints decides
     * whether it goes.
     */
    private var waypointOverlay: WaypointOverlay? = null
    private var trackOverlay: TrackOverlay? = null
    /**
     * Type 5. Depending on pref_live_track_style_type_bc, it holds either a FixedLiveTrackStyle or
     * a LiveTrackOverlay, and updateLiveTrackStyle swaps one for the other.
     */
    private var liveTrackOverlay: LiveTrackStyle? = null
    private var locationOverlay: LocationOverlay? = null
    /**
     * Type 10, separate from routeLineOverlay (type 9). Type 9 is in KEEP_TYPE_CODES, so it
     * survives removeUnusedOverlays; type 10 is kept only when the mode allows it.
     */
    private var routeOverlay: P2PRouteOverlay? = null
    private var routeLineOverlay: RouteOverlay? = null
    private var markerCircleOverlay: CircleOverlay? = null
    private var bearingOverlay: BearingOverlay? = null

    /**
     * Passes a new route point to the route overlay if it is visible.
     */
    fun updateRoutePoint(newRoutePoint: GeoPoint) {
        // A hidden or missing route overlay ignores the point, and no overlay is created here.
        routeOverlay?.apply {
            if (isVisible) setSelectedPoint(newRoutePoint)
        }
    }

    /**
     * Remove those route ids and remove the route overlay once it is empty.
     */
    fun removeRoutePoints(deletedIds: ArrayList<Long>) {
        // Once the last route is gone, the overlay is hidden and removeOverlay(10) detaches it and
        // clears the field. The next getOverlay(10) therefore builds a fresh overlay from the
        // current route style preferences.
        routeOverlay?.apply {
            removeRoutes(deletedIds)
            if (getRouteCount() == 0) {
                isVisible = false
                removeOverlay(10)
            }
        }
    }

    private var distanceOverlay: RouteAlternativesOverlay? = null
    private var gpsTrailOverlay: SearchResultsOverlay? = null
    /**
     * Type 11, a ScaleBarOverlay attached as a view overlay. Its code is in KEEP_TYPE_CODES, and
     * saveState never saves it.
     */
    private var bboxOverlay: ScaleBarOverlay? = null
    /**
     * Type 15, the bounding-box frame, returned by getBboxFrameOverlay and getBBoxOverlay.
     */
    private var bboxFrameOverlay: TrimBBoxOverlay? = null
    /**
     * Type 12. It is created or removed when cb_gridoverlay_enabled changes, and
     * getEnabledOverlayIds reports it only while it is visible.
     */
    private var gridOverlay: CoordinateLayer? = null
    private var surfaceImageOverlay: BitmapOverlay? = null
    private var mapTileOverlay: CitiesOverlay? = null
    private var gotoOverlay: GotoOverlay? = null
    /**
     * Type 1, attached as a view overlay. Its code is in KEEP_TYPE_CODES.
     */
    private var accuracyOverlay: CrosshairOverlay? = null

    /**
     * Detaches the overlay of the given type code and drops the reference to it, so the next
     * getOrCreateOverlay builds a new instance. When the overlay does not exist, most branches
     * return at once; unknown codes fall through to else.
     */
    fun removeOverlay(type: Int) {
        // Holds the result of MapView.removeOverlay. A redraw is requested at the end only when
        // this is true.
        var remove = false

        when (type) {
            // accuracy
            1 -> {
                val itm = accuracyOverlay ?: return
                // The accuracy overlay is hidden before it is detached.
                itm.isVisible = false
                remove = mapView.removeOverlay(itm)
                accuracyOverlay = null
            }

            // waypoints
            2 -> {
                val itm = waypointOverlay ?: return
                remove = mapView.removeOverlay(itm)
                // onReset runs after the overlay has left the map, and the instance is then
                // dropped.
                itm.onReset()
                waypointOverlay = null
            }

            // route
            10 -> {
                val itm = routeOverlay ?: return
                remove = mapView.removeOverlay(itm)
                routeOverlay = null
            }

            // tracks
            3 -> {
                val itm = trackOverlay ?: return
                remove = mapView.removeOverlay(itm)
                itm.onReset()
                trackOverlay = null
            }

            // live track
            5 -> {
                val itm = liveTrackOverlay ?: return
                remove = mapView.removeOverlay(itm)
                itm.onReset()
                liveTrackOverlay = null
            }

            26 -> {
                val itm = attributionOverlay ?: return
                remove = mapView.removeOverlay(itm)
                itm.onReset()
                attributionOverlay = null
            }

            27 -> {
                // Type 27 lives in overlayHolder.mapState, so without a holder, or with no
                // mapState, there is nothing to remove. Clearing the holder property lets
                // getOrCreateOverlay(27) build a new one.
                val itm = overlayHolder ?: return
                val o = itm.mapState ?: return
                remove = mapView.removeOverlay(o)
                itm.mapState = null
            }

            28 -> {
                val itm = gpsTrailOverlay ?: return
                remove = mapView.removeOverlay(itm)
                gpsTrailOverlay = null
            }

            // location
            6 -> {
                val itm = locationOverlay ?: return
                remove = mapView.removeOverlay(itm)
                itm.onReset()
                locationOverlay = null
            }

            29 -> {
                // Type 29 is the NavigableRouteOverlay kept in overlayHolder.layerRegistry. It is
                // reset after being detached, and the holder property is cleared.
                val itm = overlayHolder ?: return
                val o = itm.layerRegistry ?: return
                mapView.removeOverlay(o)
                o.onReset()
                overlayHolder.layerRegistry = null
            }

            30 -> {
                val itm = distanceOverlay ?: return
                mapView.removeOverlay(itm)
                itm.onReset()
                distanceOverlay = null
            }

            // route line
            9 -> {
                val itm = routeLineOverlay ?: return
                mapView.removeOverlay(itm)
                itm.onReset()
                routeLineOverlay = null
            }

            // scale bar
            11 -> {
                val itm = bboxOverlay ?: return
                remove = mapView.removeOverlay(itm)
                bboxOverlay = null
            }

            // bounding box
            15 -> {
                val itm = bboxFrameOverlay ?: return
                remove = mapView.removeOverlay(itm)
                bboxFrameOverlay = null
            }

            // grid
            12 -> {
                val itm = gridOverlay ?: return
                remove = mapView.removeOverlay(itm)
                gridOverlay = null
            }

            // surface image
            101 -> {
                val itm = surfaceImageOverlay ?: return
                remove = mapView.removeOverlay(itm)
                itm.onReset()
                surfaceImageOverlay = null
            }

            102 -> {
                val itm = mapTileOverlay ?: return
                remove = mapView.removeOverlay(itm)
                mapTileOverlay = null
            }

            // goto
            7 -> {
                val itm = gotoOverlay ?: return
                remove = mapView.removeOverlay(itm)
                gotoOverlay = null
            }

            14 -> {
                val itm = markerCircleOverlay ?: return
                remove = mapView.removeOverlay(itm)
                markerCircleOverlay = null
            }

            // center coordinates
            103 -> {
                // Uses an explicit null check instead of an early return; with no overlay, the
                // redraw check still runs and finds remove false.
                val itm = centerCoordsOverlay
                if (itm != null) {
                    remove = mapView.removeOverlay(itm)
                    centerCoordsOverlay = null
                }
            }

            104 -> {
                val itm = crosshairOverlay ?: return
                remove = mapView.removeOverlay(itm)
                crosshairOverlay = null
            }

            31 -> {
                // Type 31 lives in overlayHolder.mapController and is detached from the map in the
                // same way as type 27.
                val itm = overlayHolder ?: return
                val o = itm.mapController ?: return
                remove = mapView.removeOverlay(o)
                itm.mapController = null
            }

            25 -> {
                val itm = compassOverlay ?: return
                remove = mapView.removeOverlay(itm)
                compassOverlay = null
            }

            // marker
            24 -> {
                val itm = markerOverlay ?: return
                remove = mapView.removeOverlay(itm)
                markerOverlay = null
            }

            105 -> {
                val itm = bearingOverlay
                // The field is cleared even when it was already null; remove stays false in that
                // case.
                remove = if (itm != null) mapView.removeOverlay(itm) else false
                bearingOverlay = null
            }

            else -> Unit
        }
        // One redraw per call, and only if MapView reported that something was actually removed.
        if (remove) mapView.redraw()
    }

    /**
     * Maps the stored size name to a dimension in pixels. "small" and "large" pick their own
     * dimensions; any other value, including the default "normal" or an unknown name, gives the
     * normal size. For example, a stored "large" returns CommonDimens.textSizeLarge.
     */
    private fun getTextSize(key: String, defaultValue: String = "normal"): Float {
        val res = appContext.resources
        return when (prefs.getString(key, defaultValue)) {
            "small" -> res.getDimension(DimenRes.textSizeSmall)
            "large" -> res.getDimension(CommonDimens.textSizeLarge)
            else -> res.getDimension(CommonDimens.textSizeNormal)
        }
    }


    fun getOverlay(type: Int): MapOverlay? {
        // Passing null to the vararg gives params a single null element. For the scale bar (type
        // 11), that element is not a Float, so the width falls back to the resource value.
        return getOrCreateOverlay(type, null)
    }


    fun getMarkerOverlay(): LocationOverlay2? {
        // Unlike getOverlay, this getter and the ones below never create an overlay; they return
        // null while the overlay is absent.
        return markerOverlay
    }


    fun getWaypointOverlay(): WaypointOverlay? {
        return waypointOverlay
    }


    fun getRouteOverlay(): P2PRouteOverlay? {
        return routeOverlay
    }


    fun getGpsTrailOverlay(): SearchResultsOverlay? {
        return gpsTrailOverlay
    }


    fun getTrackOverlay(): TrackOverlay? {
        return trackOverlay
    }


    /**
     * Alias of getLocationOverlay.
     */
    fun getMyLocationOverlay(): LocationOverlay? = getLocationOverlay()

    /**
     * Alias of getBboxFrameOverlay.
     */
    fun getBBoxOverlay(): TrimBBoxOverlay? = getBboxFrameOverlay()

    /**
     * Alias of isOverlayActive.
     */
    fun isOverlayEnabled(type: Int): Boolean = isOverlayActive(type)

    fun getLocationOverlay(): LocationOverlay? {
        return locationOverlay
    }


    fun getBboxFrameOverlay(): TrimBBoxOverlay? {
        return bboxFrameOverlay
    }


    /**
     * Most types count as active when their instance exists. Types 11, 27, 28 and 31 also need
     * isVisible to be true. Codes 1, 9, 24, 25, 26, 102, 103 and 104 always return false here,
     * even when their overlay is on the map.
     */
    fun isOverlayActive(type: Int): Boolean {
        return when (type) {
            2 -> waypointOverlay != null
            3 -> trackOverlay != null
            5 -> liveTrackOverlay != null
            6 -> locationOverlay != null
            7 -> gotoOverlay != null
            14 -> markerCircleOverlay != null
            15 -> bboxFrameOverlay != null
            101 -> surfaceImageOverlay != null
            105 -> bearingOverlay != null
            10 -> routeOverlay != null
            // A scale bar that exists but is hidden counts as inactive.
            11 -> bboxOverlay?.isVisible ?: false
            12 -> gridOverlay != null
            27 -> overlayHolder?.mapState?.isVisible == true
            28 -> gpsTrailOverlay?.isVisible ?: false
            29 -> overlayHolder?.layerRegistry != null
            30 -> distanceOverlay != null
            31 -> overlayHolder?.mapController?.isVisible ?: false
            else -> false
        }
    }


    /**
     * Returns true only when the overlay was removed from the map. That happens just for the
     * surface image (type 101) when disabling it. Every other case only toggles isVisible, redraws
     * and returns false. A null overlay returns false without a redraw.
     */
    fun setOverlayEnabled(o: MapOverlay?, enable: Boolean): Boolean {
        if (o == null) {
            return false
        }

        if (!enable) {
            // The type code comes from the overlay's exact class, so a subclass maps to -1 and is
            // only hidden, not removed.
            val type = getTypeCode(o.javaClass)
            if (type == 101) {
                removeOverlay(type)
                return true
            }
        }

        o.isVisible = enable
        mapView.redraw()

        return false
    }

    /**
     * Restores the overlays saved by [saveState] and adds the overlays kept by the
     * overlay holder to the map again.
     */
    fun restoreState(ctx: Context, savedInstanceState: Bundle) {
        // Reads the code list written by saveState and rebuilds each overlay through getOverlay,
        // in saved order. Each overlay then reads its own state under layerName, for example
        // "layer3" for the track overlay.
        savedInstanceState.getIntegerArrayList("overlays")?.apply {
            for (i in this) {
                val itm = getOverlay(i) ?: continue
                itm.restoreState(ctx, savedInstanceState, layerName(i))

                // Track data is reloaded from the repository for each saved id. The list index
                // selects the color through getTrackColorFromPrefs, so tracks keep their colors by
                // position.
                if (itm is TrackOverlay) {
                    val savedTrackIds = itm.savedIds ?: continue
                    val db = TrackRepository.getInstance(ctx)

                    for (idx in savedTrackIds.indices) {
                        val id = savedTrackIds[idx]
                        // A -1 entry is skipped but still uses up its index. For saved ids [5, -1,
                        // 8], track 5 gets index 0 (the preference color) and track 8 gets index 2
                        // (trackColor3).
                        if (id == -1L) continue

                        // Ids the repository no longer resolves are skipped as well.
                        val trackData = db.getTrackData(id) ?: continue
                        itm.addTrack(trackData, getTrackColorFromPrefs(prefs, ctx, idx))
                    }
                }
            }
        }

        // The holder's overlays are not rebuilt here, only attached again: mapState and
        // mapController on the GROUND layer, and layerRegistry through plain addOverlay.
        val itm = overlayHolder ?: return

        itm.mapState?.apply {
            this@MapOverlayManager.mapView.addOverlayAt(this, MapView.OverlayLayer.GROUND)
        }

        itm.mapController?.apply {
            this@MapOverlayManager.mapView.addOverlayAt(this, MapView.OverlayLayer.GROUND)
        }

        itm.layerRegistry?.apply {
            this@MapOverlayManager.mapView.addOverlay(this)
        }
    }

    fun saveState(outState: Bundle) {
        // Collects map overlays first and then view overlays, keeping only view overlays that are
        // MapOverlay. That order becomes the restore order.
        val mapOverlays = mapView.getMapOverlays()
        val viewOverlays = mapView.getViewOverlays().filterIsInstance<MapOverlay>()
        val overlays = ArrayList<MapOverlay>().apply {
            addAll(mapOverlays)
            addAll(viewOverlays)
        }

        val toSave = ArrayList<Int>()
        for (o in overlays) {
            val clazz = o.javaClass
            // The crosshair and the scale bar are matched by exact class and never saved.
            if (CrosshairOverlay::class.java == clazz || ScaleBarOverlay::class.java == clazz) {
                continue
            }

            // A surface image is reset rather than saved, so restoreState never brings it back.
            if (BitmapOverlay::class.java == clazz) {
                (o as BitmapOverlay).onReset()
                continue
            }

            val overlayType = getTypeCode(o.javaClass)
            // Classes getTypeCode does not know (-1) are skipped. Every other overlay writes its
            // state under layerName and adds its code to the list.
            if (overlayType != -1) {
                o.saveState(outState, layerName(overlayType))
                toSave.add(overlayType)
            }
        }

        // restoreState reads this list back under the same "overlays" key.
        outState.putIntegerArrayList("overlays", toSave)
    }

    /**
     * Removes all overlays that are not needed for the passed tracking state flags.
     */
    @Synchronized
    fun removeUnusedOverlays(mode: Int) {
        // Builds the set of codes to keep from the tracking mode. Each flag group that holds under
        // BitFlags.hasFlag adds its own overlay plus the location overlay (6), and KEEP_TYPE_CODES
        // is always added. For example, a mode matching only 528 keeps {7, 6, 1, 11, 9}, so an
        // existing track overlay (3) is removed.
        val toKeep = HashSet<Int>().apply {
            if (BitFlags.hasFlag(mode, 528)) {
                add(7)
                add(6)
            }

            if (BitFlags.hasFlag(mode, 130)) {
                add(5)
                add(6)
            }

            if (BitFlags.hasFlag(mode, 1056)) {
                add(10)
                add(6)
            }

            if (BitFlags.hasFlag(mode, 2112)) {
                add(29)
                add(6)
            }

            addAll(KEEP_TYPE_CODES)
        }

        var removedAny = false
        var recalcWaypointLabels = false

        // Iterates over a copy, so removeOverlay can detach overlays without changing the list
        // being walked.
        val overlays = ArrayList<MapOverlay>().apply {
            addAll(mapView.getMapOverlays())
            addAll(mapView.getViewOverlays().filterIsInstance<MapOverlay>())
        }
        for (o in overlays) {
            val type = getTypeCode(o.javaClass)
            // The waypoint overlay is never removed on the mode alone. Its presence only triggers
            // refreshWaypoints after the loop.
            if (type == 2) {
                recalcWaypointLabels = true
                continue
            }

            if (toKeep.contains(type)) continue
            // Unknown classes map to -1, which is not in toKeep. removeOverlay(-1) then does
            // nothing, but removedAny is still set.
            removeOverlay(type)
            removedAny = true
        }
        if (recalcWaypointLabels) {
            // The non-short-circuit `or` means refreshWaypoints always runs, even when something
            // has already been removed.
            if (refreshWaypoints() or removedAny) removedAny = true
        }

        // A single redraw covers all removals and label recalculation.
        if (removedAny) {
            mapView.redraw()
        }
    }

    /**
     * Time in milliseconds of the last waypoint label recalculation. Starting at 0 lets the first
     * call pass the 10-second check.
     */
    private var lastUpdateTime = 0L
    /**
     * Returns true when labels were recalculated or the empty overlay was removed. Recalculation
     * needs labels enabled, items present, and more than 10000 ms since the last one. For example,
     * with the last recalculation at 100000 and now at 105000, dt is 5000 and nothing happens. An
     * overlay with no items is removed whether or not labels are enabled.
     */
    private fun refreshWaypoints(): Boolean {
        val itm = waypointOverlay ?: return false

        val currTime = System.currentTimeMillis()
        val dt = currTime - lastUpdateTime
        return if (itm.isLabelsEnabled() && itm.hasItems() && dt > 10000L) {
            itm.recalculateLabels()
            lastUpdateTime = currTime
            true
        } else if (!itm.hasItems()) {
            removeOverlay(2)
            true
        } else {
            false
        }
    }

    /**
     * Get a short description of a map overlay.
     *
     */
    fun describeOverlay(ctx: Context, o: MapOverlay?): String {
        // A null overlay gets the generic overlay label.
        if (o == null) {
            return ctx.getString(CommonStrings.overlayLabel)
        }

        // The overlay's own label takes precedence over everything below, which is used only when
        // getLabel returns null.
        val descr = o.getLabel(ctx)
        if (descr != null) return descr

        val type = getTypeCode(o.javaClass)

        return when (type) {
            2 -> {
                // Builds the waypoints label followed by the count in parentheses, for example
                // "<label> (12)".
                val wpCount = (o as WaypointOverlay).waypointCount
                StringBuilder().apply {
                    append(ctx.getString(ResourceIdBlockE.waypointsLabel))
                    append(" (")
                    append(wpCount)
                    append(")")
                }.toString()
            }

            3 -> {
                val trackOverlay = o as TrackOverlay
                val trackIdCnt = trackOverlay.getTrackIdCount()
                val trackDataCnt = trackOverlay.getTrackCount()

                // Quantity strings appear only with more than one track id or track segment. With
                // 1 id and 3 segments, both counts are shown. With 2 ids and 1 segment, only the
                // track count is shown. Otherwise the plain single-track label is used.
                if (trackIdCnt > 1 || trackDataCnt > 1) {
                    val res = ctx.resources
                    StringBuilder().apply {
                        append(ctx.getString(ResourceIdBlockE.tracksLabel))
                        append(" (")
                        append(res.getQuantityString(ResourceIdBlockC.tracksPlural, trackIdCnt, trackIdCnt))
                        if (trackDataCnt > 1) {
                            append(", ")
                            append(res.getQuantityString(ResourceIdBlockC.trackSegmentsPlural, trackDataCnt, trackDataCnt))
                        }
                        append(")")
                    }.toString()
                } else {
                    ctx.getString(CommonStrings.trackLabel)
                }
            }

            5 -> {
                ctx.getString(ResourceIdBlockE.liveTrackLabel)
            }

            6 -> {
                ctx.getString(CommonStrings.locationLabel)
            }

            7 -> {
                ctx.getString(ResourceIdBlockE.gotoLabel)
            }

            // Fixed English text, not a string resource, as for types 103 and 15.
            101 -> "Surface Image"

            10 -> ctx.getString(ResourceIdBlockE.routeLabel)

            9 -> ctx.getString(ResourceIdBlockE.routeLabel)

            103 -> "Center Coords"

            12 -> ctx.getString(ResourceIdBlockE.gridLabel)

            15 -> "BBox"

            // The marker overlay (24) and the CompassOverlay (25) share one label.
            24,
            25 -> ctx.getString(ResourceIdBlockE.markerLabel)

            else -> return ctx.getString(CommonStrings.overlayLabel)
        }
    }


    /**
     * Returns the existing instance for the type, or builds one styled from preferences and
     * resources and attaches it. The lock is the manager itself, shared with removeUnusedOverlays.
     * params is read only for type 11. Unknown codes return null, and types 27, 29 and 31 return
     * null without an overlayHolder.
     */
    @Synchronized
    fun getOrCreateOverlay(type: Int, vararg params: Any?): MapOverlay? {
        val res = appContext.resources
        return when (type) {
            // accuracy
            1 -> {
                accuracyOverlay ?: run {
                    // The accuracy overlay goes to the view-overlay list, and this is the only
                    // creation branch that asks for a redraw straight away.
                    accuracyOverlay = CrosshairOverlay(
                        appContext,
                        res.getDimension(DimenRes.circleRadius),
                        ContextCompat.getColor(appContext, CommonColors.accuracyColor),
                        res.getDimension(CommonDimens.accuracyLineWidth),
                        Color.parseColor("#88ffffff")
                    ).also { mapView.addViewOverlay(it) }
                    mapView.redraw()
                    accuracyOverlay!!
                }
            }

            // route line
            9 -> {
                val itm = routeLineOverlay
                if (itm != null) {
                    // add the existing overlay again in case the map no longer holds a route line overlay
                    if (mapView.getMapOverlays().none { it is RouteOverlay }) {
                        mapView.addOverlay(itm)
                    }
                } else {
                    // A new route line takes the same color and width preferences as the route
                    // overlay (type 10).
                    val color = StyleDefaults.getInstance(appContext).getDefaultInt(prefs, "pref_route_style_color")
                    val lineWidth = StyleDefaults.getRouteLineWidth(appContext, prefs)
                    routeLineOverlay = RouteOverlay(appContext, color, lineWidth, null, true).also {
                        mapView.addOverlay(it)
                    }
                }
                routeLineOverlay
            }

            // route
            10 -> {
                // The start and end icon flags are read once here, with default true. Later
                // changes arrive through onSharedPreferenceChanged.
                routeOverlay ?: run {
                    val color = StyleDefaults.getInstance(appContext).getDefaultInt(prefs, "pref_route_style_color")
                    val lineWidth = StyleDefaults.getRouteLineWidth(appContext, prefs)

                    routeOverlay = P2PRouteOverlay(appContext, color, lineWidth).also {
                        it.setShowStartIcon(prefs.getBoolean("pref_route_style_show_start_icon", true))
                        it.setShowEndIcon(prefs.getBoolean("pref_route_style_show_end_icon", true))
                        mapView.addOverlay(it)
                    }
                    routeOverlay!!
                }
            }

            31 -> {
                val itm = overlayHolder ?: return null

                // Builds the type-31 overlay with the waypoint text size, puts it on the GROUND
                // layer and stores it in the holder, then returns whatever the holder now holds.
                if (itm.mapController == null) {
                    val textSize = getTextSize("wp.textsize", "normal")
                    TrackedDevicesOverlay(appContext, textSize).apply {
                        mapView.addOverlayAt(this, MapView.OverlayLayer.GROUND)
                        itm.mapController = this
                    }
                }
                overlayHolder.mapController
            }

            30 -> {
                distanceOverlay ?: run {
                    distanceOverlay = RouteAlternativesOverlay(appContext).also { mapView.addOverlay(it) }
                    distanceOverlay!!
                }
            }

            102 -> {
                mapTileOverlay ?: run {
                    mapTileOverlay = CitiesOverlay(appContext).also { mapView.addOverlay(it) }
                    mapTileOverlay!!
                }
            }

            // center coordinates
            103 -> {
                centerCoordsOverlay ?: run {
                    centerCoordsOverlay = CenterCoordsOverlay(appContext).also { mapView.addViewOverlay(it) }
                    centerCoordsOverlay!!
                }
            }

            // waypoints
            2 -> {
                // The label config and icon size come from the wp.* preferences. The overlay is
                // attached before the waypoint store listener is registered, so store callbacks
                // always find an overlay to update.
                waypointOverlay ?: run {
                    val textSize = getTextSize("wp.textsize", "normal")
                    val itm = WaypointOverlay(appContext, textSize)
                    val labelConfig = WaypointOverlay.LabelConfig().apply {
                        showCoords = prefs.getBoolean("wp.coords", true)
                        showBearing = prefs.getBoolean("wp.bear", false)
                        showDistance = prefs.getBoolean("wp.dist", false)
                    }
                    itm.setLabelConfig(labelConfig)
                    itm.setLabelsEnabled(prefs.getBoolean("wp.show_name", true))
                    itm.setIconSize(StyleDefaults.getWaypointScale(prefs))
                    itm.setLabelStyle(WaypointOverlay.LabelStyle.Focused)

                    mapView.addOverlay(itm)
                    itm.also { waypointOverlay = it }
                    registerWaypointListener()
                    itm
                }
            }

            // tracks
            3 -> {
                // The `return` inside run exits getOrCreateOverlay directly with the new overlay.
                // The field and the track listener are set inside apply, after the overlay has
                // been added to the map.
                trackOverlay ?: run {
                    val lineColor =
                        prefs.getInt("pref_track_style_color", ContextCompat.getColor(appContext, ColorRes.trackDefault))
                    val lineWidth = StyleDefaults.getTrackLineWidth(appContext, prefs)

                    return TrackOverlay(
                        appContext,
                        WaypointIcons.WaypointType.TrackStart,
                        WaypointIcons.WaypointType.TrackEnd,
                        lineColor,
                        lineWidth
                    ).apply {
                        setShowStart(prefs.getBoolean("pref_track_style_show_start_icon", true))
                        setShowEnd(prefs.getBoolean("pref_track_style_show_end_icon", true))
                        mapView.addOverlay(this)
                        registerTrackListener()
                        trackOverlay = this
                    }
                }
            }

            14 -> {
                markerCircleOverlay ?: run {
                    markerCircleOverlay = CircleOverlay(appContext).also {
                        mapView.addOverlay(it)
                    }
                    markerCircleOverlay!!
                }
            }

            104 -> {
                crosshairOverlay ?: run {
                    crosshairOverlay = LabelOverlay(appContext).also { mapView.addOverlay(it) }
                    crosshairOverlay!!
                }
            }

            // live track
            5 -> {
                // An existing live-track overlay is re-checked against the style preference, and
                // updateLiveTrackStyle may replace it. Reading the field afterwards returns the
                // possibly new instance.
                if (liveTrackOverlay == null) {
                    createLiveTrackStyle(res).let {
                        mapView.addOverlay(it)
                        liveTrackOverlay = it
                    }
                } else {
                    updateLiveTrackStyle()
                }

                liveTrackOverlay!!
            }

            // goto
            7 -> {
                gotoOverlay ?: run {
                    gotoOverlay = GotoOverlay(
                        appContext,
                        WaypointIcons.WaypointType.TrackEnd,
                        ContextCompat.getColor(appContext, ColorRes.trackColor1),
                        res.getDimension(ResourceIdSetB.gotoLineWidth),
                        true
                    ).also { mapView.addOverlay(it) }
                    gotoOverlay!!
                }
            }

            // location
            6 -> {
                // The location overlay is placed on the TOPMOST layer, with its radius and color
                // taken from the location style preferences.
                if (locationOverlay == null) {
                    locationOverlay = LocationOverlay(appContext).also { itm ->
                        itm.setRadius(StyleDefaults.getLocOverlayLineWidth(appContext, prefs))
                        itm.setColor(
                            prefs.getInt(
                                "pref_loc_overlay_style_color",
                                ContextCompat.getColor(appContext, ColorRes.locationOverlay)
                            )
                        )

                        mapView.addOverlayAt(itm, MapView.OverlayLayer.TOPMOST)
                    }
                }

                locationOverlay!!
            }

            // marker
            24 -> {
                // The marker overlay uses the "mrkr.textsize" preference with the default
                // "normal", and goes on the TOPMOST layer.
                if (markerOverlay == null) {
                    val textSize = getTextSize("mrkr.textsize")
                    markerOverlay = LocationOverlay2(
                        appContext,
                        ContextCompat.getColor(appContext, CommonColors.markerColor),
                        res.getDimension(DimenRes.markerCircleRadius),
                        textSize,
                        appContext.getString(ResourceIdBlockE.markerFormat),
                        appContext.getString(ResourceIdBlockE.markerFormatAlt),
                        appContext.getString(ResourceIdBlockE.markerFallbackText)
                    ).also {
                        mapView.addOverlayAt(it, MapView.OverlayLayer.TOPMOST)
                    }
                }

                markerOverlay!!
            }

            25 -> {
                // The CompassOverlay is scaled like waypoint icons and placed on the TOPMOST
                // layer.
                if (compassOverlay == null) {
                    compassOverlay = CompassOverlay(appContext).also { o ->
                        o.setScale(StyleDefaults.getWaypointScale(prefs))
                        mapView.addOverlayAt(o, MapView.OverlayLayer.TOPMOST)
                    }
                }

                compassOverlay!!
            }

            // scale bar
            11 -> {
                bboxOverlay ?: run {
                    val textSize = res.getDimensionPixelOffset(DimenRes.scaleBarTextSize)
                    val width = params.getOrNull(0)
                    // A width is taken from params only when exactly one Float is passed.
                    // getOrCreateOverlay(11, 120f) gives width 120f; getOverlay(11) passes a
                    // single null, so the resource width is used.
                    val scaleBarWidth = if (params.size == 1 && width is Float) {
                        width
                    } else {
                        res.getDimension(DimenRes.scaleBarWidth)
                    }
                    val segSize = res.getDimension(DimenRes.scaleBarSegment)

                    // The bar height depends on EdgeToEdge2.isEnabled(): the frame line width when
                    // it is enabled, otherwise the scaleBarWidth dimension.
                    val scaleBarHeight = if (EdgeToEdge2.isEnabled()) {
                        res.getDimension(DimenRes.frameLineWidth)
                    } else {
                        res.getDimension(DimenRes.scaleBarWidth)
                    }

                    ScaleBarOverlay(
                        appContext,
                        textSize,
                        scaleBarHeight,
                        scaleBarWidth,
                        segSize,
                        1
                    ).apply {
                        mapView.addViewOverlay(this)
                        bboxOverlay = this
                    }
                }
            }

            // bounding box
            15 -> {
                bboxFrameOverlay ?: run {
                    // getDimensionPixelSize rounds the frame line width to whole pixels for
                    // TrimBBoxOverlay.
                    val line = res.getDimensionPixelSize(DimenRes.frameLineWidth)

                    TrimBBoxOverlay(
                        line,

                        Color.parseColor("#66000000"),
                        Color.parseColor("#ff3333cc"),
                        res.getDimension(DimenRes.circleRadius)
                    ).apply {
                        bboxFrameOverlay = this
                        mapView.addOverlay(this)
                    }
                }
            }

            26 -> {
                // Type 26 is added with plain addOverlay; removeOverlay(26) resets it.
                if (attributionOverlay == null) {
                    attributionOverlay = PathEditOverlay(appContext, null).also { mapView.addOverlay(it) }
                }
                attributionOverlay!!
            }

            27 -> {
                val itm = overlayHolder ?: return null

                // Type 27 is stored in the holder, so it is built only while holder.mapState is
                // null. It goes on the GROUND layer.
                if (itm.mapState == null) {
                    MapStateHolder(appContext).apply {
                        mapView.addOverlayAt(this, MapView.OverlayLayer.GROUND)
                        itm.mapState = this
                    }
                }
                itm.mapState
            }

            28 -> {
                // Type 28 is built once and attached with addOverlay. isOverlayActive also
                // requires it to be visible.
                if (gpsTrailOverlay == null) {
                    gpsTrailOverlay = SearchResultsOverlay(appContext).also { mapView.addOverlay(it) }
                }
                gpsTrailOverlay!!
            }

            29 -> {
                val itm = overlayHolder ?: return null

                // The navigation route overlay takes its color and width from the route_nav
                // preferences. It is stored in holder.layerRegistry, which is the overlay
                // onNavigationUpdate feeds.
                if (itm.layerRegistry == null) {
                    NavigableRouteOverlay(appContext).also {
                        it.setColor(
                            prefs.getInt("pref_route_nav_style_color", NavigableRouteOverlay.getDefaultColor(appContext))
                        )
                        it.setLineWidth(StyleDefaults.getRouteNavLineWidth(appContext, prefs))
                        mapView.addOverlay(it)
                        itm.layerRegistry = it
                    }
                }

                itm.layerRegistry
            }

            // grid
            12 -> {
                if (gridOverlay == null) {
                    // The coordinate format is parsed from list_gridoverlay_type with the default
                    // "latlon". The grid goes on the GROUND layer.
                    val type = StyleDefaults.parseCoordFormat(prefs.getString("list_gridoverlay_type", "latlon"))
                    gridOverlay = CoordinateLayer(appContext, type).also { layer ->
                        layer.setLabelSize(StyleDefaults.getGridLabelSize(appContext, prefs))
                        layer.setLineColor(StyleDefaults.getGridLineColor(appContext, prefs))
                        layer.setLineWidth(StyleDefaults.getGridLineWidth(appContext, prefs))

                        mapView.addOverlayAt(layer, MapView.OverlayLayer.GROUND)
                    }
                }
                gridOverlay!!
            }

            // surface image
            101 -> {
                surfaceImageOverlay ?: run {
                    // If the constructor throws, the field stays null and null is returned, so a
                    // later call tries again. The failure is only logged.
                    try {
                        val itm = BitmapOverlay(appContext)
                        surfaceImageOverlay = itm
                        mapView.addOverlay(itm)
                    } catch (e: Exception) {
                        ErrorLog.log(e)
                    }
                    surfaceImageOverlay
                }
            }

            105 -> {
                // The bearing overlay is attached with addOverlay on first use.
                bearingOverlay ?: run {
                    bearingOverlay = BearingOverlay(appContext).also {
                        mapView.addOverlay(it)
                    }
                    bearingOverlay
                }
            }

            else -> null
        }
    }

    /**
     * Call this method if the location has changed.
     */
    fun onLocationUpdate(loc: Location?, gpsOrientation: Orientation?, forceRecording: Boolean) {
        // Every location update makes sure the location overlay exists, so it is created even
        // while no tracking mode asks for it.
        if (locationOverlay == null) {
            getOverlay(6) // make sure the location overlay is instantiated..
        }

        // Only a visible location overlay is updated. A null location still passes the orientation
        // through.
        if (locationOverlay?.isVisible == true) {
            locationOverlay?.apply {
                loc?.let { setLocation(it) }
                setOrientation(gpsOrientation)
            }
        }

        // These overlays receive only non-null locations, and only when they already exist and are
        // visible; none of them is created here.
        loc?.apply {
            if (gotoOverlay?.isVisible == true) gotoOverlay?.setCurrentLocation(loc)
            if (liveTrackOverlay?.isVisible == true) liveTrackOverlay?.onLocationUpdate(loc, gpsOrientation, forceRecording)
            if (routeOverlay?.isVisible == true) routeOverlay?.setLocation(loc)
            if (markerOverlay?.isVisible == true) markerOverlay?.updateLocation(loc)
        }
    }

    /**
     * Call to update map display based on navigation update info's.
     */
    fun onNavigationUpdate(navigationUpdateInfo: NavigationUpdateInfo) {
        // markHandled is called only when the navigation route overlay exists in the holder;
        // otherwise the info is left unhandled.
        val itm = overlayHolder ?: return
        itm.layerRegistry?.apply {
            update(navigationUpdateInfo)
            navigationUpdateInfo.markHandled()
        }
    }

    fun getEnabledOverlayIds(): List<Int> {
        // Only the grid is reported, and only while it is visible.
        return ArrayList<Int>().apply {
            if (gridOverlay?.isVisible == true) {
                add(12)
            }
        }
    }

    /**
     * Called with the ids of deleted waypoints or tracks.
     */
    override fun onItemsDeleted(type: RouteChangeListener.ItemType, ids: LongArray) {
        // Waypoint ids go to the waypoint overlay only when the array is not empty. Track ids are
        // forwarded even when empty, and other item types are ignored.
        when (type) {
            ItemType.WAYPOINT -> {
                if (ids.isNotEmpty()) {
                    removeWaypoints(ids.toList())
                }
            }

            ItemType.TRACK -> trackOverlay?.removeTracks(ids)
            else -> return
        }
    }

    override fun onItemsAdded(type: RouteChangeListener.ItemType, ids: LongArray) {
        when (type) {
            ItemType.WAYPOINT -> {
                // Each added waypoint is reloaded through removeWaypoint, which updates it in the
                // overlay, and one redraw follows. The redraw happens even when no waypoint
                // overlay exists.
                if (ids.isEmpty()) return

                for (id in ids) {
                    removeWaypoint(appContext, id)
                }
                mapView.redraw()
            }

            else -> return
        }

    }

    /**
     * Return the map and view overlays whose type is not one of the always kept types.
     */
    /**
     * Adds [points] as a new segment to the stored track of [trackInfo] (its id).
     *
     * @return the track id, or -1 if nothing was added.
     */
    fun appendTrackPoints(trackInfo: geo.RouteInfo, points: List<GeoPoint>): Long =
        TrackRepository.getOrCreate(appContext).appendTrackPoints(trackInfo.id, points)

    /**
     * Stores [route] (its points) as a new track.
     *
     * @return the id of the new track, or -1 if nothing was stored.
     */
    fun saveTrack(route: geo.RouteResult): Long =
        TrackRepository.getOrCreate(appContext).insertRouteAsTrack(route)

    /**
     * Returns map overlays first and then view overlays whose code is not in KEEP_TYPE_CODES.
     * Classes unknown to getTypeCode (-1) are included.
     */
    fun getPersistableOverlays(): ArrayList<MapOverlay> {
        return ArrayList<MapOverlay>().apply {
            for (o in mapView.getMapOverlays()) {
                if (isRemovable(o)) add(o)
            }

            for (o in mapView.getViewOverlays().filterIsInstance<MapOverlay>()) {
                if (isRemovable(o)) add(o)
            }
        }
    }

    private fun isRemovable(o: MapOverlay): Boolean {
        val type = getTypeCode(o.javaClass)
        // Checks the type code against KEEP_TYPE_CODES; -1 is never in it.
        return !(type in KEEP_TYPE_CODES)
    }

    private fun layerName(type: Int): String {
        // Bundle key prefix for an overlay's own state, for example "layer12" for the grid.
        return "layer$type"
    }

    /**
     * Adjusts the overlays to the passed tracking service state flags.
     */
    fun onTrackingEvent(
        service: TrackingService.TrackingBinder?,
        mode: Int,
        trackId: Int
    ) {
        // The live track follows three exclusive branches. 128 creates it if needed, calls
        // onTrackingStarted and ensures the location overlay. 256 pauses it. Without 2, an active
        // live track is removed. getOverlay(5) never returns null, so the cast holds.
        if (BitFlags.hasFlag(mode, 128)) {
            val o = getOverlay(5) as LiveTrackStyle
            o.onTrackingStarted()
            // make sure the location overlay is shown
            getOverlay(6)
        } else if (BitFlags.hasFlag(mode, 256)) {
            val o = getOverlay(5) as LiveTrackStyle
            o.onTrackingPaused()
        } else if (!BitFlags.hasFlag(mode, 2) && isOverlayActive(5)) {
            removeOverlay(5)
        }

        // The goto target is set only when the service reports both a location and a name. The
        // location overlay is ensured whenever a service is present. A RemoteException is logged,
        // and the later flag checks still run.
        if (BitFlags.hasFlag(mode, 512)) {
            try {
                service?.apply {
                    val gotoLocation = getGotoLocation()
                    val gotoName = getRouteName()
                    if (gotoLocation != null && gotoName != null) {
                        val o = getOverlay(7) as GotoOverlay
                        o.setTarget(gotoLocation, gotoName)
                    }
                    getOverlay(6)
                }
            } catch (e: RemoteException) {
                ErrorLog.log(e)
            }
        } else if (!BitFlags.hasFlag(mode, 16) && isOverlayActive(7)) {
            // Runs only when neither 512 nor 16 holds.
            removeOverlay(7)
        }

        // With 1024, the route overlay is created if needed and given the service's route point; a
        // null point leaves it untouched.
        if (BitFlags.hasFlag(mode, 1024)) {
            try {
                service?.apply {
                    val routePoint = getRoutePoint()
                    if (routePoint != null) {
                        (getOverlay(10) as P2PRouteOverlay?)?.setSelectedPoint(routePoint)
                    }
                }
            } catch (e: RemoteException) {
                ErrorLog.log(e)
            }
        } else if (!BitFlags.hasFlag(mode, 32) && isOverlayActive(10)) {
            getOverlay(10) as P2PRouteOverlay
            // Runs when neither 1024 nor 32 holds while a route overlay exists. The overlay stays
            // on the map, with no point selected.
            routeOverlay?.setSelectedPoint(null)
        }

        if (BitFlags.hasFlag(mode, 4096)) {
            // With 4096, only the location overlay is ensured.
            getOverlay(6)
        }

        if (mode == 0) {
            // A mode of exactly 0 clears the location overlay's orientation.
            locationOverlay?.setOrientation(null)
        }
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Each key restyles only an overlay that already exists. The only exception is
        // cb_gridoverlay_enabled, which can create the grid.
        if (prefs == null || key == null) return

        when (key) {
            "pref_loc_overlay_style_color" -> {
                locationOverlay?.setColor(
                    prefs.getInt(
                        "pref_loc_overlay_style_color",
                        ContextCompat.getColor(appContext, ColorRes.locationOverlay)
                    )
                )
            }

            "pref_loc_overlay_style_line_width_int" -> {
                locationOverlay?.setRadius(StyleDefaults.getLocOverlayLineWidth(appContext, prefs))
            }

            "pref_track_style_color" -> {
                // Only the first track id is recolored. Tracks at later indexes keep the colors
                // given by getTrackColorFromPrefs.
                trackOverlay?.let { itm ->
                    itm.getTrackIds()?.apply {
                        if (isNotEmpty()) {
                            val color = prefs.getInt(key, ContextCompat.getColor(appContext, ColorRes.trackColor1))
                            itm.setTrackColor(first(), color)
                        }
                    }
                }
            }

            "pref_track_style_line_width_int" -> {
                trackOverlay?.setLineWidth(StyleDefaults.getTrackLineWidth(appContext, prefs))
            }

            "pref_track_style_show_start_icon" -> trackOverlay?.setShowStart(prefs.getBoolean(key, true))
            "pref_track_style_show_end_icon" -> trackOverlay?.setShowEnd(prefs.getBoolean(key, true))
            "pref_live_track_style_line_width_int" -> {
                liveTrackOverlay?.let { itm ->
                    itm.setLineWidth(StyleDefaults.getLiveTrackLineWidth(appContext, prefs))
                }
            }

            "pref_live_track_style_color" -> {
                liveTrackOverlay?.let { itm ->
                    val color =
                        prefs.getInt(key, ContextCompat.getColor(appContext, ColorRes.trackColor1))
                    itm.setColor(color)
                }
            }

            "pref_live_track_style_show_start_icon" -> {
                liveTrackOverlay?.let { itm ->
                    itm.setShowStartIcon(prefs.getBoolean(key, true))
                }
            }

            "pref_route_style_color" -> {
                routeOverlay?.let { itm ->
                    val color = prefs.getInt(key, ContextCompat.getColor(appContext, ColorRes.routeDefault))
                    // The new color is applied to line index 0 of the route overlay.
                    itm.setLineColor(0, color)
                }
            }

            "pref_route_style_line_width_int" -> {
                routeOverlay?.setStrokeWidth(StyleDefaults.getRouteLineWidth(appContext, prefs))
            }

            "pref_route_style_show_start_icon" -> {
                routeOverlay?.setShowStartIcon(prefs.getBoolean(key, true))
            }

            "pref_route_style_show_end_icon" -> {
                routeOverlay?.setShowEndIcon(prefs.getBoolean(key, true))
            }

            "pref_route_nav_style_color" -> {
                overlayHolder?.layerRegistry?.setColor(
                    prefs.getInt(key, NavigableRouteOverlay.getDefaultColor(appContext))
                )
            }

            "pref_route_nav_style_line_width_int" -> {
                overlayHolder?.layerRegistry?.setLineWidth(StyleDefaults.getRouteNavLineWidth(appContext, prefs))
            }

            "pref_live_track_style_type_bc" -> updateLiveTrackStyle()
            "wp.coords" -> waypointOverlay?.getLabelConfig()?.showCoords = prefs.getBoolean("wp.coords", true)
            "wp.alt" -> waypointOverlay?.getLabelConfig()?.showAlt = prefs.getBoolean("wp.alt", true)
            "wp.bear" -> waypointOverlay?.getLabelConfig()?.showBearing = prefs.getBoolean("wp.bear", false)
            "wp.dist" -> waypointOverlay?.getLabelConfig()?.showDistance = prefs.getBoolean("wp.dist", false)
            "wp.show_name" -> waypointOverlay?.setLabelsEnabled(prefs.getBoolean("wp.show_name", true))

            "wp.textsize" -> waypointOverlay?.setTextSize(getTextSize("wp.textsize"))

            "wp.size_100" -> waypointOverlay?.setIconSize(StyleDefaults.getWaypointScale(prefs))

            "mrkr.textsize" -> markerOverlay?.setTextSize(getTextSize("mrkr.textsize"))
            "cb_gridoverlay_enabled" -> {
                // When true, the grid is created or fetched and made visible. When false, it is
                // removed only if it exists.
                if (prefs.getBoolean("cb_gridoverlay_enabled", false)) {
                    getOverlay(12)?.isVisible = true
                } else if (gridOverlay != null) {
                    removeOverlay(12)
                }
            }

            "list_gridoverlay_type" -> {
                // An existing grid switches coordinate format in place, without being rebuilt.
                val type = StyleDefaults.parseCoordFormat(prefs.getString(key, "latlon"))
                gridOverlay?.setCoordinateType(type)
            }

            "list_gridoverlay_labelsize" -> {
                gridOverlay?.setLabelSize(StyleDefaults.getGridLabelSize(appContext, prefs))
            }

            "pref_gridoverlay_line_color" -> {
                gridOverlay?.setLineColor(StyleDefaults.getGridLineColor(appContext, prefs))
            }

            "pref_gridoverlay_line_width" -> {
                gridOverlay?.setLineWidth(StyleDefaults.getGridLineWidth(appContext, prefs))
            }
        }
    }

    /**
     * Replaces the live-track overlay only when its class disagrees with the preference: a
     * FixedLiveTrackStyle while the preference is false, or a LiveTrackOverlay while it is true.
     * For example, turning the preference on while a LiveTrackOverlay is shown detaches it and
     * attaches a new FixedLiveTrackStyle. Without an existing overlay, nothing is created.
     */
    private fun updateLiveTrackStyle() {
        val res = appContext.resources
        val current = liveTrackOverlay ?: return
        val isFixedStyle = prefs.getBoolean("pref_live_track_style_type_bc", false)

        if ((!isFixedStyle && current is FixedLiveTrackStyle) || (isFixedStyle && current is LiveTrackOverlay)) {
            // The old instance is detached without onReset, and the replacement is built fresh by
            // createLiveTrackStyle.
            mapView.removeOverlay(current)
            liveTrackOverlay = createLiveTrackStyle(res).also { mapView.addOverlay(it) }
        }
    }

    /**
     * The fixed style takes the color, the display density and the start icon type, but not the
     * line width or the show-start preference. The other style takes the line width and the
     * show-start preference.
     */
    private fun createLiveTrackStyle(res: Resources): LiveTrackStyle {
        val isFixedStyle = prefs.getBoolean("pref_live_track_style_type_bc", false)
        val color = prefs.getInt(
            "pref_live_track_style_color",
            ContextCompat.getColor(appContext, ColorRes.liveTrackDefault)
        )
        if (isFixedStyle) {
            return FixedLiveTrackStyle(
                appContext,
                color,
                res.displayMetrics.density,
                WaypointIcons.WaypointType.TrackStart
            )
        }
        val lineWidth = StyleDefaults.getLiveTrackLineWidth(appContext, prefs)
        val overlay: LiveTrackStyle =
            LiveTrackOverlay(appContext, color, lineWidth, WaypointIcons.WaypointType.TrackStart)
        overlay.setShowStartIcon(prefs.getBoolean("pref_live_track_style_show_start_icon", true))
        return overlay
    }

    /**
     * KEEP_TYPE_CODES lists the codes 1, 11 and 9, which removeUnusedOverlays always keeps and
     * isRemovable never reports.
     */
    companion object {
        // overlay types that are never removed automatically
        private val KEEP_TYPE_CODES = listOf(1, 11, 9)

        /**
         * Matches the exact runtime class, so subclasses and unlisted classes such as
         * PathEditOverlay or TrackedDevicesOverlay give -1. Both live-track classes share code 5.
         */
        private fun getTypeCode(clazz: Class<*>): Int {
            return when (clazz) {
                CrosshairOverlay::class.java -> 1

                WaypointOverlay::class.java -> 2

                TrackOverlay::class.java -> 3

                FixedLiveTrackStyle::class.java,
                LiveTrackOverlay::class.java -> 5

                LocationOverlay::class.java -> 6

                GotoOverlay::class.java -> 7

                RouteOverlay::class.java -> 9

                P2PRouteOverlay::class.java -> 10

                NavigableRouteOverlay::class.java -> 29

                RouteAlternativesOverlay::class.java -> 30

                ScaleBarOverlay::class.java -> 11

                CoordinateLayer::class.java -> 12

                BitmapOverlay::class.java -> 101

                CitiesOverlay::class.java -> 102

                CenterCoordsOverlay::class.java -> 103

                LocationOverlay2::class.java -> 24

                CompassOverlay::class.java -> 25

                TrimBBoxOverlay::class.java -> 15

                CircleOverlay::class.java -> 14

                MapStateHolder::class.java -> 27

                SearchResultsOverlay::class.java -> 28

                LabelOverlay::class.java -> 104

                BearingOverlay::class.java -> 105

                else -> -1
            }
        }

        /**
         * Get the default track color for the index, taken modulo 4.
         */
        fun getDefaultTrackColor(ctx: Context, index: Int): Int {
            // The index wraps every four tracks: index 6 gives 6 % 4 = 2, so trackColor3. A
            // negative index leaves a negative remainder, for example -1 % 4 = -1, which falls to
            // else and gives trackColor1.
            return when (index % 4) {
                0 -> ContextCompat.getColor(ctx, ColorRes.trackColor1)
                1 -> ContextCompat.getColor(ctx, ColorRes.trackColor2)
                2 -> ContextCompat.getColor(ctx, ColorRes.trackColor3)
                3 -> ContextCompat.getColor(ctx, ColorRes.trackColor4)
                else -> ContextCompat.getColor(ctx, ColorRes.trackColor1)
            }
        }

        /**
         * Get the track color for the index, taken modulo 4.
         * For place 0 the first track color is taken (`pref_track_style_color`) from
         * the shared preferences.
         */
        fun getTrackColorFromPrefs(prefs: SharedPreferences, ctx: Context, index: Int): Int {
            // Indexes 0, 4, 8 and so on use the stored pref_track_style_color, falling back to
            // trackColor1. Index 5 gives remainder 1 and takes trackColor2 from
            // getDefaultTrackColor.
            return when (index % 4) {
                0 -> prefs.getInt("pref_track_style_color", ContextCompat.getColor(ctx, ColorRes.trackColor1))
                else -> getDefaultTrackColor(ctx, index)
            }
        }
    }
}
