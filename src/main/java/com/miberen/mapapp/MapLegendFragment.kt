/*
 * Builds a map legend drawer: an expandable list that describes the map's active tiled layer, plus
 * a detail panel that a ViewSwitcher slides in when an item row is tapped. The host calls
 * onLegendOpened, which records whether the first group is expanded and then calls showBottomInfo.
 * showBottomInfo shows the map-center coordinates and calls loadProgress, which builds a fresh
 * ExpandableListAdapter2 from a single layer group. Tapping a LAYER row opens its link, while
 * tapping an ITEM row asks createContent for a LegendContent subclass. That subclass inflates its
 * panel into configPanelRoot and afterwards receives RouteChangeListener updates through
 * currentConfig, but only while the panel side is shown. Panels reach the map through
 * MapController's map view and overlay manager, and they reach stored data through four
 * repositories that are created lazily from the application context.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.RouteChangeListener.ItemType
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.ui.CheckableLinearLayout
import com.miberen.mapapp.ui.EdgeToEdge2
import com.miberen.mapapp.ui.MapLegendView
import com.miberen.mapapp.view.WideSeekbar
import app.bulkdownload.LayerDatabase
import app.util.setTextOrHide
import app.bulkdownload.RouteRepository
import app.bulkdownload.TrackRepository
import app.bulkdownload.WaypointStore
import app.ui.EnterNameDialog
import com.miberen.mapapp.TrackStatsDialog
import app.ui.WaypointDialog
import app.render.MapOverlay
import app.render.GeometryCollection
import app.render.PathObject
import app.render.PolygonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import geo.BoundingBox
import geo.FolderItem
import geo.GeoPoint
import geo.RouteInfo
import geo.TrackInfo
import geo.Waypoint
import com.miberen.mapapp.AnimRes
import shared.CommonStrings
import app.overlay.TrackOverlay
import app.util.DialogHelper
import app.util.DistanceFormatter
import app.util.HtmlText
import app.util.UnitFormatter
import app.util.logException as log
import app.waypoints.WaypointOverlay
import widgets.WidgetIds
import widgets.WidgetStrings

/**
 * Show the Legend and entry list for map views like 'TrackOverlay' or 'WaypointOverlay'.
 */
class MapLegendFragment : Fragment(), ExpandableListView.OnChildClickListener, RouteChangeListener {

    private var headerView: View? = null
    /**
     * Child 0 of viewSwitcher, set to single-choice mode in onCreateView; each run of loadProgress
     * replaces its adapter.
     */
    private lateinit var listView: ExpandableListView

    /**
     * Holds the adapter from the latest loadProgress run; while it is still null, onChildClick
     * returns false without handling the tap.
     */
    private var adapter: ExpandableListAdapter2? = null

    /**
     * Holds the detail side of the switcher; handleEntryClick empties it before adding a new
     * panel, so it holds at most one panel view at a time.
     */
    private lateinit var configPanelRoot: LinearLayout
    private var titleView: TextView? = null

    /**
     * Child 0 shows the list and child 1 shows the detail panel; onItemsUpdated and
     * updateFirstGroupState read displayedChild to tell which side is visible.
     */
    private lateinit var viewSwitcher: ViewSwitcher

    /**
     * Both the back arrow and the config title are wired to closeDetail in onCreateView.
     */
    private lateinit var ivConfigBack: ImageView
    private lateinit var tvConfigTitle: TextView

    /**
     * Holds the panel last built by handleEntryClick; closeDetail leaves it set, so onItemsUpdated
     * must also check displayedChild; it becomes null when createContent returns null for a tapped
     * item.
     */
    private var currentConfig: LegendContent? = null

    /**
     * Tapping it opens a WaypointDialog at the map center that was captured during the latest
     * showBottomInfo call.
     */
    private lateinit var bottomContainer: View
    private lateinit var tvCoords: TextView
    /**
     * Shown at the start of showBottomInfo and hidden again at the end of the loadProgress
     * coroutine.
     */
    private lateinit var progressContainer: View

    /**
     * Hold the state of the first group expansion.
     */
    private var firstGroupCollapsed = false

    /**
     * Shared formatter passed to UnitFormatter.formatDistance for the track and route length
     * labels.
     */
    private val unitsFormat = DistanceFormatter()

    /**
     * requireContext throws if the first access happens while the fragment is detached; after that
     * first access the same instance is reused.
     */
    private val waypointStore: WaypointStore by lazy { WaypointStore.getInstance(requireContext().applicationContext) }

    private val trackStore: TrackRepository by lazy { TrackRepository.getInstance(requireContext().applicationContext) }

    private val routeStore: RouteRepository by lazy { RouteRepository.getInstance(requireContext().applicationContext) }

    /**
     * Read only by findLayerRecord, which looks up a layer's stored record by the layer's class
     * name.
     */
    private val layerStore: LayerDatabase by lazy { LayerDatabase.getInstance(requireContext().applicationContext) }

    /**
     * One list row. kind decides what a tap does: ITEM rows open a detail panel through
     * createContent, and LAYER rows open links. addLayerGroup fills layer, entry and text, while
     * createContent and createLineItemView read info, data and color.
     */
    private class LegendEntry(val kind: EntryKind = EntryKind.ITEM) {

        /**
         * May contain HTML: createTextView always parses it, and createLineItemView parses it only
         * when expanded is true.
         */
        var text: String? = null

        /**
         * createContent reads this only when info is not a Waypoint, TrackInfo or RouteInfo; a
         * GeometryCollection here produces a FeaturesLegend.
         */
        var data: Any? = null
        /**
         * Line color that createLineItemView uses for TrackInfo and RouteInfo rows.
         */
        var color: Int = Color.WHITE

        /**
         * Set on every row that addLayerGroup creates; bindCheckBox returns at once when it is
         * null.
         */
        var layer: TiledMapLayer? = null

        /**
         * Source InfoItem of the row: a ViewItem switches the row to a custom view, and LinkItem
         * or TextItem decides which URL a tap opens.
         */
        var entry: InfoItem? = null

        /**
         * Chooses the panel type in createContent and the icon or line style in
         * createLineItemView.
         */
        var info: FolderItem? = null

        /**
         * Set for TextItem rows, whose text joins the item label and the layer description with
         * HTML breaks, so createLineItemView knows to parse the text as HTML.
         */
        var expanded: Boolean = false

        enum class EntryKind {
            ITEM, LAYER
        }

    }

    /**
     * A titled group of rows; the adapter addresses groups by their index in legendGroups and rows
     * by their index in entries.
     */
    private class LegendGroup(
        val title: String,
    ) {
        val entries = arrayListOf<LegendEntry>()
    }

    /**
     * A detail panel. handleEntryClick shows getTitle as a string resource in the title bar and
     * inserts the view from createView; by default onSelectionChanged does nothing.
     */
    private abstract class LegendContent {

        open fun onSelectionChanged(typ: ItemType, id: Long) {}
        /**
         * Returns a string resource id, which handleEntryClick passes to TextView.setText(Int).
         */
        abstract fun getTitle(): Int
        abstract fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup): View
    }

    /**
     * Panel that lists the points, lines and polygons of a GeometryCollection, each with a
     * checkbox bound to the feature's isVisible.
     */
    private inner class FeaturesLegend(
        private var features: GeometryCollection,
    ) : LegendContent() {

        override fun getTitle() = WidgetStrings.features

        /**
         * Flattens the three collections into one list, with a header row before each non-empty
         * collection. For example, 2 nodes, 0 paths and 1 polygon give header, 2 items, header, 1
         * item: 5 rows.
         */
        override fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup): View {
            val rootView = inflater.inflate(LayoutRes.legend_config_features, container, false)
            val rv = rootView.findViewById<RecyclerView>(IdRes.recycler_view)
            rv.layoutManager = LinearLayoutManager(ctx)
            val items = arrayListOf<FeatureItem>()
            features.nodes.apply {
                if (this.size > 0) {
                    val headerTitle = getString(StringIds.points)
                    items.add(FeatureItem(true, headerTitle))
                    this.forEach {
                        // A null label becomes an empty string, so every row has a non-null name.
                        items += FeatureItem(false, it.getLabel(ctx) ?: "", it)
                    }
                }
            }
            features.paths.apply {
                if (this.size > 0) {
                    val headerTitle = getString(CommonStrings.lines)
                    items.add(FeatureItem(true, headerTitle))
                    this.forEach {
                        // Each path is expected to be a PathObject; the cast throws
                        // ClassCastException otherwise, and the same holds for polygons below.
                        it as PathObject
                        items += FeatureItem(false, it.getLabel(ctx) ?: "", it)
                    }
                }
            }
            features.polygons.apply {
                if (this.size > 0) {
                    val headerTitle = getString(CommonStrings.polygons)
                    items.add(FeatureItem(true, headerTitle))
                    this.forEach {
                        it as PolygonObject
                        items += FeatureItem(false, it.getLabel(ctx) ?: "", it)
                    }
                }
            }
            // The adapter inflates rows with the hosting activity's inflater, not the inflater
            // passed to createView.
            rv.adapter = FeatureAdapter(requireActivity().layoutInflater, items)

            return rootView
        }

        /**
         * Header rows carry only a name, so their feature stays null.
         */
        private inner class FeatureItem(val isHeader: Boolean, val name: String, val feature: MapOverlay<*>? = null)

        private inner class FeatureAdapter(
            private val inflater: LayoutInflater,
            private val items: List<FeatureItem>,
        ) : RecyclerView.Adapter<FeatureViewHolder>() {

            override fun getItemCount(): Int = items.size

            /**
             * View type 1 is a header and 0 is a feature row; onCreateViewHolder and
             * onBindViewHolder depend on the same two codes.
             */
            override fun getItemViewType(position: Int): Int {
                return if (items[position].isHeader) 1 else 0
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {
                return if (viewType == 1) {
                    val view = inflater.inflate(LayoutRes.legend_feature_header, parent, false)
                    FeatureHeaderHolder(view)
                } else {
                    val view = inflater.inflate(LayoutRes.legend_feature_item, parent, false)
                    FeatureItemHolder(view)
                }
            }

            /**
             * The change listener is replaced on every bind, so a recycled holder writes to the
             * feature of its current row.
             */
            override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
                val fi = items[position]
                if (holder.itemViewType == 1) {
                    (holder as FeatureHeaderHolder).text.text = fi.name
                } else {
                    holder as FeatureItemHolder

                    val feature = fi.feature
                    // A row with no feature is shown as unchecked.
                    val checked = feature?.isVisible ?: false
                    val checkedLayout = holder.layout
                    checkedLayout.checker = holder.cb
                    checkedLayout.setChecked(checked)
                    // The listener copies any reported checked state into the feature's isVisible.
                    checkedLayout.onCheckedChangedListener = (object : CheckableLinearLayout.OnCheckedChangedListener {
                        override fun onCheckedChanged(checked: Boolean) {
                            fi.feature?.isVisible = checked
                        }
                    })
                    // Tapping anywhere on the row toggles the checkable layout itself.
                    checkedLayout.setOnClickListener { view -> toggle(view) }

                    holder.title.text = fi.name
                    val desc = fi.feature?.description
                    // The description line is removed from the layout when the description is null
                    // or blank.
                    if (desc.isNullOrBlank()) {
                        holder.desc.visibility = View.GONE
                    } else {
                        holder.desc.apply {
                            text = desc
                            visibility = View.VISIBLE
                        }
                    }
                    val button = holder.button
                    // The action button is always hidden for feature rows.
                    button.visibility = View.GONE
                }
            }

            private fun toggle(view: View) {
                val cb = view as CheckableLinearLayout
                cb.toggle()
            }
        }


        private abstract inner class FeatureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        private inner class FeatureHeaderHolder(itemView: View) : FeatureViewHolder(itemView) {

            val text: TextView = itemView.findViewById(IdRes.tv_header)
        }

        private inner class FeatureItemHolder(itemView: View) : FeatureViewHolder(itemView) {

            val layout: CheckableLinearLayout = itemView.findViewById(IdRes.checkable_layout)

            val cb: CheckBox = itemView.findViewById(IdRes.checkbox)

            val title: TextView = itemView.findViewById(IdRes.tv_feature_name)
            val desc: TextView = itemView.findViewById(IdRes.tv_feature_desc)

            val button: ImageButton = itemView.findViewById(IdRes.bt_feature_action)
        }
    }

    /**
     * Panel for a single track. If the overlay manager returns no TrackOverlay, createView returns
     * the inflated layout with no data and no listeners.
     */
    private inner class TrackLegend(
        private var trackInfo: TrackInfo
    ) : LegendContent() {

        /**
         * These are assigned only inside createView's overlay branch; bindTrack, which
         * onSelectionChanged also calls, needs that branch to have run.
         */
        private lateinit var tvName: TextView
        private lateinit var tvDesc: TextView
        private lateinit var tvActivity: TextView

        override fun getTitle(): Int {
            return CommonStrings.track
        }

        override fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup): View {
            // The host activity must be a TileMapActivity; the cast throws otherwise.
            val activity = getActivity() as TileMapActivity
            val mapView = MapController.getMapView(activity) as ScreenTileMapView2
            val res = ctx.resources
            val root = inflater.inflate(LayoutRes.legend_config_track, container, false)

            val ovs = MapController.getOverlayManager(activity)
            val trackOvl = ovs?.getOverlay(3) as TrackOverlay?
            if (trackOvl != null) {

                val legendView = root.findViewById<MapLegendView>(IdRes.legend_view)
                legendView.type = MapLegendView.LegendType.LINE
                legendView.lineColor = trackOvl.getTrackColor(trackInfo.id)

                tvName = root.findViewById(IdRes.tv_name)
                tvDesc = root.findViewById(IdRes.tv_desc)
                tvActivity = root.findViewById(IdRes.tv_activity)

                root.findViewById<TextView>(IdRes.tv_length).text = UnitFormatter.formatDistance(trackInfo.length, unitsFormat)
                    .format(ctx)
                // A track with more than one segment shows its segment count, otherwise its point
                // count. For example, 3 segments gives the segments plural for 3, and 1 segment
                // with 250 points gives the points plural for 250.
                root.findViewById<TextView>(IdRes.tv_count).text = if (trackInfo.segmentCount > 1) {
                    res.getQuantityString(PluralIds.segments, trackInfo.segmentCount, trackInfo.segmentCount)
                } else {
                    res.getQuantityString(PluralIds.points, trackInfo.pointCount, trackInfo.pointCount)
                }

                bindTrack(trackInfo)

                val infoBtn = root.findViewById<Button>(IdRes.bt_info)
                infoBtn.setOnClickListener { v -> onTrackInfo(this@MapLegendFragment, this, v) }

                val detailsBtn = root.findViewById<Button>(IdRes.bt_details)
                detailsBtn.setOnClickListener { v -> onTrackDetails(this@MapLegendFragment, this, v) }

                val cb = root.findViewById<CheckBox>(IdRes.cb_visible)
                cb.isChecked = trackOvl.isTrackVisible(trackInfo.id)
                // Each change updates the track's visibility in the overlay and redraws the map.
                cb.setOnCheckedChangeListener { button, checked -> onTrackVisible(trackOvl, this, mapView, button, checked) }

                val zoomButton = root.findViewById<Button>(IdRes.bt_zoom)
                zoomButton.setOnClickListener { v -> onTrackFit(this@MapLegendFragment, this, mapView, activity, v) }

                val styleButton = root.findViewById<Button>(IdRes.bt_style)
                styleButton.setOnClickListener { v -> onTrackStyle(this@MapLegendFragment, this, v) }
            }

            return root
        }

        /**
         * Acts only when the update names this same track. It reloads the track from trackStore,
         * rebinds the text, and calls showBottomInfo, which also rebuilds the list. If the store
         * returns null, the old data stays on screen.
         */
        override fun onSelectionChanged(typ: ItemType, id: Long) {
            if (ItemType.TRACK == typ && id == trackInfo.id) {
                trackStore.getTrackById(id)?.also {
                    this.trackInfo = it
                    bindTrack(it)
                    this@MapLegendFragment.showBottomInfo()
                }
            }
        }

        private fun bindTrack(f: TrackInfo) {
            tvName.text = f.name
            tvDesc.setTextOrHide(f.description)
            tvActivity.setTextOrHide(f.activity)
        }

        private fun onTrackInfo(fragment: MapLegendFragment, legend: TrackLegend, v: View) {
            val dlg = TrackStatsDialog()
            val args = Bundle()
            // The stats dialog takes an array of ids; here the array holds only this track's id.
            args.putLongArray("trackIds", longArrayOf(legend.trackInfo.id))
            dlg.arguments = args
            DialogHelper.showDialog(fragment.activity, dlg)
        }

        private fun onTrackDetails(fragment: MapLegendFragment, legend: TrackLegend, v: View) {
            val intent = Intent(fragment.activity, TrackDetailsFragmentActivity::class.java)
            intent.putExtra("trackId", legend.trackInfo.id)
            fragment.startActivity(intent)
        }

        private fun onTrackVisible(
            trackOvl: TrackOverlay,
            legend: TrackLegend,
            mapView: ScreenTileMapView2,
            button: CompoundButton,
            checked: Boolean
        ) {
            trackOvl.setTrackVisible(legend.trackInfo.id, checked)
            mapView.redraw()
        }

        /**
         * Does nothing when the track has no data, no bounding box, or when the map has no tiled
         * layer. The level from getZoomLevelFor is clamped to the layer's range and then reduced
         * by one. For example, 18 on a layer with levels 2 to 16 clamps to 16, so zoom is set to
         * 15.
         */
        private fun onTrackFit(
            fragment: MapLegendFragment,
            legend: TrackLegend,
            mapView: ScreenTileMapView2,
            act: TileMapActivity,
            v: View
        ) {
            val trackData = fragment.trackStore.getTrackData(legend.trackInfo.id)
            if (trackData?.getBbox() != null) {
                val layer = mapView.tiledMapLayer
                if (layer != null) {
                    val bbox = trackData.getBbox()!!
                    val zoom = mapView.getZoomLevelFor(bbox)
                    // Despite its name, min holds the zoom level clamped between the layer's
                    // minimum and maximum.
                    val min = Math.min(layer.maxZoomLevel, Math.max(layer.minZoomLevel, zoom))
                    val center = trackData.getBbox()?.getCenter()
                    if (center != null) {
                        mapView.setMapCenter(center)
                    }
                    act.setZoomLevel(min - 1)
                    mapView.redraw()
                }
            }
        }

        private fun onTrackStyle(fragment: MapLegendFragment, legend: TrackLegend, v: View) {
            val intent = Intent(fragment.activity, V11TrackStylePreferenceActivity::class.java)
            intent.putExtra("trackId", legend.trackInfo.id)
            fragment.startActivity(intent)
        }
    }

    /**
     * Panel for a single route. Its contents and listeners are bound only when the overlay manager
     * returns a P2PRouteOverlay.
     */
    private inner class RouteLegend(
        private var route: RouteInfo,
    ) : LegendContent() {

        private lateinit var tvName: TextView
        private lateinit var tvDesc: TextView

        override fun getTitle(): Int {
            return CommonStrings.route
        }

        override fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup): View {
            val root = inflater.inflate(LayoutRes.legend_config_route, container, false)

            val activity = getActivity() as TileMapActivity
            val mapView = MapController.getMapView(activity) as ScreenTileMapView2
            val ovs = MapController.getOverlayManager(activity)
            val rtOvl = ovs?.getOverlay(10) as P2PRouteOverlay?
            if (rtOvl != null) {
                val legendView = root.findViewById<MapLegendView>(IdRes.legend_view)
                legendView.type = MapLegendView.LegendType.LINE
                legendView.lineColor = rtOvl.getRouteColor(route.id)

                tvName = root.findViewById<TextView>(IdRes.tv_name)
                tvDesc = root.findViewById<TextView>(IdRes.tv_desc)

                bindRoute(route)

                root.findViewById<TextView>(IdRes.tv_length).text = UnitFormatter.formatDistance(route.distance, unitsFormat)
                    .format(ctx)
                // Routes always show their point count; there is no segment case as there is for
                // tracks.
                root.findViewById<TextView>(IdRes.tv_count).text = ctx.resources.getQuantityString(
                    PluralIds.points,
                    route.pointCount,
                    route.pointCount
                )

                val infoBtn = root.findViewById<Button>(IdRes.bt_info)
                infoBtn.setOnClickListener { v -> onRouteInfo(this@MapLegendFragment, this, v) }

                val detailsBtn = root.findViewById<Button>(IdRes.bt_details)
                detailsBtn.setOnClickListener { v -> onRouteDetails(this@MapLegendFragment, this, v) }

                val startNavButton = root.findViewById<Button>(IdRes.bt_route_start)
                startNavButton.setOnClickListener { v -> onRouteStart(activity, this, this@MapLegendFragment, v) }

                val cb = root.findViewById<CheckBox>(IdRes.cb_visible)
                cb.isChecked = rtOvl.isRouteVisible(route.id)
                cb.setOnCheckedChangeListener { button, checked ->
                    onRouteVisible(rtOvl, this, mapView, button, checked)
                }

                val zoomButton = root.findViewById<Button>(IdRes.bt_zoom)
                zoomButton.setOnClickListener { v -> onRouteFit(this@MapLegendFragment, this, mapView, activity, v) }
            }

            return root
        }

        /**
         * Unlike the track and waypoint panels, this one posts the rebinding to tvName's message
         * queue, so it runs on the UI thread after this call returns.
         */
        override fun onSelectionChanged(typ: ItemType, id: Long) {
            if (ItemType.ROUTE == typ && id == route.id) {
                routeStore.getRoute(id)?.also {
                    this.route = it
                    tvName.post {
                        onRouteUpdated(this, this@MapLegendFragment)
                    }
                }
            }
        }

        private fun bindRoute(z: RouteInfo) {
            tvName.text = z.name
            tvDesc.setTextOrHide(z.description)
        }

        private fun onRouteUpdated(legend: RouteLegend, fragment: MapLegendFragment) {
            legend.bindRoute(legend.route)
            fragment.showBottomInfo()
        }

        private fun onRouteInfo(fragment: MapLegendFragment, legend: RouteLegend, v: View) {
            val dlg = EnterNameDialog()
            val args = Bundle()
            // EnterNameDialog receives the route id under "_id" and the show_open_settings_bt flag
            // set to true.
            args.putBoolean("show_open_settings_bt", true)
            args.putLong("_id", legend.route.id)
            dlg.arguments = args
            DialogHelper.showDialog(fragment.activity, dlg)
        }

        private fun onRouteDetails(fragment: MapLegendFragment, legend: RouteLegend, v: View) {
            val intent = Intent(fragment.activity, P2PRouteDetailsFragmentActivity::class.java)
            intent.putExtra("routeIds", longArrayOf(legend.route.id))
            fragment.startActivity(intent)
        }

        /**
         * If the activity has no tracking service, no route is started, but the drawer closes in
         * both cases.
         */
        private fun onRouteStart(act: TileMapActivity, legend: RouteLegend, fragment: MapLegendFragment, v: View) {
            act.getTrackingService()?.let { TrackingLauncher.startRouteById(act, it, true, legend.route.id) {} }
            fragment.closeDrawer()
        }

        private fun onRouteVisible(
            rtOvl: P2PRouteOverlay,
            legend: RouteLegend,
            mapView: ScreenTileMapView2,
            button: CompoundButton,
            checked: Boolean
        ) {
            rtOvl.setRouteVisible(legend.route.id, checked)
            mapView.redraw()
        }

        /**
         * Builds the bounding box from the stored route points and applies the same
         * clamp-then-minus-one zoom as onTrackFit. Nothing happens when there are no points or no
         * tiled layer.
         */
        private fun onRouteFit(
            fragment: MapLegendFragment,
            legend: RouteLegend,
            mapView: ScreenTileMapView2,
            act: TileMapActivity,
            v: View
        ) {
            val points = fragment.routeStore.getRoutePoints(legend.route.id)
            if (points != null) {
                val bbox = BoundingBox.fromPointList(points)
                val layer = mapView.tiledMapLayer
                if (layer != null) {
                    val zoom = mapView.getZoomLevelFor(bbox)
                    val min = Math.min(layer.maxZoomLevel, Math.max(layer.minZoomLevel, zoom))
                    mapView.setMapCenter(bbox.getCenter())
                    act.setZoomLevel(min - 1)
                    mapView.redraw()
                }
            }
        }
    }

    /**
     * Panel for a single waypoint. The info, details and go-to buttons are always wired, while the
     * visibility and zoom controls are wired only when a WaypointOverlay is found.
     */
    private inner class WaypointLegend(private var wp: Waypoint) : LegendContent() {

        private lateinit var mapLegendView: MapLegendView
        private lateinit var tvName: TextView
        private lateinit var tvDesc: TextView

        override fun getTitle(): Int {
            return CommonStrings.waypoint
        }

        override fun createView(ctx: Context, inflater: LayoutInflater, container: ViewGroup): View {
            val activity = requireActivity()
            val tileMapActivity = activity as TileMapActivity
            val mapView = MapController.getMapView(tileMapActivity) as ScreenTileMapView2
            val root = inflater.inflate(LayoutRes.legend_config_waypoint, container, false)
            mapLegendView = root.findViewById(IdRes.legend_view)
            mapLegendView.type = MapLegendView.LegendType.ICON
            tvName = root.findViewById<TextView>(IdRes.tv_name)
            tvDesc = root.findViewById<TextView>(IdRes.tv_desc)

            bindWaypoint(wp)

            val infoWpButton = root.findViewById<Button>(IdRes.bt_info)
            infoWpButton.setOnClickListener { v -> onWaypointInfo(tileMapActivity, this, v) }

            val detailsButton = root.findViewById<Button>(IdRes.bt_details)
            detailsButton.setOnClickListener { v -> onWaypointDetails(this@MapLegendFragment, activity, this, v) }

            val startButton = root.findViewById<Button>(IdRes.bt_goto)
            startButton.setOnClickListener { v -> onWaypointStart(tileMapActivity, this, this@MapLegendFragment, v) }

            val ovs = MapController.getOverlayManager(tileMapActivity)
            val wpOvl = ovs?.getOverlay(2) as WaypointOverlay?
            if (wpOvl != null) {

                val cb = root.findViewById<CheckBox>(IdRes.cb_visible)
                cb.isChecked = wpOvl.isVisible(wp)
                cb.setOnCheckedChangeListener { button, checked -> onWaypointVisible(wpOvl, this, mapView, button, checked) }

                val zoomButton = root.findViewById<Button>(IdRes.bt_zoom)
                zoomButton.setOnClickListener { v -> onWaypointFit(mapView, this, v) }
            }

            return root
        }

        override fun onSelectionChanged(typ: ItemType, id: Long) {
            if (ItemType.WAYPOINT == typ && id == wp.id) {
                waypointStore.getWaypoint(id)?.also {
                    this.wp = it
                    bindWaypoint(it)
                    this@MapLegendFragment.showBottomInfo()
                }
            }
        }

        /**
         * A null waypoint is ignored; the icon type comes from the waypoint's rank.
         */
        fun bindWaypoint(k: Waypoint?) {
            k?.also {
                mapLegendView.mapIconType = it.rank
                tvName.text = it.name
                tvDesc.setTextOrHide(it.description)
            }
        }

        private fun onWaypointInfo(act: TileMapActivity, legend: WaypointLegend, v: View) {
            act.showWaypointInfo(legend.wp.id)
        }

        private fun onWaypointDetails(fragment: MapLegendFragment, activity: FragmentActivity, legend: WaypointLegend, v: View) {
            val intent = Intent(activity, WaypointDetailsActivity::class.java)
            intent.putExtra("wp.id", legend.wp.id)
            fragment.startActivity(intent)
        }

        /**
         * Sends the waypoint's coordinates, name and id as the go-to target when a tracking
         * service exists; the drawer closes in either case.
         */
        private fun onWaypointStart(act: TileMapActivity, legend: WaypointLegend, fragment: MapLegendFragment, v: View) {
            act.getTrackingService()?.startGotoTarget(legend.wp.latitude, legend.wp.longitude, legend.wp.name, legend.wp.id)
            fragment.closeDrawer()
        }

        private fun onWaypointVisible(
            wpOvl: WaypointOverlay,
            legend: WaypointLegend,
            mapView: ScreenTileMapView2,
            button: CompoundButton,
            checked: Boolean
        ) {
            wpOvl.setHidden(legend.wp, checked)
            mapView.redraw()
        }

        /**
         * Only re-centers the map on the waypoint; the zoom level stays unchanged.
         */
        private fun onWaypointFit(mapView: ScreenTileMapView2, legend: WaypointLegend, v: View) {
            mapView.setMapCenter(legend.wp.point)
            mapView.redraw()
        }
    }

    /**
     * Adapter over the groups built by loadProgress. Each child row goes to one of three view
     * builders, depending on its entry. seekbarSet, layerCache and lastOpacity belong to this
     * instance, so every loadProgress run starts them fresh.
     */
    private inner class ExpandableListAdapter2(
        private val ctx: Context,
        private val mapView: MapView,
        private val inflater: LayoutInflater,
        private val legendGroups: ArrayList<LegendGroup>,
    ) :
        BaseExpandableListAdapter() {

        private val resources: Resources = ctx.resources

        /**
         * Opacity saved when a layer's checkbox is cleared and restored when it is checked again;
         * it starts at 100.
         */
        private var lastOpacity = 100f
        /**
         * Layers whose seekbar and checkbox are already wired. A layer is added before its record
         * lookup, so a layer without a record is not looked up again.
         */
        private val seekbarSet = HashSet<TiledMapLayer>()

        // Cache to avoid repeated database access
        private val layerCache = HashMap<TiledMapLayer, LayerDatabase.LayerRecord>()

        override fun getChild(groupPosition: Int, childPosition: Int): LegendEntry {
            return legendGroups[groupPosition].entries[childPosition]
        }

        /**
         * Both child and group ids are plain positions, which is what hasStableIds reports as
         * stable.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        /**
         * A ViewItem entry gives type 2, even for an ITEM row; other ITEM rows give 4, and LAYER
         * rows give 0. All three are below getChildTypeCount, so recycled views come back with the
         * same type.
         */
        override fun getChildType(groupPosition: Int, childPosition: Int): Int {
            val child = getChild(groupPosition, childPosition)
            return when {
                (child.entry is InfoItem.ViewItem) -> 2
                (child.kind == LegendEntry.EntryKind.ITEM) -> 4
                else -> 0
            }
        }

        override fun getChildTypeCount(): Int {
            return 5
        }

        /**
         * Checks the same conditions in the same order as getChildType, so a view's recycle type
         * always matches the builder that made it.
         */
        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val child = getChild(groupPosition, childPosition)
            return when {
                (child.entry is InfoItem.ViewItem) -> createCustomView(child, convertView, parent)
                (child.kind == LegendEntry.EntryKind.ITEM) -> createLineItemView(child, convertView, parent)
                else -> createTextView(child, convertView, parent)
            }
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return legendGroups[groupPosition].entries.size
        }

        /**
         * Reuses a recycled view together with its ChildTextHolder tag; otherwise it inflates a
         * new row and stores a holder with its views in the tag.
         */
        private fun createTextView(entry: LegendEntry, convertView: View?, parent: ViewGroup): View {
            val btview: View
            var item: ChildTextHolder

            if (convertView != null && (null == convertView.tag || convertView.tag is ChildTextHolder)) {
                btview = convertView
                item = convertView.tag as ChildTextHolder
            } else {
                btview = inflater.inflate(LayoutRes.legend_child_text, parent, false)
                item = ChildTextHolder()
                item.tvTxt = btview.findViewById(IdRes.tv_txt)
                item.vItem = btview.findViewById(WidgetIds.item_container)
                item.seekbar = btview.findViewById(IdRes.seekbar)
                item.cb = btview.findViewById(IdRes.cb_visible)
                btview.tag = item
            }

            // The text is always parsed as HTML; when it is null, a recycled view keeps its
            // previous text.
            entry.text?.also { item.tvTxt.text = HtmlText.fromHtml(it) }
            bindCheckBox(entry, item)

            return btview
        }

        /**
         * Wires the opacity seekbar and visibility checkbox of a layer row. It does nothing when
         * the row has no layer, when the layer is the map's active tiled layer, or when this
         * adapter has already wired the layer. Base layers hide the container instead of wiring
         * it.
         */
        private fun bindCheckBox(entry: LegendEntry, item: ChildHolder) {
            val layer = entry.layer ?: return
            val currentLayer = mapView.tiledMapLayer
            if (currentLayer != null && currentLayer == layer) { // don't show opacity edit for the active layer
                return
            }
            if (!seekbarSet.contains(layer)) {
                seekbarSet.add(layer)
                val lr = findLayerRecord(layer) ?: return
                // Non-base layers get a linear seekbar that starts at the stored opacity; moving
                // it writes the new value to layer.opacity and redraws the map.
                if (lr.layerType != TiledMapLayer.LayerType.BaseLayer) {
                    val opacity = lr.opacity
                    val seekbar = item.seekbar
                    val vm: WideSeekbar.ValueMapper
                    if (null != seekbar) {
                        vm = WideSeekbar.LinearValueMapper()
                        seekbar.setValueMapper(vm)
                        vm.setValue(opacity)
                        item.vItem?.visibility = View.VISIBLE
                        vm.setListener(object : WideSeekbar.ValueListener {
                            override fun onValueChanged(value: Float) {
                                layer.opacity = value
                                mapView.redraw()
                            }
                        })
                    }

                    val cb = item.cb
                    // The checkbox starts checked whenever the stored opacity is above zero.
                    cb?.isChecked = opacity > 0f
                    cb?.setOnCheckedChangeListener { button, checked -> onLayerToggled(item, this, layer, button, checked) }
                } else { // base layer
                    item.vItem?.visibility = View.GONE
                }
            }
        }

        /**
         * Caches records by layer object and looks them up in the store by the layer's runtime
         * class name. A null result is not cached, so that layer is looked up again on the next
         * call.
         */
        private fun findLayerRecord(layer: TiledMapLayer): LayerDatabase.LayerRecord? {
            return if (layerCache.containsKey(layer)) {
                layerCache[layer]
            } else {
                val lr = layerStore.findByClassName(layer.javaClass.name)
                if (lr != null) {
                    layerCache[layer] = lr
                }
                lr
            }
        }

        /**
         * Clearing the box saves the current opacity into lastOpacity and sets the layer to 0;
         * checking it restores lastOpacity. For example, a layer at 0.6 that is cleared becomes 0
         * with lastOpacity 0.6, and returns to 0.6 when checked. The seekbar is enabled only while
         * the box is checked.
         */
        private fun onLayerToggled(
            item: ChildHolder,
            listAdapter: ExpandableListAdapter2,
            layer: TiledMapLayer,
            button: CompoundButton,
            checked: Boolean
        ) {
            item.seekbar?.isEnabled = checked
            if (!checked) {
                listAdapter.lastOpacity = layer.opacity
                layer.opacity = 0f
            } else {
                layer.opacity = listAdapter.lastOpacity
            }

            listAdapter.mapView.redraw()
        }

        /**
         * A recycled view is cast straight to ChildItemHolder; this holds because getChildType
         * gives these rows their own type 4. The line width is set once, when the row is inflated.
         */
        private fun createLineItemView(entry: LegendEntry, aconvertView: View?, parent: ViewGroup): View {
            var convertView = aconvertView
            val item: ChildItemHolder

            if (convertView == null) {
                convertView = inflater.inflate(LayoutRes.legend_child_item, parent, false)
                item = ChildItemHolder()
                item.mapLegendView = convertView.findViewById(IdRes.child_legend_view)
                item.mapLegendView.lineWidth = resources.getDimension(DimenRes.legend_line_width)
                item.text1 = convertView.findViewById(IdRes.tv_name)

                convertView.tag = item
            } else {
                item = convertView.tag as ChildItemHolder
            }

            entry.text?.also {
                item.text1.text = if (entry.expanded) {
                    HtmlText.fromHtml(it)
                } else {
                    it
                }
            }

            // Waypoints show an icon chosen by rank, while tracks and routes show a line in the
            // entry's color; any other info leaves the legend view as it was last bound.
            when (val info = entry.info) {
                is Waypoint -> {
                    item.mapLegendView.type = MapLegendView.LegendType.ICON
                    item.mapLegendView.mapIconType = info.rank
                }

                is TrackInfo -> {
                    item.mapLegendView.type = MapLegendView.LegendType.LINE
                    item.mapLegendView.lineColor = entry.color
                }

                is RouteInfo -> {
                    item.mapLegendView.type = MapLegendView.LegendType.LINE
                    item.mapLegendView.lineColor = entry.color
                }
            }

            return convertView!!
        }

        /**
         * The ViewItem inflates its own layout. The opacity controls are used only if that layout
         * contains the item container, the seekbar and the checkbox. bindView runs on every call,
         * not only when the view is first created.
         */
        private fun createCustomView(entry: LegendEntry, aconvertView: View?, parent: ViewGroup): View {
            var convertView = aconvertView
            val ctx = requireContext()
            val livi = entry.entry as InfoItem.ViewItem
            if (convertView == null) {
                convertView = livi.createView(ctx, inflater, parent)
                val itemContainer = convertView.findViewById<View>(WidgetIds.item_container)
                val seekbar = convertView.findViewById<WideSeekbar>(IdRes.seekbar)
                val checkBox = convertView.findViewById<CheckBox>(IdRes.cb_visible)
                val hasSeekbar = (itemContainer != null && seekbar != null && checkBox != null)
                val holder = CustomViewHolder(hasSeekbar)
                if (hasSeekbar) {
                    holder.vItem = itemContainer
                    holder.seekbar = seekbar
                    holder.cb = checkBox
                }

                convertView.tag = holder
            }

            val holder = convertView.tag as CustomViewHolder
            // Fields of a holder without a seekbar stay null; bindCheckBox reaches them only
            // through null checks.
            bindCheckBox(entry, holder)
            livi.bindView(activity)
            return convertView
        }

        override fun getGroup(groupPosition: Int): LegendGroup {
            return legendGroups[groupPosition]
        }

        override fun getGroupCount(): Int {
            return legendGroups.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        /**
         * Reuses the recycled group view and its GroupHolder tag, or inflates one; only the title
         * is bound.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            val item: GroupHolder
            var btview = convertView
            if (btview == null) {
                btview = inflater.inflate(LayoutRes.legend_group, parent, false)

                item = GroupHolder()
                item.textView = btview.findViewById(IdRes.tv_group_title)

                btview.tag = item
            } else {
                item = btview.tag as GroupHolder
            }

            getGroup(groupPosition).also { group -> item.textView.text = group.title }

            return btview!!
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(groupPosition: Int, chilPosition: Int): Boolean {
            return true
        }

        private inner class GroupHolder {

            lateinit var textView: TextView
        }

        private abstract inner class ChildHolder {
            var cb: CheckBox? = null
            var vItem: View? = null
            var seekbar: WideSeekbar? = null
        }

        private inner class ChildTextHolder : ChildHolder() {

            lateinit var tvTxt: TextView
        }

        private inner class CustomViewHolder(private val hasSeekbar: Boolean) : ChildHolder()

        private inner class ChildItemHolder {
            lateinit var mapLegendView: MapLegendView

            lateinit var text1: CheckedTextView
        }
    }

    /**
     * Returns silently when the fragment is detached. The map center is read once here, and the
     * click listener keeps that point even if the map moves later. The method then shows the
     * progress view and rebuilds the list.
     */
    fun showBottomInfo() {
        val ctx = context ?: return
        val tileMapActivity = activity as TileMapActivity
        val mapView = MapController.getMapView(tileMapActivity) as ScreenTileMapView2

        bottomContainer.visibility = View.VISIBLE
        val coordFormat = CoordFormatter.createFormatter(ctx)
        val cp = mapView.getMapCenter()
        // The coordinate format comes from CoordFormatter for the current context.
        tvCoords.text = coordFormat.formatCoords(ctx, cp.latitude, cp.longitude)
        bottomContainer.setOnClickListener { v -> onLocationClick(tileMapActivity, cp, v) }

        progressContainer.visibility = View.VISIBLE
        loadProgress(tileMapActivity)
    }

    /**
     * The block is launched on Dispatchers.Main, so it runs on the main thread. It builds only one
     * group, for the map's active tiled layer; with no layer the list stays empty and nothing is
     * expanded. Group 0 is expanded unless firstGroupCollapsed records that it was collapsed.
     */
    private fun loadProgress(p1: TileMapActivity) {
        val mapView = MapController.getMapView(p1)
        val ctx = context ?: return
        val act = activity ?: return
        CoroutineScope(Dispatchers.Main).launch {
            val legendGroups = ArrayList<LegendGroup>()
            mapView.tiledMapLayer?.let { layer ->
                addLayerGroup(legendGroups, layer, layer.getLocalizedName(ctx), layer.createTileList(ctx))
            }
            val listAdapter = ExpandableListAdapter2(ctx, mapView, act.layoutInflater, legendGroups)
            adapter = listAdapter
            listView.setAdapter(listAdapter)
            listView.setOnChildClickListener(this@MapLegendFragment)
            if (legendGroups.isNotEmpty() && !firstGroupCollapsed) {
                listView.expandGroup(0)
            }
            progressContainer.visibility = View.GONE
        }
    }

    /**
     * Passes the captured center to WaypointDialog as the "gpoint" parcelable.
     */
    private fun onLocationClick(p1: TileMapActivity, cp: GeoPoint, view: View) {
        val args = Bundle().apply {
            putParcelable("gpoint", cp)
        }
        val dlg = WaypointDialog().apply {
            arguments = args
        }
        DialogHelper.showDialog(p1, dlg)
    }

    /**
     * Adds one group of LAYER rows for the layer. For example, a legend holding a TextItem and a
     * LinkItem gives 2 rows: the text row reads label, two breaks, then the layer description, and
     * is marked expanded. A null or empty legend gives a single row holding only the description.
     */
    private fun addLayerGroup(
        groups: ArrayList<LegendGroup>,
        layer: TiledMapLayer,
        name: String,
        legend: List<InfoItem?>?
    ) {
        // When detached, no group is added, so the list stays empty.
        val ctx = context ?: return

        val group = LegendGroup(name)

        if (!legend.isNullOrEmpty()) {
            legend.forEach { item ->
                val dd = LegendEntry(LegendEntry.EntryKind.LAYER).apply {
                    this.layer = layer
                    entry = item
                    if (item is InfoItem.TextItem) {
                        text = "${item.getLabel(ctx)}<br/><br/>${buildLayerDescription(layer)}"
                        expanded = true
                    } else {
                        // A null item or a null label leaves the row's text unset.
                        item?.getLabel(ctx)?.apply {
                            text = this
                        }
                    }
                }
                group.entries += dd
            }
        } else {
            group.entries += LegendEntry(LegendEntry.EntryKind.LAYER).apply {
                this.layer = layer
                text = buildLayerDescription(layer)
            }
        }
        groups += group
    }

    /**
     * Returns an HTML fragment; it returns an empty string when detached. The projection line
     * appears only when srid is not 3857. For example, srid 4326 with zoom levels 0 to 18 gives
     * the projection label and 4326, a break, then the zoom label and "0 - 18".
     */
    private fun buildLayerDescription(layer: TiledMapLayer): String {
        val ctx = context ?: return ""
        val sb = StringBuilder()
        if (layer.srid != 3857) {
            sb.append(ctx.getString(StringIds.projection))
            sb.append(": ${layer.srid}<br/>")
        }
        sb.append(ctx.getString(StringIds.zoom_levels)).append(": ${layer.minZoomLevel} - ${layer.maxZoomLevel}")
        return sb.toString()
    }

    /**
     * A Waypoint, TrackInfo or RouteInfo in info takes precedence over data; with none of these
     * and no GeometryCollection, the method returns null.
     */
    private fun createContent(entry: LegendEntry): LegendContent? {
        when (val info = entry.info) {
            is Waypoint -> {
                return WaypointLegend(info)
            }

            is TrackInfo -> {
                return TrackLegend(info)
            }

            is RouteInfo -> {
                return RouteLegend(info)
            }

            else -> {
                val data = entry.data
                if (data is GeometryCollection) {
                    return FeaturesLegend(data)
                }
            }
        }
        return null
    }

    override fun onItemsChanged(typ: ItemType, ids: LongArray) {
    }

    /**
     * Passes only the first id. It is ignored when the list side is showing or when ids is empty;
     * each panel then checks for itself whether the type and id match.
     */
    override fun onItemsUpdated(typ: ItemType, ids: LongArray) {
        currentConfig?.also {
            if (viewSwitcher.displayedChild == 1 && ids.isNotEmpty()) {
                it.onSelectionChanged(typ, ids.first())
            }
        }
    }

    /**
     * Returns false before the first adapter exists; otherwise it returns the result of
     * handleEntryClick.
     */
    override fun onChildClick(expandableListView: ExpandableListView, view: View, groupPos: Int, childPos: Int, id: Long): Boolean {
        val listAdapter = adapter ?: return false
        return handleEntryClick(listAdapter.getChild(groupPos, childPos))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(LayoutRes.fragment_map_legend, container, false)
        // Insets are applied to the root before the child views are looked up.
        EdgeToEdge2.applyInsets(root)
        headerView = root.findViewById(IdRes.header)
        // The touch blocker consumes every touch, through onTouchBlocked.
        root.findViewById<View>(IdRes.touch_blocker).setOnTouchListener { v, event -> onTouchBlocked(v, event) }

        viewSwitcher = root.findViewById(IdRes.view_switcher)
        listView = root.findViewById(IdRes.expandable_list)
        listView.setItemsCanFocus(false)
        listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE

        progressContainer = root.findViewById(IdRes.progress_container)

        configPanelRoot = root.findViewById(IdRes.config_panel_root)
        titleView = root.findViewById(IdRes.tv_title)

        ivConfigBack = root.findViewById(IdRes.iv_config_back)
        tvConfigTitle = root.findViewById(IdRes.tv_config_title)

        bottomContainer = root.findViewById(IdRes.bottom_container)
        tvCoords = root.findViewById(IdRes.tv_coords)

        val l: View.OnClickListener = View.OnClickListener { v -> closeDetail(this, v) }
        ivConfigBack.setOnClickListener(l)
        tvConfigTitle.setOnClickListener(l)

        return root
    }

    /**
     * Returning true consumes the event, so touches on this view are not passed to views beneath
     * it.
     */
    private fun onTouchBlocked(v: View, event: MotionEvent): Boolean {
        return true
    }

    /**
     * Slides in the direction opposite to handleEntryClick; currentConfig and the panel views are
     * left in place.
     */
    private fun closeDetail(fragment: MapLegendFragment, v: View) {
        viewSwitcher.setInAnimation(fragment.activity, AnimRes.slide_in_left)
        viewSwitcher.setOutAnimation(fragment.activity, AnimRes.slide_out_right)
        viewSwitcher.displayedChild = 0
    }

    /**
     * ITEM rows always return true, even when createContent returns null and the list stays on
     * screen. LAYER rows return false only when they have no InfoItem. A LinkItem with a blank URL
     * and a TextItem without a link open nothing.
     */
    private fun handleEntryClick(entry: LegendEntry): Boolean {
        return when (entry.kind) {
            LegendEntry.EntryKind.ITEM -> {
                currentConfig = createContent(entry)?.also {
                    // Removing the old panel first keeps only the new panel in the container.
                    configPanelRoot.removeAllViews()
                    tvConfigTitle.setText(it.getTitle())
                    val act = requireActivity()
                    val actInflater = act.layoutInflater
                    val v = it.createView(act, actInflater, configPanelRoot)
                    configPanelRoot.addView(v)

                    viewSwitcher.setInAnimation(activity, AnimRes.slide_in_right)
                    viewSwitcher.setOutAnimation(activity, AnimRes.slide_out_left)
                    viewSwitcher.displayedChild = 1
                }
                true
            }

            LegendEntry.EntryKind.LAYER -> {
                (entry.entry ?: return false).also {
                    when (it) {
                        is InfoItem.LinkItem -> {
                            if (!it.linkURL.isBlank()) {
                                openUrl(it.linkURL)
                            }
                        }

                        is InfoItem.TextItem -> {
                            it.link?.also { link ->
                                openUrl(link)
                            }
                        }

                        else -> {}
                    }
                }
                true
            }
        }
    }

    /**
     * Any exception from startActivity, such as no app handling ACTION_VIEW, is logged and
     * reported with a short toast that shows the URL.
     */
    private fun openUrl(descUrl: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(descUrl)))
        } catch (e: Exception) {
            e.log()
            Toast.makeText(context, getString(StringIds.err_open_url, descUrl), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The host must be a TileMapActivity; this closes the drawer on the right edge.
     */
    private fun closeDrawer() {
        val act = activity as TileMapActivity
        act.drawerLayout.closeDrawer(Gravity.RIGHT)
    }

    /**
     * Called when the legend drawer has been opened.
     */
    fun onLegendOpened() {
        // The first group's state is recorded before showBottomInfo rebuilds the list, so
        // loadProgress expands group 0 or not to match.
        updateFirstGroupState()
        showBottomInfo()
    }

    /**
     * Called when the legend drawer has been closed: remembers the state of the first group.
     */
    fun onLegendClosed() {
        updateFirstGroupState()
    }

    /**
     * Updates firstGroupCollapsed only while the list side is shown and the adapter has at least
     * one group; otherwise the earlier value stays.
     */
    fun updateFirstGroupState() {
        if (viewSwitcher.displayedChild == 0) {
            if (listView.expandableListAdapter != null && listView.expandableListAdapter.groupCount > 0) {
                firstGroupCollapsed = (!listView.isGroupExpanded(0))
            }
        }
    }
}
