/*
 * Shows the details of one stored route and lets the user explore it. Route metadata, points,
 * simplified points, instruction count and bounding box are read from RouteDatabase in IO
 * coroutines and then bound to text views, a map preview and an elevation profile on the main
 * thread. Three editable speeds drive the travel time estimates; they are kept in m/s and
 * persisted as floats in the activity's private preferences. A "walk" moves a marker along the
 * full point list through a PathInterpolator. The walk is driven either by the user dragging a
 * seekbar or by a main-looper Handler that ticks every 20 ms. It can only be built after loadRoute
 * has filled routePoints.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import base.BaseStrings
import com.miberen.mapapp.RouteInstructionsListFragmentActivity
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.MarkerLabel
import com.miberen.mapapp.ui.MultiplyButton
import common.ResStrings
import app.bulkdownload.ElevationCache
import app.bulkdownload.RouteDatabase
import app.ui.ConfirmDialog
import app.ui.EnterMultiTextDialog
import app.ui.NameEditDialog
import app.ui.WaypointDialog
import geo.GeoPoint
import geo.Route
import geo.RouteInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.overlay.LabelOverlay
import app.route.RouteDialogs
import app.routing.RouteProfileEntry
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.FeatureChecker
import app.util.GeoUtils
import app.util.InterpolationResult
import app.util.PathInterpolator
import app.util.UnitFormatter
import app.util.ViewAnimations
import app.util.openInGeoApp

/**
 * Acts as its own click listener for the tagged rows, as the target for the name and speed
 * dialogs, and as the tap handler of the embedded map preview. All of its state is kept in the
 * fields below and touched only on the main thread.
 */
class RouteDetailFragment : Fragment(),
    View.OnClickListener,
    NameEditDialog.NameInputCallback,
    EnterMultiTextDialog.EnterMultiTextListener,
    TileMapPreviewFragment.TapHandler {

    /**
     * Set only when the arguments carry exactly one id in "routeIds"; otherwise it stays 0 and
     * nothing is loaded.
     */
    internal var routeId = 0L
    private var routeInfo: RouteInfo? = null
    /**
     * The full point list feeds the walk interpolator and the start and end coordinates, while the
     * simplified list is preferred for drawing and for building an elevation set.
     */
    internal var routePoints: ArrayList<GeoPoint>? = null
    internal var simplifiedPoints: ArrayList<GeoPoint>? = null

    private lateinit var root: View
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvRouteProfile: TextView
    private lateinit var tvRouteInstructionsCount: TextView
    private lateinit var tvDist: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvStartCoord: TextView
    private lateinit var tvEndCoord: TextView
    private lateinit var viewswitcherEstimatedTimes: ViewSwitcher
    private lateinit var tvET0Label: TextView
    private lateinit var tvET0: TextView
    private lateinit var tvET1Label: TextView
    private lateinit var tvET1: TextView
    private lateinit var tvET2Label: TextView
    private lateinit var tvET2: TextView
    private lateinit var tvRouteTimeEstimated: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvAltDataSource: TextView
    private lateinit var tvElevGainLoss: TextView
    private lateinit var elevContainer: View
    private lateinit var tvXYScale: TextView
    private lateinit var viewflipperElevProfile: ViewFlipper
    private lateinit var elevView: ElevationProfileView
    /**
     * Holds the last data set passed to bindElevationData, and onPrepareOptionsMenu reads its
     * provider.
     */
    private var elevDataSet: Route? = null

    private lateinit var mapContainer: View
    private lateinit var mapPreviewFrag: TileMapPreviewFragment

    private lateinit var btCollapseExpandWalk: ImageButton
    private lateinit var btPlayWalk: ImageButton
    private lateinit var seekbarWalk: SeekBar
    private lateinit var tvWalkDist: TextView
    private lateinit var walkContainer: View
    private lateinit var btSpeedMultiply: MultiplyButton
    private var walkExpanded = false
    private var walkReady = false
    private var walkManager: PathInterpolator? = null
    /**
     * A single result object reused by every interpolate call, so the seekbar listener, the walk
     * handler and startWalk all read the latest position from it.
     */
    internal val pathPosition = InterpolationResult()
    private var walkOverlay: LabelOverlay.Waypoint? = null
    /**
     * The current distance along the path, in the same units as the interpolator's totalLength and
     * the seekbar progress.
     */
    private var walkDistance = 0.0
    private var walkStopped = false
    private var elevCursor: MarkerLabel? = null

    // defaults: 5, 15 and 30 km/h given in m/s
    private var speed0 = UnitFormatter.convertSpeed(1.3888888359069824, 0)
    private var speed1 = UnitFormatter.convertSpeed(4.166666507720947, 0)
    private var speed2 = UnitFormatter.convertSpeed(8.333333015441895, 0)
    /**
     * Maps each clickable row (the parent of a TextView) to a request code from 0 to 4, which
     * onClick dispatches on.
     */
    private val viewTags = HashMap<View, Int>()

    internal lateinit var routeMan: RouteDatabase
    private var locationTracker: LocationTracker? = null

    /**
     * Flipped on every tap of the play button; it is true while a run started there is in progress
     * and is reset to false whenever the handler halts the run.
     */
    private var walkPaused = false

    /**
     * Created lazily on the first play and then reused, so removeMessages(0) always targets the
     * same queue.
     */
    private var walkHandler: Handler? = null

    private var prefs: SharedPreferences? = null

    private lateinit var dateUtils: DateFormatter
    private lateinit var coordProv: CoordProvider
    private var etaCalculator = TrackTimeSimulator()
    private val etaRequest = TrackOptions()

    /**
     * Builds the formatters and the database handle, then reconciles the three speeds with the
     * "speed0" to "speed2" preference keys.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        val ctx: Context = requireContext()
        dateUtils = DateFormatter(ctx)
        coordProv = CoordFormatter.createFormatter(ctx)

        routeMan = RouteDatabase.getInstance(ctx)

        // When the fragment has no activity, prefs stays null and every later preference read or
        // write is skipped.
        prefs = activity?.getPreferences(Context.MODE_PRIVATE)

        prefs?.let { prefs ->
            if (prefs.getBoolean("inited", false)) {
                with(prefs.edit()) {
                    putFloat("speed0", speed0.toFloat())
                    putFloat("speed1", speed1.toFloat())
                    putFloat("speed2", speed2.toFloat())
                    putBoolean("inited", true)
                    apply()
                }
            } else {
                speed0 = prefs.getFloat("speed0", speed0.toFloat()).toDouble()
                speed1 = prefs.getFloat("speed1", speed1.toFloat()).toDouble()
                speed2 = prefs.getFloat("speed2", speed2.toFloat()).toDouble()
            }
        }
    }

    /**
     * Ids 1 to 4 and 9 are the only items added here; onOptionsItemSelected dispatches on these
     * numbers.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(0, 1, 0, AppStrings.navigate).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 2, 0, AppStrings.export_routes).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 3, 0, AppStrings.export_route).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 4, 0, AppStrings.load_elevation_profile).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 9, 0, ResStrings.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    /**
     * Binds every view and wires the rows, buttons and seekbar. It starts loadRoute only when a
     * single route id is passed, so the route-dependent views fill in asynchronously after this
     * method returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutResIDs.route_details, container, false)

        root = v.findViewById(ResourceIds.root)
        tvName = v.findViewById(ResourceIds.tv_name)
        // Codes 0 and 1 open the route dialog for the name and the description. Codes 2 to 4 open
        // the speed editors.
        attachTagClick(tvName, 0)

        tvDesc = v.findViewById(ResourceIds.tv_desc)
        attachTagClick(tvDesc, 1)

        tvRouteProfile = v.findViewById(ResourceIds.tv_route_profile)
        tvRouteInstructionsCount = v.findViewById(ResourceIds.tv_route_instructions_count)
        tvDist = v.findViewById(ResourceIds.tv_dist)
        tvPoints = v.findViewById(ResourceIds.tv_points)
        tvStartCoord = v.findViewById(ResourceIds.tv_start_coord)
        tvEndCoord = v.findViewById(ResourceIds.tv_end_coord)
        viewswitcherEstimatedTimes = v.findViewById(ResourceIds.viewswitcher_estimated_times)
        tvET0Label = v.findViewById(ResourceIds.tv_et0_label)
        attachTagClick(tvET0Label, 2)
        tvET0 = v.findViewById(ResourceIds.tv_et0)
        tvET1Label = v.findViewById(ResourceIds.tv_et1_label)
        attachTagClick(tvET1Label, 3)
        tvET1 = v.findViewById(ResourceIds.tv_et1)
        tvET2Label = v.findViewById(ResourceIds.tv_et2_label)
        attachTagClick(tvET2Label, 4)
        tvET2 = v.findViewById(ResourceIds.tv_et2)
        tvRouteTimeEstimated = v.findViewById(ResourceIds.tv_route_time_estimated)
        tvElevGainLoss = v.findViewById(ResourceIds.tv_elev_gain_loss)
        tvAltMinMax = v.findViewById(ResourceIds.tv_alt_min_max)
        tvAltDataSource = v.findViewById(ResourceIds.tv_alt_data_source)
        viewflipperElevProfile = v.findViewById(ResourceIds.viewflipper_elev_profile)
        elevView = v.findViewById(ResourceIds.elev_view)
        elevContainer = v.findViewById(ResourceIds.elev_container)
        tvXYScale = v.findViewById(ResourceIds.tv_xy_scale)

        val ctx: Context = requireContext()

        mapContainer = v.findViewById(ResourceIds.map_container)
        // The cast assumes the layout declares a TileMapPreviewFragment under this id. Without it,
        // view creation throws.
        mapPreviewFrag = childFragmentManager.findFragmentById(ResourceIds.map_preview_fragment) as TileMapPreviewFragment
        val ic = mapPreviewFrag.createInitConfig(requireActivity())
        // The preview keeps its default setup when no init config is returned.
        if (ic != null) {
            ic.interactive = true
            ic.showZoomControls = true
            ic.setShowZoomAnimation(true)
            mapPreviewFrag.applyInitConfig(ctx, ic)
        }
        mapPreviewFrag.setTapHandler(this)

        v.findViewById<Button>(ResourceIds.bt_load_elevation).setOnClickListener {
            loadElevationProfile()
        }

        tvWalkDist = v.findViewById(ResourceIds.tv_walk_dist)
        btCollapseExpandWalk = v.findViewById(ResourceIds.bt_collapse_expand_walk)
        // The button stays hidden until bindElevationData decides whether to show it.
        btCollapseExpandWalk.visibility = View.GONE
        btCollapseExpandWalk.setOnClickListener { startWalk() }
        btPlayWalk = v.findViewById(ResourceIds.bt_play_walk)
        // Starts selected, which matches updatePlayButton's result while no walk is running
        // (walkPaused false).
        btPlayWalk.isSelected = true
        btPlayWalk.setOnClickListener { toggleWalkPlayback() }
        btSpeedMultiply = v.findViewById(ResourceIds.bt_speed_multiply)
        // With factor 4, each handler tick advances the walk by 4 × 0.24 = 0.96 distance units.
        btSpeedMultiply.multiplyFactor = 4

        walkContainer = v.findViewById(ResourceIds.walk_container)
        walkContainer.visibility = if (walkExpanded) View.VISIBLE else View.GONE

        seekbarWalk = v.findViewById(ResourceIds.seekbar_walk)
        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user count; the handler's own setSeekbarProgress calls report
                // fromUser false and do not re-enter this block.
                if (fromUser) {
                    val ctx: Context? = context
                    if (ctx != null) {
                        // Setting walkStopped makes a running walk handler halt on its next tick,
                        // so manual scrubbing and playback never fight over the marker.
                        walkStopped = true
                        updatePlayButton()

                        // Progress is used directly as a distance along the path, because
                        // startWalk sets the seekbar maximum to the path's total length.
                        val dist = progress.toLong()
                        walkManager?.interpolate(dist.toDouble(), pathPosition)

                        val distS = UnitFormatter.formatDistance(dist.toDouble(), null)
                        val distString = distS.format(ctx)
                        tvWalkDist.text = distString
                        walkOverlay?.let { coord ->
                            coord.getLocation().setFromPoint(pathPosition.point)
                            updateCursorLabel(pathPosition, distString)

                            if (coord.isOutsideInset() || !coord.isDrawIcon()) {
                                val mapView = mapPreviewFrag.getMapView()
                                mapView.setMapCenter(coord.getLocation())
                            }
                        }

                        // The refresh runs even when no walk overlay exists yet, so the map is
                        // redrawn after every user drag.
                        mapPreviewFrag.refreshMap()
                        updateElevationCursor(dist.toFloat(), pathPosition)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })

        // A multi-id array is ignored, which leaves routeId at 0 and the views empty.
        arguments?.let { b ->
            if (b.containsKey("routeIds")) {
                b.getLongArray("routeIds")?.let { ids ->
                    if (ids.size == 1) {
                        routeId = ids[0]
                        loadRoute(ids[0])
                    }
                }
            }
        }

        return v
    }

    /**
     * Each branch returns true even when routeInfo is still null and nothing happens, so the menu
     * event is always consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                routeInfo?.let {
                    openRouteViewer(it.id)
                }
                return true
            }
            2 -> {
                routeInfo?.let {
                    RouteDialogs.exportRoutes(requireActivity(), it.id)
                }
                return true
            }
            3 -> {
                routeInfo?.let {
                    RouteDialogs.exportRoute(requireActivity(), it.id)
                }
                return true
            }
            4 -> {
                loadElevationProfile()
                return true
            }
            5 -> {
                val dist = GeoUtils.computeLength(routePoints)
                Toast.makeText(context, UnitFormatter.formatDistance(dist, null).format(requireContext()), Toast.LENGTH_LONG).show()
                return true
            }
            6 -> {
                val parent: View = tvDesc.parent as View
                if (parent.visibility == View.VISIBLE) ViewAnimations.fadeOut(context, parent)
                else ViewAnimations.fadeIn(context, parent)
                return true
            }
            7 -> {
                exportRoute(routeInfo?.id ?: -1L)
                return true
            }
            9 -> {
                // The confirmation dialog carries action 9, the same id as the delete menu item.
                ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putString("title", this@RouteDetailFragment.getString(ResStrings.delete))
                        putString("msg", this@RouteDetailFragment.getString(AppStrings.delete_route_question))
                        putString("bt.pos.txt", this@RouteDetailFragment.getString(ResStrings.delete))
                        putInt("action", 9)
                    }
                }.also {
                    DialogHelper.showDialog(this, it)
                }
                return true
            }
            10 -> {
                val intent = Intent(requireContext(), RouteInstructionsListFragmentActivity::class.java)
                intent.putExtra("route_id", routeId)
                startActivity(intent)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // This pairs with onResume, which creates a fresh PeekListener each time, so a binding is
        // held only while the fragment is resumed.
        locationTracker?.unbindService()
    }

    /**
     * The elevation load item is shown only when a route is loaded, the device is online and the
     * bound data set's provider is not 2. A missing data set counts as provider 0.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        menu.findItem(4)?.let {
            val enable = routeInfo != null
                    && FeatureChecker.isOnline(requireContext())
                    && (elevDataSet?.provider ?: 0) != 2

            it.isVisible = enable
        }
    }

    override fun onResume() {
        super.onResume()
        locationTracker = LocationTracker(requireContext())
    }

    /**
     * Handle taps to start the overall map.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        // Any confirmed tap on the preview opens the main map activity, with this route's id
        // passed as the view target.
        val intent = Intent(activity, MapSettings.getSpecifics(context).getMapActivityClass())
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
        intent.putExtra("routeIds", longArrayOf(routeId))
        startActivity(intent)

        return true
    }

    /**
     * Action ids 0 and 1 come from the name and description rows. Both paths write values[0] as
     * the name and values[1] as the description, so the dialog must return at least two values.
     */
    override fun onNamesEntered(actionId: Int, values: Array<String>, extra: Bundle) {
        if (actionId == 0 || actionId == 1) {
            CoroutineScope(Dispatchers.Main).launch {
                // Writes the values and reads the route back in one IO block, so the UI shows what
                // the database stored.
                val route = withContext(Dispatchers.IO) {
                    routeMan.updateRoute(routeId, values[0], values[1])
                    routeMan.getRoute(routeId)
                }

                if (route != null)  {
                    routeInfo = route

                    tvName.text = route.name
                    val parent = tvDesc.parent as View
                    // A blank description hides the whole description row with a fade; otherwise
                    // the row fades in with the new text.
                    if (!route.description.isNullOrBlank()) {
                        tvDesc.text = route.description
                        ViewAnimations.fadeIn(context, parent)
                    } else {
                        ViewAnimations.fadeOut(context, parent)
                    }

                    Toast.makeText(activity, AppStrings.route_updated, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Validates the speed text entered in km/h. On bad input it sets an error on the field and
     * returns false; on accepted input it stores the speed in m/s and returns true.
     */
    override fun onNameEntered(actionId: Int, editText: EditText, value: String): Boolean {
        if (value.isBlank()) {
            editText.error = getString(AppStrings.input_required)
            return false
        }

        val inputVal = try {
            val f = editText.text.toString().toDouble()
            if (f <= 0) {
                editText.error = getString(BaseStrings.invalid_value)
                return false
            }
            f
        } catch (e: NumberFormatException) {
            editText.error = e.localizedMessage
            return false
        }

        // Converts km/h to m/s: for example, 18 × 10 / 36 = 5.0 m/s.
        val dbl = inputVal * 10f / 36f
        when (actionId) {
            2 -> {
                // The estimate is recomputed and saved only when the value actually changes; the 3
                // and 4 branches follow the same pattern.
                if (dbl != speed0) {
                    speed0 = dbl
                    updateEstimatedTime(tvET0Label, tvET0)
                    saveSpeed("speed0", dbl)
                }
            }
            3 -> {
                if (dbl != speed1) {
                    speed1 = dbl
                    updateEstimatedTime(tvET1Label, tvET1)
                    saveSpeed("speed1", dbl)
                }
            }
            4 -> {
                if (dbl != speed2) {
                    speed2 = dbl
                    updateEstimatedTime(tvET2Label, tvET2)
                    saveSpeed("speed2", dbl)
                }
            }
        }
        return true
    }

    override fun onClick(v: View) {
        // Views that are not in viewTags map to -1 and are ignored.
        val what = viewTags[v] ?: -1

        when (what) {
            0, 1 -> {
                // Expects loadRoute to have set routeInfo before a name or description row is
                // tapped.
                val route = routeInfo ?: return
                RouteDialogs.showRouteDialog(this, route, what, if (what == 1) 1 else 0)
            }
            2, 3, 4 -> {
                // The current speed of the tapped row is offered as the dialog's suggested text.
                val sug: Number = when (what) {
                    2 -> speed0
                    3 -> speed1
                    4 -> speed2
                    else -> 1f
                }

                NameEditDialog().apply {
                    arguments = Bundle().apply {
                        putString("name.hint", this@RouteDetailFragment.getString(AppStrings.speed))
                        putString("name.sug", UnitFormatter.formatSpeedDefault(sug.toDouble(), null).value)
                    }
                    // The request code (2 to 4) reaches onNameEntered as its actionId and
                    // selects which speed to update.
                    setTargetFragment(this@RouteDetailFragment, what)
                }.also {
                    DialogHelper.showDialog(this, it)
                }
            }
        }
    }

    /**
     * Makes the TextView's parent row the click target, so taps anywhere on the row reach onClick
     * with the given code.
     */
    private fun attachTagClick(tv: TextView, reqCode: Int) {
        val l = tv.parent as View
        l.tag = tv
        l.setOnClickListener(this)
        viewTags[l] = reqCode
    }

    private fun openRouteViewer(routeId: Long) {
        // Does nothing until the PeekListener created in onResume has a bound service.
        val binder = locationTracker?.service ?: return
        TrackingLauncher.startRouteById(
            requireActivity(),
            binder,
            false,
            routeId
        ) { result -> launchRouteView(routeId, result) }
    }

    private fun launchRouteView(routeId: Long, result: TrackingLauncher.StartRouteResult) {
        // Only a started route is stored in NavigationState and opened in the main activity. This
        // activity is then finished, so returning does not come back to these details.
        if (result.started) {
            NavigationState.currentLocation = result.navRoute
            val intent = Intent(context, MapSettings.getSpecifics(context).getMapActivityClass())
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
            intent.putExtra("routeIds", longArrayOf(routeId))

            startActivity(intent)
            activity?.finish()
        }
    }

    /**
     * Flips to child 0 while the fetch runs. On success it binds the data set on the main thread;
     * otherwise it shows the error message or a generic error text.
     */
    private fun loadElevationProfile() {
        val route = routeInfo ?: return

        viewflipperElevProfile.displayedChild = 0

        val eleCache = ElevationCache.getInstance(requireContext())

        eleCache.fetchElevations(route.id, object : ElevationCache.ElevationLoadListener {
            override fun onResult(result: ElevationCache.ResultKey) {
                if (result.status == ElevationCache.ResultKey.ElevationLoadStatus.OK) {
                    CoroutineScope(Dispatchers.Main).launch {
                        eleCache.getElevationData(result.key)?.also { eleData ->
                            bindElevationData(eleData)
                        }
                    }
                } else {
                    Toast.makeText(context, result.message ?: getString(ResStrings.error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Hides the parent row, so a value's label disappears along with it.
     */
    private fun hideView(tv: TextView) {
        val par: View = tv.parent as View
        par.visibility = View.GONE
    }

    /**
     * Does nothing until startWalk has added a cursor, which happens only for cached routes.
     */
    private fun updateElevationCursor(currentDistance: Float, pointOnPathResult: InterpolationResult) {
        val ctx: Context = context ?: return
        elevCursor?.let { mrk ->
            val elev = pointOnPathResult.elevation.toFloat()
            val distString = UnitFormatter.formatElevation(pointOnPathResult.elevation, null).format(ctx)
            mrk.showLabel(currentDistance, elev, distString)
            elevView.invalidate()
        }
    }

    /**
     * Loads the route in two IO steps. Name, description, profile, distance and times are shown
     * first; points, instruction count and the bounding box follow, and then the map and the
     * elevation profile.
     */
    private fun loadRoute(routeId: Long) {
        CoroutineScope(Dispatchers.Main).launch {

            // asynch, get the RouteInfo from the DB
            routeInfo = withContext(Dispatchers.IO) {
                routeMan.getRoute(routeId)
            }

            // Stops quietly when the route is missing or the fragment is no longer attached.
            val route = routeInfo ?: return@launch
            activity?.invalidateOptionsMenu()
            val ctx: Context = context ?: return@launch

            val name = route.name
            activity?.title = StringHelper.concat(
                getString(ResStrings.route), " \"", name, "\"")
            tvName.text = name

            setTextOrHide(tvDesc, route.description)
            setTextOrHide(
                tvRouteProfile, RouteProfileEntry.RouteProfile.labelFor(
                    ctx, route.endName
                )
            )

            tvDist.text = UnitFormatter.formatDistance(route.distance, null).format(ctx)

            updateRouteTimes(route)

            // asynch, get the RouteInstructionsInfo (if available)
            var instructionCount = 0

            // These assignments run on the IO thread. Only the bounding box is returned; the other
            // results are read from the fields after the switch back to Main.
            val bb = withContext(Dispatchers.IO) { // might take some time
                routePoints = routeMan.getRoutePoints(routeId)
                simplifiedPoints = routeMan.getContourPoints(routeId)
                instructionCount = routeMan.countInstructions(routeId).toInt()
                geo.BoundingBox.fromPointList(routePoints ?: emptyList())
            }

            if (instructionCount == 0) hideView(tvRouteInstructionsCount)
            else tvRouteInstructionsCount.text = instructionCount.toString()

            // Shows the segment count, followed by the simplified point count when one exists, for
            // example "12 / 340".
            tvPoints.text = StringBuilder(route.segmentCount.toString()).apply {
                if (simplifiedPoints != null) {
                    append(" / ")
                    append(simplifiedPoints?.size.toString())
                }
            }.toString()

            // Without points, the map, the coordinates and the elevation profile are all skipped.
            val rPts = routePoints ?: return@launch
            mapPreviewFrag.showRoute(bb, simplifiedPoints ?: rPts)
            ViewAnimations.showWithReveal(mapContainer)

            // Start and end come from the full point list, and each opens a waypoint dialog when
            // tapped.
            val sp = rPts.firstOrNull()
            if (sp != null) {
                tvStartCoord.text = coordProv.formatPoint(sp)
                tvStartCoord.setOnClickListener { showWaypointDialog(sp) }
            } else {
                hideView(tvStartCoord)
            }

            val ep = rPts.lastOrNull()
            if (ep != null) {
                tvEndCoord.text = coordProv.formatPoint(ep)
                tvEndCoord.setOnClickListener { showWaypointDialog(ep) }
            } else {
                hideView(tvEndCoord)
            }

            // we have the data, so let's checkout/try a cached elevation data set
            val dataSet = ElevationCache.getInstance(ctx).getCachedDataSet(routeId)
            // A cached elevation set is bound directly. Otherwise a set is built from the
            // simplified points, and child 2 is shown when there are none or the set is invalid.
            if (dataSet != null) {
                bindElevationData(dataSet)
            } else {
                // load elevation for the simplified track data points
                val simplified = simplifiedPoints
                if (simplified == null || simplified.isEmpty()) {
                    viewflipperElevProfile.displayedChild = 2
                    return@launch
                }

                val set = withContext(Dispatchers.IO) {
                    Route.create(simplified, route)
                }
                if (set.isValid) bindElevationData(set)
                else viewflipperElevProfile.displayedChild = 2
            }
        }
    }

    /**
     * Null or blank text hides the row rather than showing an empty value.
     */
    private fun setTextOrHide(tv: TextView, text: String?) {
        if (text.isNullOrBlank()) {
            hideView(tv)
        } else {
            tv.text = text
        }
    }

    private fun showWaypointDialog(gp: GeoPoint) {
        val fragment = WaypointDialog().apply {
            arguments = Bundle().apply { putParcelable("gpoint", gp) }
        }
        DialogHelper.showDialog(this@RouteDetailFragment, fragment)
    }

    /**
     * Opens the first stored point in an external geo app and does nothing when the route has
     * none.
     */
    private fun exportRoute(routeId: Long) {
        routeMan.getFirstRoutePoint(routeId)?.let {
            openInGeoApp(it, requireContext())
        }
    }

    /**
     * Stores the speed as a Float, so the value read back in onCreate can differ slightly from the
     * Double that was saved.
     */
    private fun saveSpeed(pKey: String, speed: Double) {
        prefs?.edit()?.putFloat(pKey, speed.toFloat())?.apply()
    }

    /**
     * Plays or pauses the walk of the position along the route.
     */
    private fun toggleWalkPlayback() {
        val wasPaused = walkPaused
        walkPaused = !wasPaused
        if (wasPaused && !walkStopped) {
            walkStopped = true
            walkHandler?.removeMessages(0)
            root.keepScreenOn = false
        } else {
            root.keepScreenOn = true
            // Playback resumes from the seekbar position, so a run continues from wherever the
            // user last dragged.
            walkDistance = seekbarWalk.progress.toDouble()

            if (walkHandler == null) {
                // Each message performs one step: it moves the marker, seekbar, map centre and
                // elevation cursor to walkDistance, then schedules the next tick.
                walkHandler = object : Handler(Looper.getMainLooper()) {
                    override fun handleMessage(msg: Message) {
                        val ctx: Context? = context

                        ctx?.let { ctx ->
                            val increase = btSpeedMultiply.multiplyFactor * 0.24

                            walkManager?.let { walk ->
                                walk.interpolate(walkDistance, pathPosition)
                                val distS = UnitFormatter.formatDistance(walkDistance, null)
                                val distString = distS.format(ctx)
                                tvWalkDist.text = distString

                                walk.interpolate(walkDistance, pathPosition)
                                walkOverlay?.let { coord ->
                                    with(coord.getLocation())
                                    {
                                        setFromPoint(pathPosition.point)
                                        updateCursorLabel(pathPosition, distString)
                                    }

                                    this@RouteDetailFragment.setSeekbarProgress(walkDistance)
                                    val mapView = mapPreviewFrag.getMapView()
                                    mapView.setMapCenter(coord.getLocation())
                                    mapView.redraw()
                                }

                                updateElevationCursor(walkDistance.toFloat(), pathPosition)

                                // The distance advances only after drawing, so the first tick
                                // shows the starting position itself.
                                walkDistance += increase


                                // A stop request from the pause button, a seekbar drag or
                                // collapsing the panel ends the loop here and clears walkPaused.
                                if (walkStopped) {
                                    removeMessages(0)
                                    walkPaused = false
                                    updatePlayButton()
                                    root.keepScreenOn = false
                                } else if (walkDistance > walk.totalLength) {
                                    walkDistance = walk.totalLength.toLong().toDouble()
                                    this@RouteDetailFragment.setSeekbarProgress(walkDistance)
                                    removeMessages(0)
                                    walkPaused = false
                                    updatePlayButton()
                                    root.keepScreenOn = false
                                } else {
                                    // Ticking every 20 ms gives about 50 steps per second; at 0.96
                                    // units per step that is roughly 48 units per second.
                                    walkHandler?.sendEmptyMessageDelayed(0, 20)
                                }
                            }
                        }
                    }
                }
            }

            // Clears the stop flag before the first message, otherwise the handler would halt
            // right away.
            walkStopped = false
            walkHandler?.sendEmptyMessage(0)
        }

        updatePlayButton()
    }

    /**
     * Truncates toward zero, because SeekBar progress is an Int.
     */
    private fun setSeekbarProgress(currentDist: Double) {
        seekbarWalk.progress = currentDist.toInt()
    }

    /**
     * The label is the given text, followed by an elevation line when the interpolated position
     * has an elevation.
     */
    private fun updateCursorLabel(pointOnPathResult: InterpolationResult, distString: String) {
        val coord = walkOverlay ?: return
        val sb = StringBuilder(distString)
        if (pointOnPathResult.hasElevation) {
            sb.append("\n").append(getString(ResStrings.elevation)).append(": ")
                .append(UnitFormatter.formatElevation(pointOnPathResult.elevation, null))
        }
        coord.setText(sb.toString())
    }

    /**
     * Collapsing the panel sets walkStopped, so a running handler halts on its next tick.
     * Expanding it recentres the map on the walk marker.
     */
    private fun toggleWalkExpanded() {
        walkExpanded = !walkExpanded
        updatePlayButton()

        btCollapseExpandWalk.isSelected = walkExpanded
        if (!walkExpanded) {
            walkStopped = true
            ViewAnimations.fadeOut(activity, walkContainer)
        } else {
            ViewAnimations.fadeIn(activity, walkContainer)
            val mapView = mapPreviewFrag.getMapView()
            // Falls back to zoom 12 when the map has no tiled layer.
            mapView.canZoomTo(mapView.tiledMapLayer?.maxZoomLevel ?: 12)
            walkOverlay?.let { coord ->
                mapView.setMapCenter(coord.getLocation())
            }
        }
        walkOverlay?.setVisible(walkExpanded)
        mapPreviewFrag.refreshMap()
        elevCursor?.isVisible = walkExpanded
    }

    /**
     * The first call builds the interpolator and the overlays, then expands the panel. Once
     * walkReady is set, or while the panel is expanded, calls only toggle the panel.
     */
    private fun startWalk() {
        val route = routeInfo ?: return
        if (walkExpanded || walkReady) {
            toggleWalkExpanded()
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            // does this asynch
            val walk = withContext(Dispatchers.IO) {
                // Gives null when the points are not loaded yet. In that case walkManager stays
                // null and the panel is not opened.
                routePoints?.let { PathInterpolator(it) }
            }

            walkManager = walk
            if (walk != null) {
                context?.let { ctx ->
                    if (route.cached) {
                        walk.elevationFun = PathInterpolator.LinearElevation()
                        if (this@RouteDetailFragment.elevCursor == null) {
                            this@RouteDetailFragment.elevCursor = elevView.addCursor(
                                ctx,
                                0f,
                                this@RouteDetailFragment.pathPosition.elevation.toFloat()
                            )
                        } else {
                            this@RouteDetailFragment.elevCursor!!.isVisible = true
                        }
                    }

                    this@RouteDetailFragment.walkOverlay = mapPreviewFrag.lookupCoordInfoFor(
                        ctx,
                        pathPosition.point
                    ).apply {
                        setLabelEnabled(true)
                    }

                    this@RouteDetailFragment.updateCursorLabel(
                        pathPosition,
                        dateUtils.formatTime(pathPosition.time)
                    )

                    walkOverlay = mapPreviewFrag.lookupCoordInfoFor(
                        ctx,
                        pathPosition.point
                    ).apply {
                        setLabelEnabled(true)
                    }
                    updateCursorLabel(
                        pathPosition,
                        dateUtils.formatTime(pathPosition.time)
                    )

                    tvWalkDist.text = UnitFormatter.formatDistance(0.0, null).format(ctx)

                    // Ties the seekbar range to the path length, so its progress can be used as a
                    // distance.
                    seekbarWalk.max = walk.totalLength.toInt()

                    // Marks the walk as built, so later taps on the expand button skip this setup.
                    walkReady = true

                    (root as? ScrollView)?.let { scrollview ->
                        val loc = IntArray(2)

                        scrollview.getLocationOnScreen(loc)
                        val sv0 = loc[1]

                        val l: View = mapContainer
                        l.getLocationInWindow(loc)
                        val diffViewTop = loc[1] - sv0
                        if (diffViewTop > 0) {
                            scrollview.smoothScrollBy(0, diffViewTop)
                        }
                    }
                }

                toggleWalkExpanded()
            }
        }
    }

    /**
     * The button is selected whenever no run is active. For example, walkPaused true with
     * walkStopped false (playing) gives false, and every other combination gives true.
     */
    private fun updatePlayButton() {
        btPlayWalk.isSelected = !walkPaused || walkStopped
    }

    /**
     * A positive endTime is shown as the routing service's duration and flips the switcher to
     * child 1. Otherwise the three speed-based estimates are computed.
     */
    private fun updateRouteTimes(route: RouteInfo?) {
        if (route == null) return

        val dirServiceTime = route.endTime
        if (dirServiceTime > 0L) {
            tvRouteTimeEstimated.text = UnitFormatter.formatDurationText(dirServiceTime)
            viewswitcherEstimatedTimes.displayedChild = 1
        } else {
            updateEstimatedTime(tvET0Label, tvET0)
            updateEstimatedTime(tvET1Label, tvET1)
            updateEstimatedTime(tvET2Label, tvET2)
        }

    }

    /**
     * The speed is chosen by which label view is passed in, and any other view falls back to 1.0.
     */
    private fun updateEstimatedTime(tvLabel: TextView, tvVal: TextView) {
        val ctx: Context = context ?: return

        val speed = when(tvLabel)  {
            tvET0Label -> speed0
            tvET1Label -> speed1
            tvET2Label -> speed2
            else -> 1.0
        }

        // Does nothing before a route is loaded. The label shows "ET "
        // plus the formatted speed; the value shows the computed maxTime as a duration.
        val estimatedTimeInMS =  etaCalculator.computeTrackPoint((routeInfo ?: return).distance, speed, 0.0, etaRequest).maxTime

        val speedFormatter = UnitFormatter
        tvLabel.text = StringHelper.concat("ET ", speedFormatter.formatSpeedDefault(speed, null).format(ctx))
        tvVal.text = speedFormatter.formatDurationText(estimatedTimeInMS)
    }

    /**
     * Shows min/max elevation, ascent/descent, the data source and the profile (child 1). It then
     * refreshes the time rows, and sets the scale text once the profile view reports a valid data
     * set.
     */
    private fun bindElevationData(dataSet: Route) {
        elevDataSet = dataSet
        tvAltMinMax.text = StringHelper.concat(UnitFormatter.formatElevation(dataSet.minElevation, null), " / ",
            UnitFormatter.formatElevation(dataSet.maxElevation, null))
        tvElevGainLoss.text = StringHelper.concat(UnitFormatter.formatElevation(dataSet.ascent, null),
            " / ",
            UnitFormatter.formatElevation(dataSet.descent, null))
        elevView.setElevationDataSet(
            dataSet,
            object : Route.RouteListener {
                fun onStart() {

                }

                override fun onLoaded(elevationDataSet: Route) {
                    if (elevationDataSet.isValid) tvXYScale.text = elevView.xyScaleString
                }
            })

        tvAltDataSource.text = getString(AppStrings.elevation_data_source) + ": " +
            dataSet.getProviderName(requireContext())
        tvAltDataSource.visibility = View.VISIBLE
        viewflipperElevProfile.displayedChild = 1
        ViewAnimations.showWithReveal(elevContainer)
        // The walk expand button is shown only when a loaded route reports isAvoidTolls.
        btCollapseExpandWalk.visibility =
            if (routeInfo == null || !routeInfo!!.avoidTolls) View.GONE else View.VISIBLE

        updateRouteTimes(routeInfo)
    }

    companion object
}
