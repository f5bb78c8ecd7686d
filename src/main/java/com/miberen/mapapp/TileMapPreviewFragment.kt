/*
 * Hosts a small tile-map preview in a fragment and lets callers show tracks, routes, waypoints,
 * features, markers, labels and bounding boxes on it. Work that needs a ready map view is wrapped
 * in a MapAction and passed to runOrQueue. It runs at once when mapReady is set; otherwise it
 * waits in pendingActions until the map view callback's onMapViewAttached runs the queue. The map
 * view is initialized from an InitConfig that is present when onCreateView runs, or later through
 * applyInitConfig or initFromActivity. Touches go through mapViewCallback, and the fragment also
 * serves as MapController for the layer dialog, ignoring the map index in every case.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerRepository
import app.bulkdownload.WaypointStore
import com.miberen.mapapp.ui.SMZoomControls
import geo.BoundingBox
import geo.GeoPoint
import geo.Track
import geo.TrackPoint
import geo.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.overlay.BoundingBoxOverlay
import app.overlay.CrosshairOverlay2
import app.overlay.MapItem
import app.overlay.MapStateHolder
import app.overlay.TrackOverlay
import app.projection.Projection
import app.render.GeometryCollection
import app.util.DeviceUtils
import app.util.DialogHelper
import app.waypoints.WaypointOverlay
import java.io.File

/**
 * Registers itself with the WaypointStore as a RouteChangeListener in onCreate and removes itself
 * in onDestroy. It is the target fragment of the layer dialog, which reaches it through the
 * MapController overrides.
 */
class TileMapPreviewFragment : Fragment(), RouteChangeListener, MapElleRoDialogCallback, MapController {

    /**
     * Told about zoom changes: the parent fragment when the map view reports a new level, and the
     * activity when the zoom buttons are used.
     */
    interface ZoomListener {
        fun onZoomChanged(zoomLevel: Int)
    }

    private lateinit var rootView: RelativeLayout
    internal lateinit var mapView: ScreenTileMapView2
    private lateinit var zoomCtrls: SMZoomControls
    /**
     * Not set up or changed anywhere in this class apart from being bound to the init_label view
     * in onCreateView.
     */
    lateinit var tvInitLabel: TextView
    internal lateinit var tvCenterCoords: TextView
    private lateinit var tvMapLabel: TextView
    /**
     * Nullable because onCreate can run setMapVisible before onCreateView binds the button; the
     * safe calls then change nothing, and only mapVisible is stored.
     */
    private var mapToggleButton: ImageButton? = null
    /**
     * Never set to true in this class, so onTouchEnd only updates the coordinate text if another
     * class in the package sets panEnabled.
     */
    private var panEnabled: Boolean = false

    internal lateinit var coordStringProvider: CoordProvider
    internal lateinit var overlayManager: MapOverlayManager
    internal var initConfig: InitConfig? = null
    private var mapLabel: String? = null

    /**
     * Set only at the end of mapViewCallback.onMapViewAttached; until then runOrQueue puts actions
     * into pendingActions instead of running them.
     */
    internal var mapReady: Boolean = false
    /**
     * Makes applyInitConfig call mapView.initialize only once; later calls change only the
     * settings that apply to a live map.
     */
    private var configApplied: Boolean = false

    var layoutListener: LayoutListener? = null
    private var coordOverlay: CrosshairOverlay2? = null
    internal var waypointOverlay: WaypointOverlay? = null
    private lateinit var waypointManager: WaypointStore
    private var mapVisible = true

    /**
     * A reused GeoPoint that onTouchEnd fills from the map center, so no new object is created on
     * each touch end.
     */
    internal val center = GeoPoint()

    /**
     * FIFO queue of actions waiting for the map view; onMapViewAttached runs them in the order
     * they were added and then empties the list.
     */
    internal var pendingActions = ArrayList<MapAction>()

    /**
     * Work that needs an attached map view; runOrQueue decides whether it runs now or after
     * attachment.
     */
    interface MapAction {
        fun applyTo(mapView: ScreenTileMapView2)
    }

    /**
     * The fragment's own map view callback, used unless InitConfig.mapViewCallback is set when
     * applyInitConfig first initializes the map. It is the only code shown here that sets mapReady
     * and runs pendingActions.
     */
    private val mapViewCallback = object : TileMapViewCallback {
        /**
         * id of the last tapped feature
         */
        private var lastFeatureId = -1L

        /**
         * last focused waypoint
         */
        private var lastWaypoint: Waypoint? = null

        // Refreshes the zoom buttons for the new level before telling a parent fragment that
        // implements ZoomListener.
        override fun onZoomLevelChanged(newZoomLevel: Int) {
            updateZoomControls(newZoomLevel)

            val parent = parentFragment
            if (parent is ZoomListener) {
                parent.onZoomChanged(newZoomLevel)
            }
        }

        override fun onTouchMove(event: MotionEvent): Boolean {
            // Masks out the pointer index bits so that multi-touch down and up events compare
            // against the plain action constants.
            val action = event.action and MotionEvent.ACTION_MASK

            // check if the waypoint overlay (id 2) is active and forward the event to it
            // (a 2nd tap on the focused waypoint clears the focus)
            if (overlayManager.isOverlayActive(2)) {
                // The overlay manager is expected to hold a WaypointOverlay under id 2; the cast
                // throws if it holds some other overlay type.
                val wpOverlay = overlayManager.getOverlay(2) as WaypointOverlay
                if (wpOverlay.onTouchEvent(event)) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        // A second tap on the same waypoint clears focus. Example: tap A, so
                        // focused is A and lastWaypoint was null, and lastWaypoint becomes A. Tap
                        // A again, focused equals lastWaypoint, the focus is cleared and both
                        // become null.
                        var focused = wpOverlay.focused
                        if (focused != null) {
                            if (focused == lastWaypoint) {
                                wpOverlay.clearFocus()
                                focused = null
                            }
                            lastWaypoint = focused

                            mapView.invalidate()
                        }
                    }
                    return true
                }
            }

            // features overlay (id 27)
            if (overlayManager.isOverlayActive(27)) {
                if (action == MotionEvent.ACTION_DOWN) {
                    val mapStateHolder = overlayManager.getOverlay(27) as MapStateHolder
                    val hitFeature = mapStateHolder.findObjectAt(event.x, event.y)
                    if (hitFeature != null) {
                        // Toggles selection by feature id. Example: tap feature 5, it is selected
                        // and lastFeatureId becomes 5. Tap it again, the selection is cleared and
                        // lastFeatureId goes back to -1.
                        if (hitFeature.id == lastFeatureId) {
                            mapStateHolder.clearSelection()
                            lastFeatureId = -1L
                        } else {
                            mapStateHolder.selectById(hitFeature.id)
                            lastFeatureId = hitFeature.id
                        }
                        mapView.invalidate()
                        // notify callback
                        getFeatureSelectedCallback()?.invoke(hitFeature)
                        return true
                    }
                    // A down event that hits no feature clears any selection, and the callback
                    // receives null so listeners can drop their own selection state.
                    mapStateHolder.clearSelection()
                    lastFeatureId = -1L
                    mapView.invalidate()
                    // notify callback
                    getFeatureSelectedCallback()?.invoke(null)
                }
                // Only a hit on a feature consumes the event; misses and all non-down events
                // return false here.
                return false
            }

            // Returns true when there is no InitConfig or interactive is false, and false only
            // when interactive is true. The InitConfig docs describe false as letting touch events
            // pass.
            return initConfig?.interactive != true
        }

        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            // Without a tap handler, single taps are reported as not handled.
            return getTapHandler()?.onSingleTapConfirmed(event) ?: false
        }

        override fun onTouchEnd(event: MotionEvent) {
            // The coordinate label tracks the center only while panning is enabled; the center is
            // read after the gesture ends, not during the move.
            if (isPanEnabled()) {
                mapView.getMapCenter(center)
                tvCenterCoords.text = coordStringProvider.format(center.latitude, center.longitude, " ")
            }
        }

        override fun onLongPress(x: Float, y: Float): Boolean {
            return false
        }

        override fun onProjectionChanged(newProjection: Projection) = Unit

        // Applies InitConfig's center and zoom before the queued actions run, so that actions such
        // as RouteAction or ZoomOutAndCenterCallback can override them.
        override fun onMapViewAttached(view: MapView) {
            initConfig?.let {
                mapView.setMapCenterLatLon(it.lat, it.lon)
                mapView.zoomLevel = it.zoom
            }

            // This loop is the only place queued actions run; mapReady is still false here, so any
            // action that is queued while the loop runs goes into the same list.
            pendingActions.forEach { action -> action.applyTo(mapView) }
            pendingActions.clear()

            (activity as? TileMapViewCallback)?.onMapViewAttached(mapView)
                ?: getExternalCallback()?.onMapViewAttached(mapView)

            mapReady = true
        }

        override fun onHeadingChanged(newHeading: Float) = Unit

        override fun onOverzoomChanged(newOverZoom: Float) = Unit

    }

    private var externalCallback: TileMapViewCallback? = null

    /**
     * Every MapController and dialog method here ignores its map index, because the fragment has
     * only one map view and one overlay manager.
     */
    override fun getMapView(mapViewId: Int): MapView = mapView

    override fun getWaypointOverlayAt(mapViewId: Int): MapOverlayManager = overlayManager

    override fun refreshMapView(mapViewId: Int) = Unit
    override fun onLayersChanged(mapViewId: Int) = Unit

    /**
     * The preview never takes overlay layers and always reports failure, so
     * setTiledOverlayFromLayerInfo fails as well.
     */
    override fun setOverlayLayer(layerInfo: LayerDatabase.LayerRecord, mapViewId: Int): Boolean {
        return false
    }

    override fun getMapLayerId(mapViewId: Int): Long {
        // The current layer's lastModified value serves as its id, and -1 means there is no layer.
        return mapView.tiledMapLayer?.lastModified ?: -1L
    }

    /**
     * Opens the layer by the record's id and swaps it in. It returns true even when there is no
     * context or the layer could not be opened.
     */
    override fun setMapLayer(layerInfo: LayerDatabase.LayerRecord, mapViewId: Int): Boolean {
        val ctx = context
        if (ctx != null) {
            val layer = LayerDatabase.get(ctx).openTiledMapLayer(ctx, LayerRepository.LayerId(layerInfo.id), true, null)
            if (layer != null) {
                mapView.setTiledMapLayer(layer)
                // After 250 ms the tiles are reloaded and the view is redrawn, through
                // invalidateMapView on this fragment.
                mapView.postDelayed({ invalidateMapView(this) }, 250L)
            }
        }
        return true
    }

    // the layer dialog (ElleRoDialog) reaches the preview as its MapController
    override fun getOverlayManager(index: Int): MapOverlayManager = getWaypointOverlayAt(index)
    override fun getLayerIdAt(index: Int): Long = getMapLayerId(index)
    override fun setBaseLayer(layer: LayerDatabase.LayerRecord, index: Int): Boolean {
        // a map that has to be bought stays locked here too, as in the map's layer lists
        if (ExpandableLayersListFragment.topoLayerClasses.contains(layer.className)) {
            val mgr = AppUtils.getPurchaseHandler(requireActivity().application) as ProUpgradeManager
            // A layer with no SKU gives null here, which is not OWNED, so it is blocked just like
            // a SKU that is not owned. Only layers whose class is in topoLayerClasses are checked.
            if (mgr.getSkuForLayer(layer)?.let { mgr.getSkuOwnership(it) } != PurchasableProduct.OwnershipState.OWNED) {
                Toast.makeText(requireContext(), ResourceIdBlockE.TOPO_LAYER_NOT_OWNED, Toast.LENGTH_LONG).show()
                return false
            }
        }
        return setMapLayer(layer, index)
    }
    override fun setTiledOverlayFromLayerInfo(layer: LayerDatabase.LayerRecord, index: Int): Boolean =
        setOverlayLayer(layer, index)
    override fun removeOverlay(index: Int) = Unit
    override fun releaseMapView(index: Int) = Unit

    override fun onItemsDeleted(type: RouteChangeListener.ItemType, ids: LongArray) = Unit

    interface TapHandler {
        fun onSingleTapConfirmed(event: MotionEvent): Boolean
    }
    /**
     * Consulted by mapViewCallback.onSingleTapConfirmed; null makes every single tap unhandled.
     */
    private var tapHandler: TapHandler? = null

    internal var layerState: BoundingBoxOverlay? = null

    /**
     * Receives the tapped MapItem, or null when a tap on the features overlay hits nothing.
     */
    private var featureSelectedCallback: ((MapItem?) -> Unit)? = null

    /**
     * Measured map size, filled in onViewCreated once the map view has been laid out; it stays 0
     * until then.
     */
    var mapWidth: Int = 0
        internal set

    var mapHeight: Int = 0
        internal set

    private var featuresOverlay: MapStateHolder? = null

    /**
     * Views that hideViews hid, so that showHiddenViews brings back only those views and leaves
     * alone the ones that were already hidden.
     */
    private val hiddenViews = ArrayList<View>()

    companion object Holder {
        // Argument keys read in onCreate: an optional label string, and a flag passed to
        // setMapVisible that defaults to true.
        const val KEY_MAP_LABEL = "label"
        const val KEY_SHOW_MAP_TOGGLE_BUTTON = "show_map_toggle_button"
        private const val VISIBILITY_GONE = 8
    }

    internal fun notifyZoomLevel(newZoomLevel: Int) {
        (activity as? ZoomListener)?.onZoomChanged(newZoomLevel)
    }

    internal fun updateZoomControls(zl: Int) {
        val tiledMapLayer = mapView.tiledMapLayer
        // With no layer both bounds count as 0. Example: a layer with min 2 and max 18 at level 18
        // disables zoom in and keeps zoom out enabled; with no layer at level 3, only zoom out is
        // enabled.
        zoomCtrls.setIsZoomInEnabled(zl < (tiledMapLayer?.maxZoomLevel ?: 0))
        zoomCtrls.setIsZoomOutEnabled(zl > (tiledMapLayer?.minZoomLevel ?: 0))
        zoomCtrls.setZoomLevel(zl)
    }

    private fun setToggleButtonVisible(isVisible: Boolean) {
        // A true value only attaches the click listener that opens the layer dialog; it does not
        // change the button's visibility.
        if (isVisible) {
            mapToggleButton?.setOnClickListener {
                showManageDialog(this, it)
            }
        } else {
            mapToggleButton?.visibility = VISIBILITY_GONE
        }
    }

    private fun showManageDialog(fragment: TileMapPreviewFragment, view: View) {
        // Opens the layer dialog with its manage and clear button turned off, and makes this
        // fragment the target with request code 123 so that the dialog can reach it as
        // MapController.
        ElleRoDialog().apply {
            arguments = Bundle().apply {
                putBoolean("show.manage_and_clear.bt", false)
            }
            setTargetFragment(fragment, 123)
        }.also {
            DialogHelper.showDialogFragment(fragment.parentFragmentManager, it)
        }
    }

    fun setMapVisible(visible: Boolean) {
        // Returns early when nothing changes; since mapVisible starts as true, onCreate passing
        // true changes nothing.
        if (visible == mapVisible) return

        if (visible) {
            // The button is brought back only if it is currently gone.
            if (mapToggleButton?.visibility == VISIBILITY_GONE) {
                mapToggleButton?.visibility = View.VISIBLE
            }
        } else {
            mapToggleButton?.visibility = VISIBILITY_GONE
        }

        mapVisible = visible
    }

    /**
     * Try executing this peek if the map is ready - or queue it to pending actions.
     * Pending actions will get executed as soon as the map view got attached
     * ([TileMapViewCallback.onMapViewAttached]).
     */
    internal fun runOrQueue(peek: MapAction) {
        if (mapReady) {
            peek.applyTo(mapView)
        } else {
            pendingActions.add(peek)
        }
    }

    /**
     * All markers added through addMarker share one crosshair overlay: the first call creates and
     * adds it, and later calls only move its target.
     */
    private fun addMarkerAt(ctx: Context, lat: Double, lon: Double): CrosshairOverlay2 {
        if (coordOverlay == null) {
            coordOverlay = CrosshairOverlay2(ctx)
            mapView.addOverlay(coordOverlay!!)
        }

        return coordOverlay!!.also { it.setTarget(lat, lon) }
    }

    fun addMarker(ctx: Context, gp: GeoPoint) = addMarkerAt(ctx, gp.latitude, gp.longitude)

    private fun invalidateMapView(receiver: TileMapPreviewFragment) {
        receiver.mapView.reloadTiles()
        receiver.mapView.invalidate()
    }

    /**
     * Created on first use and added to the map view right away, not queued, so it exists before
     * the queued LayerAttachCallback fills it.
     */
    private fun getOrCreateFeaturesOverlay(): MapStateHolder {
        if (featuresOverlay == null) {
            val overlay = MapStateHolder(requireContext())
            featuresOverlay = overlay
            mapView.addOverlay(overlay)
        }
        return featuresOverlay!!
    }

    /**
     * Set the label string to be displayed on the map view. [null] will hide the label.
     */
    fun setMapLabel(label: String?) {
        mapLabel = label

        // the label view exists only after onCreateView(), which shows a pending label itself
        if (!::tvMapLabel.isInitialized) return

        tvMapLabel.apply {
            // A null label gives empty text and hides the view.
            text = mapLabel ?: ""
            visibility = if (mapLabel != null) View.VISIBLE else VISIBILITY_GONE
        }
    }

    fun showBoundingBox(bbox: BoundingBox) {
        runOrQueue(ZoomOutAndCenterCallback(bbox))
    }

    fun centerMapAt(lat: Double, lon: Double, zoom: Int = 12) {
        // Unlike addMarker, each call adds a new crosshair overlay. Nothing happens if the
        // fragment has no activity when the action runs.
        runOrQueue(object : MapAction {
            override fun applyTo(mapView: ScreenTileMapView2) {
                activity?.also { activity ->
                    val markerOverlay = CrosshairOverlay2(activity)
                    markerOverlay.setTarget(lat, lon)

                    // The zoom is set before the center, so the map centers on the point at the
                    // target zoom.
                    mapView.setZoomLevel(zoom)
                    mapView.setMapCenterLatLon(lat, lon)
                    mapView.addOverlay(markerOverlay)

                    mapView.refreshMap()
                }
            }
        })
    }

    fun getFeatureSelectedCallback() = featureSelectedCallback

    /**
     * Set a handler for single taps on the map.
     */
    fun setTapHandler(tapHandler: TapHandler?) {
        this.tapHandler = tapHandler
    }

    fun setFeatureSelectedCallback(l: ((MapItem?) -> Unit)?) {
        featureSelectedCallback = l
    }

    fun getFeaturesOverlay() = featuresOverlay

    fun showRoute(bbox: BoundingBox, routePoints: ArrayList<GeoPoint>) {
        // requireActivity runs at call time and throws if the fragment is not attached, even when
        // the action is only queued.
        runOrQueue(RouteAction(requireActivity(), bbox, routePoints))
    }

    fun pauseMap() {
        mapView.pauseTiles()
    }

    fun loadTrack(trackId: Long, soft: Boolean) {
        activity?.applicationContext?.also { ctx ->
            CoroutineScope(Dispatchers.Main).launch {
                // The loader runs on the IO dispatcher and returns a pair: route points first,
                // bounding box second.
                val result = withContext(Dispatchers.IO, LoadTracksCoroutine(soft, ctx, trackId))
                val act = activity
                // Results that arrive after the activity has gone are dropped without running any
                // action.
                if (act != null && DeviceUtils.isActivityAlive(act)) {
                    val routePoints = result.first
                    val bbox = result.second
                    // A route is drawn directly only when both points and box came back; otherwise
                    // TrackAction loads the route by id through P2PRouteOverlay.
                    val peek: MapAction = if (routePoints != null && bbox != null) {
                        RouteAction(act, bbox, routePoints)
                    } else {
                        TrackAction(act, trackId)
                    }
                    runOrQueue(peek)
                }
            }
        }
    }

    /**
     * Show the given track
     *
     * @param track The track to show
     * @param soft Passed on to the track loader.
     * @param fileId Passed on to the track loader.
     * @param segmentIdx Passed on to the track loader.
     * @param isReadyCallback Callback to call when done.
     */
    fun showTrack(
        track: Track,
        soft: Boolean,
        fileId: Long = -1,
        segmentIdx: Int = -1,
        isReadyCallback: () -> Unit = {}
    ) {
        activity?.applicationContext?.also { context ->
            CoroutineScope(Dispatchers.Main).launch {
                val result = withContext(
                    Dispatchers.IO,
                    LoadTrackDataCoroutine(soft, track, fileId, context, segmentIdx)
                )
                val act = activity
                if (act != null && DeviceUtils.isActivityAlive(activity)) {
                    val appCtx = act.applicationContext
                    // isReadyCallback runs once the action has been run or queued, so when the map
                    // is not ready yet the track can still be pending.
                    runOrQueue(ApplyTrackCallback(result, this@TileMapPreviewFragment, track, appCtx))
                    mapView.refreshMap()
                    isReadyCallback()
                }
            }
        }
    }

    fun hideViews() {
        mapToggleButton?.let {
            // The toggle button is hidden and recorded only if it was visible, so showHiddenViews
            // does not reveal a button that had been hidden on purpose.
            if (it.visibility == View.VISIBLE) {
                it.visibility = VISIBILITY_GONE
                hiddenViews.add(it)
            }
        }
        // Zoom controls are recorded here and hidden by the loop below, together with any earlier
        // entries.
        if (zoomCtrls.visibility == View.VISIBLE) {
            hiddenViews.add(zoomCtrls)
        }
        hiddenViews.forEach { it.visibility = VISIBILITY_GONE }
        rootView.postInvalidate()
    }

    fun showHiddenViews() {
        hiddenViews.forEach { it.visibility = View.VISIBLE }
        rootView.postInvalidate()
    }

    /** Draws the preview map into a new bitmap; `null` while the map has no size yet. */
    fun createMapBitmap(): android.graphics.Bitmap? {
        val w = mapView.width
        val h = mapView.height
        if (w <= 0 || h <= 0) return null
        // ARGB_8888 uses 4 bytes per pixel, so a 1080×600 map needs about 2.6 MB.
        val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        // Renders whatever the view draws right now; tiles that have not loaded yet are not waited
        // for.
        mapView.draw(android.graphics.Canvas(bmp))
        return bmp
    }

    fun showWaypoint(waypoint: Waypoint) {
        val ctx = context ?: return

        // The overlay is added at once, while its contents are set in a queued action.
        if (waypointOverlay == null) {
            val overlay = WaypointOverlay(ctx, ctx.resources.getDimension(R.dimen.maidenhead_annotation_text_size))
            mapView.addOverlay(overlay)
            waypointOverlay = overlay
        }

        runOrQueue(object : MapAction {
            override fun applyTo(mapView: ScreenTileMapView2) {
                waypointOverlay?.also { wpo ->
                    wpo.clearWaypoints()
                    wpo.addWaypoint(waypoint)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are handled before the view exists, so setMapLabel and setMapVisible only
        // store state that onCreateView applies.
        arguments?.apply {
            if (containsKey(KEY_MAP_LABEL)) {
                setMapLabel(getString(KEY_MAP_LABEL))
            }

            setMapVisible(getBoolean(KEY_SHOW_MAP_TOGGLE_BUTTON, true))
        }

        val ctx = requireContext()
        waypointManager = WaypointStore.get(ctx)
        // Paired with removeListener in onDestroy; without it the store would keep calling a
        // destroyed fragment.
        waypointManager.addListener(this)

        // Formatter used by onTouchEnd to write the center coordinates.
        coordStringProvider = CoordFormatter.createFormatter(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_map_preview2, container, false)

        rootView = root.findViewById(R.id.rl_main)
        mapView = root.findViewById(R.id.map_view2)
        mapView.setShowZoomAnimation(false)
        mapView.roundedCornersRadius = resources.getDimension(R.dimen.map_default_rounded_corners_size)

        zoomCtrls = root.findViewById(R.id.map_zoom_ctrls)

        tvInitLabel = root.findViewById(R.id.init_label)
        tvMapLabel = root.findViewById(R.id.map_label)

        tvCenterCoords = root.findViewById(R.id.tv_coordinates)
        mapToggleButton = root.findViewById(R.id.bt_map_toggle)
        setToggleButtonVisible(mapVisible)

        mapLabel?.apply {
            tvMapLabel.text = this
            tvMapLabel.visibility = View.VISIBLE
        }

        // Initializes the map only if an InitConfig was set before the view was created; otherwise
        // applyInitConfig does it later.
        initConfig?.also {
            val act = requireActivity()
            val rootDir: File = AppUtils.getRootStorageDir(act)
            mapView.initialize(act, rootDir, it.mapLayer, mapViewCallback, it.lat, it.lon, it.zoom)

            if (!it.showZoomControls) {
                zoomCtrls.visibility = View.GONE
            }
        }

        // Built after mapView is bound; mapViewCallback reads it on every touch, so it must exist
        // before touches arrive.
        overlayManager = MapOverlayManager(requireContext(), mapView)

        zoomCtrls.onZoomClickListener = object : SMZoomControls.OnZoomClickListener {
            override fun onZoomLevelClick() = Unit

            override fun onZoomInClick() {
                // The controls and listeners are updated only when the zoom actually changed, that
                // is, when zoomIn or zoomOut returned true.
                if (mapView.zoomIn(null)) {
                    updateZoomControls(mapView.zoomLevel)
                    notifyZoomLevel(mapView.zoomLevel)
                }
            }

            override fun onZoomOutClick() {
                if (mapView.zoomOut(null)) {
                    updateZoomControls(mapView.zoomLevel)
                    notifyZoomLevel(mapView.zoomLevel)
                }
            }

            override fun onZoomLongClick(): Boolean = false
        }

        return root
    }

    override fun onDestroy() {
        super.onDestroy()

        waypointManager.removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Destroys the map and pauses tile loading when the view goes away; the fragment itself
        // and its queued actions stay.
        mapView.destroyMap()
        mapView.pauseTiles()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the map view is already laid out and has no new layout pending, the size is final and
        // is reported at once.
        if (mapView.isLaidOut && !mapView.isLayoutRequested) {
            mapWidth = mapView.measuredWidth
            mapHeight = mapView.measuredHeight
            layoutListener?.onLayoutReady()
        } else {
            mapView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // Removed before doing anything else so the size is reported only once, even
                    // if later layout passes happen.
                    v.removeOnLayoutChangeListener(this)
                    mapWidth = mapView.measuredWidth
                    mapHeight = mapView.measuredHeight
                    layoutListener?.onLayoutReady()
                }
            })
        }
    }

    /**
     * Returns the [TapHandler] instance set via [setTapHandler()].
     *
     * @return The [TapHandler] instance set via [setTapHandler()] or null.
     */
    fun getTapHandler(): TapHandler? = tapHandler

    /**
     * Returns the external map view callback, if any.
     */
    fun getExternalCallback(): TileMapViewCallback? = externalCallback

    /**
     * Fits both zoom and center to the box and draws no mask.
     */
    fun zoomToBoundingBox(bbox: BoundingBox) = applyBoundingBox(bbox, false, 0, true, true)

    /**
     * Draws the box as a mask with a fixed color and leaves zoom and center unchanged.
     */
    fun maskBoundingBox(bbox: BoundingBox) =
        applyBoundingBox(bbox, true, Color.parseColor("#66000000"), false, false)

    private fun applyBoundingBox(
        bbox: BoundingBox,
        asMask: Boolean,
        maskColor: Int,
        fitZoomLevel: Boolean,
        fitCenter: Boolean
    ) {
        runOrQueue(MapUpdateCallback(fitZoomLevel, bbox, fitCenter, this, asMask, maskColor))
    }

    /**
     * Earlier features are cleared at once, while the new ones are attached through the queue.
     * With adjustMap the map also zooms out to the collection's bounds.
     */
    fun showFeatures(gdFeatureCollection: GeometryCollection, adjustMap: Boolean = true) {
        val overlay = getOrCreateFeaturesOverlay()
        overlay.clearFeatures()
        runOrQueue(LayerAttachCallback(overlay, gdFeatureCollection))
        if (adjustMap) {
            showBoundingBox(gdFeatureCollection.getBoundingBox())
        }
    }

    fun refreshMap() {
        mapView.refreshMap()
    }

    override fun onItemsChanged(type: RouteChangeListener.ItemType, ids: LongArray) {
        // Only a change to exactly one waypoint redraws the overlay; batches with several ids and
        // other item types are ignored.
        if (type == RouteChangeListener.ItemType.WAYPOINT && waypointOverlay != null && ids.size == 1) {
            val waypoint = waypointManager.getWaypoint(ids.first())
            if (waypoint != null) {
                waypointOverlay?.updateWaypoint(waypoint)
                mapView.refreshMap()
            }
        }
    }

    fun loadDefaultInitConfig(ctx: Context, lat: Double = 0.0, lon: Double = 0.0, zoom: Int = 0): InitConfig? {
        val appCtx = ctx.applicationContext
        val prefs = PreferenceManager.getDefaultSharedPreferences(appCtx)
        // The layer id comes from the map.layer.id preference, with 0 as the default. If no layer
        // opens for that id, the method returns null.
        val lid = prefs.getLong("map.layer.id", 0L)
        val layer = LayerDatabase.get(appCtx).openTiledMapLayer(appCtx, LayerRepository.LayerId(lid), true, null)
        // offline, interactive and tapZoomEnabled are all false in this default config.
        layer?.let { return InitConfig(layer, lat, lon, zoom, false, false, false) }

        return null
    }

    fun applyInitConfig(ctx: Context, initConfig: InitConfig) {
        // Only the first call builds the map view; later calls change offline mode, tap zoom,
        // center, zoom, animation, scale and the toggle button on the live view.
        if (!configApplied) {
            val rootDir = initConfig.rootDir ?: AppUtils.getRootStorageDir(ctx)
            this.mapView.initialize(
                requireActivity(),
                rootDir, initConfig.mapLayer,
                initConfig.mapViewCallback ?: mapViewCallback, initConfig.lat, initConfig.lon,
                initConfig.zoom
            )
            this.mapView.setDoDraw(initConfig.doDraw)
            configApplied = true
        }
        this.mapView.setOffline(initConfig.offline)
        this.mapView.setTapZoomEnabled(initConfig.tapZoomEnabled)
        this.mapView.setMapCenterLatLon(initConfig.lat, initConfig.lon)
        this.mapView.setZoomLevel(initConfig.zoom)
        this.mapView.setShowZoomAnimation(initConfig.showZoomAnimation)
        this.mapView.setShowScaleLabel(initConfig.showScale)
        setToggleButtonVisible(initConfig.showToggleButton)

        // A false value hides the zoom controls; a true value does not bring back controls that
        // were hidden before.
        if (!initConfig.showZoomControls) {
            zoomCtrls.visibility = View.GONE
        }

        // Stored last so that onMapViewAttached applies this config's center and zoom when the map
        // attaches.
        this.initConfig = initConfig
    }

    fun isMapReady(): Boolean = mapReady

    /** Drops the preview's loaded tiles, e.g. after the render configuration changed. */
    fun clearCache() = mapView.clearTileCache()

    fun isPanEnabled(): Boolean = panEnabled

    fun createInitConfig(activity: Activity): InitConfig? {
        return loadDefaultInitConfig(activity)
    }

    /**
     * Shows the app's current map (layer, center and zoom from the map preferences) when the
     * preview has nothing else to show.
     */
    fun initFromActivity(activity: Activity) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
        // The coordinates are stored as E6 integers under map.lat and map.lon, with 0 as the
        // default; GeoPoint.fromE6 converts them.
        val lat = GeoPoint.fromE6(prefs.getInt("map.lat", 0))
        val lon = GeoPoint.fromE6(prefs.getInt("map.lon", 0))
        val zoom = prefs.getInt("map.zoom", 0)
        // Without an openable default layer, the preview is left unchanged.
        val initConfig = loadDefaultInitConfig(activity, lat, lon, zoom) ?: return
        applyInitConfig(activity, initConfig)
    }

    private var labelOverlay: app.overlay.LabelOverlay? = null

    /**
     * A new label marker at [point] on the preview map (in one label overlay, added on first use).
     */
    fun lookupCoordInfoFor(ctx: Context, point: geo.GeoPoint2): app.overlay.LabelOverlay.Waypoint {
        // One label overlay is created and added on first use; every call after that adds another
        // label to it.
        val overlay = labelOverlay ?: app.overlay.LabelOverlay(ctx.applicationContext).also {
            labelOverlay = it
            mapView.addOverlay(it)
        }
        return overlay.addLabel(point.latitude, point.longitude)
    }


    /**
     * Parameter object used to initialize the map view of the fragment.
     *
     * @param mapLayer The map layer to be set.
     * @param lat Map center latitude.
     * @param lon Map center longitude.
     * @param zoom Map zoom level.
     * @param offline Start in "offline" mode.
     * @param interactive If `true` the fragment's map view callback lets touch events pass.
     * @param tapZoomEnabled Enable tap zoom.
     */
    class InitConfig(
        val mapLayer: TiledMapLayer,
        var lat: Double,
        var lon: Double,
        var zoom: Int,
        val offline: Boolean = false,
        var interactive: Boolean = false,
        var tapZoomEnabled: Boolean = false
    ) {
        /** optional file root dir */
        var rootDir: File? = null
        /**
         * Read both in onCreateView and in applyInitConfig; false hides the zoom controls.
         */
        var showZoomControls: Boolean = true
        /** initial 'draw' state: draw (`true`) or do not draw (`false`) */
        var doDraw: Boolean = true
        /**
         * Renaming the generated accessors keeps the property's setter from clashing with the
         * explicit setShowZoomAnimation method, which has the same JVM signature. The same holds
         * for showScale, showCopyright and fitToItem.
         */
        @get:JvmName("showZoomAnimationValue")
        @set:JvmName("showZoomAnimationValue")
        var showZoomAnimation: Boolean = false

        fun setShowZoomAnimation(show: Boolean) {
            showZoomAnimation = show
        }

        var showToggleButton: Boolean = true
        /** the map draws its scale label */
        @get:JvmName("showScaleValue")
        @set:JvmName("showScaleValue")
        var showScale: Boolean = false
        fun setShowScale(show: Boolean) {
            showScale = show
        }
        /** the layer's copyright is wanted on the preview */
        @get:JvmName("showCopyrightValue")
        @set:JvmName("showCopyrightValue")
        var showCopyright: Boolean = false
        fun setShowCopyright(show: Boolean) {
            showCopyright = show
        }
        /** the preview zooms to fit the item shown */
        @get:JvmName("fitToItemValue")
        @set:JvmName("fitToItemValue")
        var fitToItem: Boolean = false
        fun setFitToItem(fit: Boolean) {
            fitToItem = fit
        }
        /** if set this will be the callback used in the map view */
        var mapViewCallback: TileMapViewCallback? = null
    }


    interface LayoutListener {
        /**
         * Called once the map view has been laid out
         */
        fun onLayoutReady()
    }

    private class RouteAction(val activity: Activity, val bbox: BoundingBox, val routePoints: ArrayList<GeoPoint>) :
        MapAction {
        override fun applyTo(mapView: ScreenTileMapView2) {
            // Zooms one level below the level that fits the box, so the route keeps a margin.
            // Example: a fitting zoom of 14 becomes 13.
            mapView.setZoomLevel(mapView.computeZoomForBox(bbox) - 1)
            mapView.setMapCenter(bbox.getCenter())
            val ctx = activity.applicationContext
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // The user's track color preference wins over the R.color.track default.
            val lineColor = prefs.getInt(
                "pref_track_style_color", ContextCompat.getColor(ctx, R.color.track)
            )
            val lineWidth = StyleDefaults.getTrackLineWidth(ctx, prefs)

            val trackOverlay = TrackOverlay(
                activity,
                WaypointIcons.WaypointType.TrackStart,
                WaypointIcons.WaypointType.TrackEnd,
                lineColor,
                lineWidth
            )
            // The route points become one Track with a single segment, so start and end icons mark
            // the first and last point.
            val t = Track()
            val ts = Track.TrackSegment()
            for (rpoint in routePoints) {
                ts.addPoint(TrackPoint(rpoint.latitude, rpoint.longitude))
            }
            t.addSegment(ts)
            trackOverlay.addTrack(t, lineColor)
            // Each run adds a new overlay; earlier route overlays stay on the map.
            mapView.addOverlay(trackOverlay)
            mapView.invalidate()
        }
    }

    private class TrackAction(private val activity: Activity, private val trackId: Long) : MapAction {
        override fun applyTo(mapView: ScreenTileMapView2) {
            val ctx = activity.applicationContext
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val defaults = StyleDefaults.get(ctx)
            val lColor = defaults.getDefaultInt(prefs, "pref_route_style_color")
            val lSize = StyleDefaults.getRouteLineWidth(ctx, prefs)
            val p2POverlay = P2PRouteOverlay(activity, lColor, lSize)
            // Loads the route for the one track id from storage, instead of using loaded points as
            // RouteAction does.
            p2POverlay.loadRoutes(longArrayOf(trackId))
            mapView.addOverlay(p2POverlay)
            mapView.invalidate()
        }
    }

}
