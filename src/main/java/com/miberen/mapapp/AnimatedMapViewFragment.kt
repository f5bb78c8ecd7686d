/*
 * Hosts a tile map view that starts at a waypoint or point passed in the fragment arguments, plays
 * a zoom animation once the map is attached, and then lets callers show routes, route segments and
 * a bounding-box mask. onCreate reads the arguments and registers with the shared WaypointStore.
 * onCreateView resolves the tile layer, starts tile loading and adds the route, segment and
 * waypoint overlays. onMapViewAttached runs queued work and marks the map as ready. Map actions
 * requested before that point are chained by runWhenMapReady and replayed in request order.
 * Waypoint additions reported by the store refresh the waypoint overlay.
 */
package com.miberen.mapapp

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint2
import geo.Waypoint
import app.bulkdownload.LayerRepository
import app.bulkdownload.WaypointStore
import app.overlay.BoundingBoxOverlay
import app.projection.Projection
import res.Dimens
import app.util.ErrorLog
import app.util.GeoUtils
import app.waypoints.WaypointOverlay
import java.util.UUID
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class AnimatedMapViewFragment : Fragment(), TileMapViewCallback, RouteChangeListener {

    lateinit var mapView: ScreenTileMapSurfaceView
    private lateinit var favButton: FloatingActionButton
    private lateinit var mapLabelViewGroup: ViewGroup
    private lateinit var mapLabelTextView: TextView
    private lateinit var waypointManager: WaypointStore
    /**
     * Start position for the map; a start waypoint in the arguments replaces it with the
     * waypoint's own point.
     */
    private var startPoint: GeoPoint? = null
    private var startWaypoint: Waypoint? = null
    private lateinit var waypointOverlay: WaypointOverlay
    /**
     * These overlays are only created in onCreateView when a tiled layer is found, so using them
     * before that, or when no layer resolved, throws.
     */
    lateinit var routeOverlay: P2PRouteOverlay
        private set
    lateinit var routeDebugOverlay: SegmentOverlay
    /**
     * Created by the first bbox request and reused by later ones; it is cleared in onDestroyView
     * so the next view gets a new overlay.
     */
    private var maskOverlay: BoundingBoxOverlay? = null

    private var layerRef: LayerRepository.LayerId? = null

    var externalClickListener: View.OnClickListener? = null
    private var label: CharSequence? = null

    /**
     * Set in onMapViewAttached and cleared in onDestroyView; while false, map actions are queued
     * and label changes only stored.
     */
    private var mapViewReady = false
    private var pendingPreviewAction: TileMapPreviewFragment.MapAction? = null

    /**
     * Zoom range for the intro animation; onMapViewAttached clamps it to the layer's levels and
     * keeps the clamped values.
     */
    private var zoomStart = 8.0
    private var zoomEnd = 12.0

    private val valueCache: HashMap<Any, Any> = HashMap()

    private var idCounter = 1L

    private var waypointMapIconId: Int = -1

    private val recordedPoints: ArrayList<GeoPoint?> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A layer reference is built when either key is present; a missing id becomes -1, and a
        // malformed UUID string makes UUID.fromString throw.
        arguments?.let { bundle ->
            if (bundle.containsKey("layerId") || bundle.containsKey("layerUUID")) {
                layerRef = LayerRepository.LayerId(
                    bundle.getLong("layerId", -1),
                    bundle.getString("layerUUID")?.let { UUID.fromString(it) })
            }
            if (bundle.containsKey("zoomStart")) {
                zoomStart = bundle.getDouble("zoomStart")
            }
            if (bundle.containsKey("zoomEnd")) {
                zoomEnd = bundle.getDouble("zoomEnd")
            }
            if (bundle.containsKey("wpMapIconId")) {
                waypointMapIconId = bundle.getInt("wpMapIconId")
            }
            if (bundle.containsKey("startPos")) {
                startPoint = bundle.getParcelable("startPos")
            }
            // Read after startPos, so a start waypoint replaces any start position given alongside
            // it and also becomes startWaypoint.
            if (bundle.containsKey("startWp")) {
                val startWp = bundle.getParcelable<Waypoint>("startWp")
                if (startWp != null) {
                    startPoint = startWp.point
                    startWaypoint = startWp
                }
            }
        }

        val ctx = requireContext()
        waypointManager = WaypointStore.getOrCreate(ctx)
        // This registration is undone in onDestroy.
        waypointManager.addListener(this)
    }

    /**
     * The touch callbacks do nothing and report each event as not handled.
     */
    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        return false
    }


    override fun onLongPress(x: Float, y: Float): Boolean {
        return false
    }

    override fun onTouchMove(event: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEnd(event: MotionEvent) = Unit

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(Layouts.frag_animated_mapview, container, false)
        mapView = view.findViewById(ViewIds.mapview)
        favButton = view.findViewById(ViewIds.bt_fav)
        mapLabelViewGroup = view.findViewById(ViewIds.map_label_container)
        mapLabelTextView = view.findViewById(ViewIds.tv_map_label)
        // A label set before the view existed is shown here, because setMapLabel only touches the
        // views once the map is ready.
        label?.let { text ->
            if (!text.isBlank()) {
                updateMapLabel(text)
            }
        }

        val ctx = requireContext()

        // Without a layer in the arguments, the id stored under the preference key is used, or -1
        // when none is stored.
        if (layerRef == null) {
            layerRef = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(
                "map.layer.id", -1
            ).let { id -> LayerRepository.LayerId(id) }
        }
        val rootTileDir = AppUtils.getRootStorageDir(ctx)
        val repository = MapSettings.getSpecifics(ctx).getLegend(ctx)
        // If no tiled layer resolves, tile loading, all overlays, the argument-driven button setup
        // and the favourite click listener are skipped.
        layerRef?.also { ref ->
            repository.getTiledMapLayer(ctx, ref)?.also { tileLayer ->
                val startPos = startWaypoint?.point ?: startPoint ?: GeoPoint(0.0, 0.0)
                mapView.startTileLoad(ctx, rootTileDir, tileLayer, this, startPos, 0)

                // add routing overlay
                routeOverlay = P2PRouteOverlay.create(ctx)
                mapView.addOverlay(routeOverlay)

                // add segment debug overlay
                routeDebugOverlay = SegmentOverlay(ctx)
                mapView.addOverlay(routeDebugOverlay)

                // add waypoint overlay
                waypointOverlay =
                    WaypointOverlay(ctx, ctx.resources.getDimension(Dimens.waypoint_overlay_size))
                mapView.addOverlay(waypointOverlay)

                arguments?.let { bundle ->
                    if (bundle.containsKey("fav_bt_show")) {
                        val show = bundle.getBoolean("fav_bt_show")
                        favButton.visibility = if (show) View.VISIBLE else View.GONE
                    }
                    if (bundle.containsKey("fav_bt_res_id")) {
                        val resId = bundle.getInt("fav_bt_res_id")
                        favButton.setImageResource(resId)
                    }
                    if (bundle.containsKey("rcradius")) {
                        val radius = bundle.getFloat("rcradius", 0f)
                        mapView.roundedCornersRadius = radius
                    }
                }

                favButton.setOnClickListener { onFavoriteButtonClicked(it) }
            }
        }

        view.setOnClickListener { onRootClicked(it) }
        return view
    }

    /**
     * Callback for the fav button click.
     */
    private fun onFavoriteButtonClicked(view: View) {
        (activity as? WaypointActionListener)?.onFavoriteClicked()
    }

    /**
     * Callback for the complete view
     */
    private fun onRootClicked(view: View) {
        // Does nothing when no external listener has been assigned.
        externalClickListener?.onClick(view)
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) = Unit

    override fun onOverzoomChanged(overzoomFactor: Float) = Unit


    override fun onDestroy() {
        super.onDestroy()

        // Undoes the registration made in onCreate.
        waypointManager.removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // mapViewReady is cleared so that actions requested before the next attach are queued
        // again; the mask overlay is dropped because it was added to the released view.
        mapView.release()
        mapViewReady = false
        maskOverlay = null
    }

    /**
     * Update/set the map label in the UI. If the text is empty, hide the label views.
     */
    private fun updateMapLabel(label: CharSequence?) {
        if (label.isNullOrBlank()) {
            mapLabelViewGroup.visibility = View.GONE
        } else {
            mapLabelTextView.text = label
            mapLabelViewGroup.visibility = View.VISIBLE
        }
    }

    /**
     * Show a map label.
     */
    fun setMapLabel(label: CharSequence?) {
        // The text is kept so that a later onCreateView can show it on the new view.
        this.label = label
        if (mapViewReady) {
            updateMapLabel(label)
        }
    }

    /**
     * If the map view is ready instantly invoke the given action. If not add
     * the given action as pending action. It will be applied as soon as the
     * map view is attached.
     */
    private fun runWhenMapReady(r: TileMapPreviewFragment.MapAction) {
        if (mapViewReady) {
            r.applyTo(mapView)
        } else {
            val previous = pendingPreviewAction
            // A second pending action wraps the previous one, so queued actions run in the order
            // they were requested: queuing A and then B yields one action that calls A and then B.
            pendingPreviewAction = if (previous == null) r else object : TileMapPreviewFragment.MapAction {
                override fun applyTo(mapView: ScreenTileMapView2) {
                    previous.applyTo(mapView)
                    r.applyTo(mapView)
                }
            }
        }
    }

    /**
     * Show a bounding box with optional masking outside of it.
     *
     * @param bbox The bounding box to show.
     * @param asMask TRUE the outside will be masked.
     * @param maskColor The masking color.
     * @param fitZoomLevel TRUE the map will be zoomed to fit the bounding box.
     * @param fitCenter TRUE the map will be centered to the box.
     */
    private fun scheduleBboxMask(
        bbox: BoundingBox,
        asMask: Boolean,
        maskColor: Int,
        fitZoomLevel: Boolean,
        fitCenter: Boolean
    ) {
        runWhenMapReady(object : TileMapPreviewFragment.MapAction {
            override fun applyTo(mapView: ScreenTileMapView2) {
                if (fitZoomLevel) {
                    // Zooms one level out from the level that getZoomLevelFor reports for the box.
                    val zoom = mapView.getZoomLevelFor(bbox)
                    mapView.setZoomLevel(zoom - 1)
                }
                if (fitCenter) {
                    mapView.setMapCenter(bbox.getCenter())
                }

                // Only the first call creates the overlay with its mode and colour; later calls
                // just move its box and keep the earlier mode and colour.
                if (maskOverlay == null) {
                    // activity!! throws if the fragment is detached when the action runs.
                    val boxOverlay = BoundingBoxOverlay(activity!!, bbox)
                    if (asMask) {
                        boxOverlay.setMode(BoundingBoxOverlay.DrawMode.MASK)
                        boxOverlay.setColor(maskColor)
                    }
                    mapView.addOverlay(boxOverlay)
                    maskOverlay = boxOverlay
                } else {
                    maskOverlay?.setBbox(bbox)
                }

                mapView.refresh()
            }
        })
    }

    fun showBboxWithMask(bbox: BoundingBox) {
        // Masks the outside of the box without changing zoom or center.
        scheduleBboxMask(bbox, true, Color.parseColor("#66000000"), false, false)
    }

    fun zoomToRoutePoints(routePoints: List<GeoPoint>) {
        runWhenMapReady(object : TileMapPreviewFragment.MapAction {
            override fun applyTo(mapView: ScreenTileMapView2) {
                // The view only moves when setRoute returns a bounding box.
                val routeBbox = routeOverlay.setRoute(routePoints)
                if (routeBbox != null) {
                    mapView.setMapCenter(routeBbox.getCenter())
                    mapView.setZoomLevel(mapView.getZoomLevelFor(routeBbox) - 1)
                    mapView.refresh()
                }
            }
        })

    }

    fun zoomToRoute(routeId: Long) {
        // Nothing happens when loadRoutes returns no bounding box.
        routeOverlay.loadRoutes(longArrayOf(routeId))?.also { boundingBox ->
            // determine max zoom level (min 12)
            val maxZoom = max(
                12, GeoUtils.calcZoomLevelForBbox(
                    boundingBox, 320, 320
                ) + 1
            )
            val listenerList = ListenerList()

            // add zoom animation to the max zoom level
            listenerList.animations.add(
                ZoomAnimation(
                    1500L,
                    maxZoom.toDouble() - 1,
                    maxZoom.toDouble()
                )
            )

            // add center animation
            val startPos = boundingBox.getNorthWestPoint(GeoPoint())
            listenerList.animations.add(
                GreatCircleAnimation(
                    1500L,
                    startPos,
                    boundingBox.getCenter()
                )
            )
            mapView.startAnimation(listenerList)
        }

    }

    /**
     * Zoom to the route segment
     * @param segment The segment (list of geopoints).
     */
    fun zoomToSegment(segment: ArrayList<GeoPoint>) {
        val boundingBox = BoundingBox.fromPointList(segment)
        val cp = boundingBox.getCenter()

        val listenerList = ListenerList()

        // Unlike zoomToRoute, there is no +1 and the floor is 11, so a computed 9 becomes 11.
        val maxZoom = max(
            11, GeoUtils.calcZoomLevelForBbox(
                boundingBox, 320, 320
            )
        )
        // The zoom animation is left out when the map is already at the target level, so only the
        // center moves.
        if (maxZoom != mapView.getZoomLevel()) {
            listenerList.animations.add(
                ZoomAnimation(
                    1500L,
                    mapView.getZoomLevel().toDouble(),
                    maxZoom.toDouble()
                )
            )
        }

        // The center move starts at the current map center, copied into a new point.
        val startPos = GeoPoint()
        mapView.copyMapCenterTo(startPos)
        listenerList.animations.add(
            GreatCircleAnimation(
                1500L,
                startPos,
                cp
            )
        )
        mapView.startAnimation(listenerList)

        // The debug overlay gets the segment right away, without waiting for the animation.
        routeDebugOverlay.setSegmentPoints(segment)
    }

    /**
     * Helper for zooming to a tile layer for showing it's properties.
     *
     * @param newZoom The new zoom level.
     * @param baseScale The tile scale value.
     * @param animated Not evaluated.
     */
    fun applyZoom(newZoom: Int, baseScale: Float, animated: Boolean = false) {
        val layer = mapView.getTiledMapLayer()
        if (layer != null) {
            // A zoom outside the layer's range is ignored entirely, and the base scale is not
            // applied either; with no layer nothing changes.
            if (newZoom >= layer.minZoomLevel && newZoom <= layer.maxZoomLevel) {
                mapView.setBaseScale(baseScale)
                mapView.setZoomLevel(newZoom)
            }
        }
    }

    /**
     * Animate zoom and center.
     * @param newZoom The target zoom level.
     * @param center The new map center.
     */
    fun animateZoomAndCenter(newZoom: Int, center: GeoPoint2) {
        val listenerList = ListenerList()
        // Both animations run for 1500 ms from the current zoom and center; the zoom animation is
        // added even when the level stays the same.
        listenerList.animations.add(ZoomAnimation(1500, mapView.getZoomLevel().toDouble(), newZoom.toDouble()))
        listenerList.animations.add(GreatCircleAnimation(1500, mapView.getMapCenter(), center))
        mapView.startAnimation(listenerList)
    }

    override fun onMapViewAttached(view: MapView) {
        // Actions queued before the attach run first, ahead of the intro animation.
        pendingPreviewAction?.applyTo(mapView)

        // The intro waypoint and the zoom animation only run when a start position was given.
        startPoint?.also {
            startWaypoint?.also {
                waypointOverlay.addWaypoint(it)
                recordedPoints.add(it.point)
            }
            val listenerList = ListenerList()
            listenerList.animations.add(mapView.getTiledMapLayer()?.let { tiledMapLayer ->
                val start = tiledMapLayer.minZoomLevel
                val end = tiledMapLayer.maxZoomLevel
                // Only the integer part is clamped to the layer range and the fraction is kept:
                // with levels 5 to 18, a zoomStart of 3.25 becomes 5.25.
                if (zoomStart < start || zoomStart > end) {
                    var intPart = floor(zoomStart).toInt()
                    val fraction = zoomStart - intPart
                    intPart = max(start, min(floor(zoomStart).toInt(), end))
                    zoomStart = intPart + fraction
                    ErrorLog.logDebug("zoomStart: $zoomStart")
                }

                if (zoomEnd < start || zoomEnd > end) {
                    var intPart = floor(zoomEnd).toInt()
                    val fraction = zoomEnd - intPart
                    intPart = max(start, min(floor(zoomEnd).toInt(), end))
                    zoomEnd = intPart + fraction
                    ErrorLog.logDebug("zoomEnd: $zoomEnd")
                }

                ZoomAnimation(1500, zoomStart, zoomEnd)
            } ?: let {
                ZoomAnimation(1500, zoomStart, zoomEnd)
            })

            mapView.startAnimation(listenerList)
        }

        // Set last, so runWhenMapReady calls made before this point went through the pending
        // chain.
        mapViewReady = true
    }

    override fun onProjectionChanged(newProjection: Projection) = Unit

    override fun onHeadingChanged(heading: Float) = Unit

    override fun onItemsAdded(
        type: RouteChangeListener.ItemType,
        ids: LongArray
    ) {
        // Only the first id is refreshed; the isInitialized check covers views where no tile layer
        // was found and so the overlay was never created.
        if (type == RouteChangeListener.ItemType.WAYPOINT && ids.isNotEmpty() && ::waypointOverlay.isInitialized) {
            waypointManager.getWaypoint(ids.first())?.also { waypoint: Waypoint ->
                waypointOverlay.updateWaypoint(waypoint)
            }
        }
    }

    override fun onItemsSelected(
        type: RouteChangeListener.ItemType,
        ids: LongArray
    ) = Unit

    companion object

    /**
     * Implemented by the host activity to receive favourite button clicks; if the activity does
     * not implement it, the click is ignored.
     */
    interface WaypointActionListener {
        fun onFavoriteClicked()
    }
}
