/*
 * Runs the route-planning screen. It reads a required start point and an optional end point from
 * the fragment arguments and passes them to RouteViewModel. It then renders what the view model
 * publishes through LiveData observers registered in onCreateView. Route-type buttons, alternative
 * buttons, the round-trip seekbar and the reverse button send choices back to the view model,
 * which recalculates routes. Results are drawn through a RouteAlternativesOverlay on the host
 * TileMapActivity's map and summarised in a bottom sheet that this fragment inflates into the
 * activity's own container. Expandable sections in that sheet add and remove child fragments by
 * tag, and starting navigation saves the route on a background dispatcher before handing it to the
 * activity.
 */
package app.route

import app.bottomsheet.ButtonGroupCoordinator
import app.bulkdownload.RouteDatabase
import app.ui.MessageDialogFragment
import app.ui.NameEditDialog
import geo.BoundingBox
import geo.GeoPoint
import geo.Route
import geo.RouteResult
import app.navigation.RouteAlternativesOverlay
import app.routing.RouteProfileEntry
import app.routing.RouteResult2
import app.util.DialogHelper
import app.util.DistanceFormatter
import app.util.ErrorTextResolver
import app.util.ErrorLog
import app.util.UnitFormatter
import com.miberen.mapapp.MapController
import com.miberen.mapapp.R
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.EdgeToEdge2
import com.miberen.mapapp.view.ExpandableTitledLinearLayout
import com.miberen.mapapp.view.WideSeekbar
import com.miberen.mapapp.prefs.NavigationPreferenceActivity
import com.miberen.mapapp.route.AbstractRouteDetailsFragment
import com.miberen.mapapp.route.RouteRoadClassesFragment
import com.miberen.mapapp.route.RouteSurfaceFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

class RouteSetupFragment : Fragment() {

    companion object {}

    private var rootView: View? = null
    private lateinit var containerProgress: LinearLayout
    private lateinit var containerError: LinearLayout
    private lateinit var tvError: TextView

    private lateinit var btRouteInverse: ImageButton

    private lateinit var btRouteTypeViewCoordinator: ButtonGroupCoordinator
    private lateinit var btRouteAlternativesCoordinator: ButtonGroupCoordinator

    private lateinit var roundTripDistanceSeekbar: WideSeekbar

    private lateinit var bottomSheetView: View
    private lateinit var tvDistance: TextView
    private lateinit var tvTime: TextView
    private lateinit var btStart: Button
    private lateinit var elevView: ElevationProfileView
    private lateinit var tvElevXYScale: TextView
    private lateinit var tvElevMin: TextView
    private lateinit var tvElevMax: TextView
    private lateinit var tvElevGain: TextView
    private lateinit var tvElevLoss: TextView
    /**
     * Remembers the highlighted route-type button so it can be deselected when another one is
     * clicked; showRouteTypes reassigns it each time it rebuilds the buttons.
     */
    private var selectedRouteTypeButton: View? = null
    /**
     * Same role for the alternative buttons; showRouteAlternatives sets it to the rebuilt button
     * whose index matches the view model's selected index.
     */
    private var selectedAlternativeButton: Button? = null

    private val distanceTimeFormatter = DistanceFormatter()

    /**
     * Assigned in onCreateView only when the activity layout contains bottomSheetContainer.
     * showBottomSheet, showProgress, toggleBottomSheet, initMapOverlays and the instructions
     * listener all read it directly, so those paths require that container to exist.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>

    private lateinit var expandableSurfaceTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableRoadClassesTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableInstructionsTitleView: ExpandableTitledLinearLayout

    /**
     * Set by casting the host activity in onCreateView. onDestroyView uses it again to detach the
     * bottom sheet and leave route setup mode.
     */
    private lateinit var mapActivity: TileMapActivity
    /**
     * Stays null until initMapOverlays runs at the end of showRouteTypes. Every use goes through a
     * safe call, so indices or routes that arrive earlier are not drawn.
     */
    private var mapView: ScreenTileMapView2? = null
    private var alternativesOverlay: RouteAlternativesOverlay? = null
    /**
     * Handle to the coroutine started by launchNavigation; kept so onDestroyView can cancel it.
     */
    private var navJob: Job? = null

    /**
     * Created lazily on first access, and onCreate is the first place that touches it. The store,
     * extras and factory lambdas decide which owner scopes the instance.
     */
    internal val viewModel: RouteViewModel by createViewModelLazy(
        RouteViewModel::class,
        ViewModelStoreLambda(this),
        CreationExtrasLambda(null, this),
        ViewModelFactoryLambda(this)
    )

    /**
     * Bounding box of the last route the map was zoomed to. showSelectedRoute re-zooms only when a
     * new route's box is not contained in it.
     */
    private var lastRoutePoint: BoundingBox? = null

    /**
     * Whether the compact layout is used.
     */
    private fun isCompactLayout(): Boolean {
        // True only when large_screen is false and compact_screen is true, so a device flagged as
        // both large and compact uses the regular layout.
        return !resources.getBoolean(R.bool.large_screen) && resources.getBoolean(R.bool.compact_screen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var startPoint: GeoPoint? = null
        var endPoint: GeoPoint? = null
        var fetchStartLocName = false
        // Without arguments both points stay null, so the check below fails. fetchStartName
        // defaults to false when the key is absent.
        if (arguments != null) {
            startPoint = BundleCompat.getParcelable(requireArguments(), "startPoint", GeoPoint::class.java)
            endPoint = BundleCompat.getParcelable(requireArguments(), "endPoint", GeoPoint::class.java)
            if (requireArguments().containsKey("fetchStartName")) {
                fetchStartLocName = requireArguments().getBoolean("fetchStartName")
            }
        }
        // Throws IllegalStateException with this message if no start point was supplied. The end
        // point may be null and is passed through unchanged.
        checkNotNull(startPoint) { "start point is missing !!" }
        viewModel.setRouteEndpoints(
            requireContext(), startPoint, endPoint,
            fetchStartLocName
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.frag_route_setup, container, false)

        // Insets are applied to container_main only while edge-to-edge mode is active.
        if (EdgeToEdge2.isActive()) {
            val insetTarget = rootView.findViewById<LinearLayout>(R.id.container_main)
            EdgeToEdge2.applyInsets(insetTarget)
        }

        this.rootView = rootView
        // Compact layouts hide the bottom button group entirely.
        if (isCompactLayout()) {
            val bottomButtonGrp = rootView.findViewById<ViewGroup>(R.id.bottom_button_group)
            bottomButtonGrp.visibility = View.GONE
        }

        val btMapClose = rootView.findViewById<View>(R.id.bt_map_close)
        btMapClose.setOnClickListener { onMapCloseClick(it) }

        containerProgress = rootView.findViewById(R.id.container_progress)
        containerError = rootView.findViewById(R.id.container_error)
        tvError = rootView.findViewById(R.id.tv_error)
        val btOpenMap = rootView.findViewById<Button>(R.id.bt_open_map)
        btOpenMap.setOnClickListener { onOpenMapClick(it) }

        // observe route point names
        val tvStartPoint = rootView.findViewById<TextView>(R.id.tv_start_point)
        tvStartPoint.setOnClickListener { onStartEditClick(tvStartPoint, it) }
        // Observers are bound to viewLifecycleOwner, so they detach when the view is destroyed and
        // re-attach for a new view.
        viewModel.startPointName.observe(viewLifecycleOwner, ObserverAdapter { name: String? ->
            bindStartText(tvStartPoint, name)
        })

        val tvEndPoint = rootView.findViewById<TextView>(R.id.tv_end_point)
        tvEndPoint.setOnClickListener { onEndEditClick(it) }
        viewModel.endPointName.observe(viewLifecycleOwner, ObserverAdapter { name: String? ->
            bindEndText(tvEndPoint, name)
        })

        roundTripDistanceSeekbar = rootView.findViewById(R.id.seekbar_round_trip_distance)
        // The seekbar is shown only for routes without an end point. Routes are recalculated only
        // when isUpdating is false, so a drag triggers one recalculation at the end rather than
        // one per step.
        if (viewModel.noEndPoint) {
            roundTripDistanceSeekbar.apply {
                val mapperFactory = WideSeekbar.FloatValueMapper(requireContext(), 2.5f, 50f, 25f)
                mapperFactory.setValueChangeListener(object : WideSeekbar.ValueChangeListener<Float> {
                    override fun onValueChanged(value: Float, isUpdating: Boolean) {
                        if (!isUpdating) {
                            viewModel.searchRadius = value
                            viewModel.recalculateRoutes(requireContext())
                        }
                    }
                })
                setValueMapper(mapperFactory)
                visibility = View.VISIBLE
            }
        } else {
            roundTripDistanceSeekbar.visibility = View.GONE
        }

        btRouteInverse = rootView.findViewById(R.id.bt_route_inverse)
        btRouteInverse.setOnClickListener { onInverseClick(it) }

        btRouteTypeViewCoordinator = ButtonGroupCoordinator(rootView.findViewById(R.id.container_route_types))
        btRouteAlternativesCoordinator = ButtonGroupCoordinator(rootView.findViewById(R.id.container_route_alternatives))

        val ctx = requireContext()

        // Throws ClassCastException if the host is not a TileMapActivity.
        mapActivity = activity as TileMapActivity

        // Inflated against container only for layout parameters and not attached here. It is added
        // to the activity's bottomSheetContainer below and removed again in onDestroyView.
        bottomSheetView = inflater.inflate(R.layout.route_setup_bottom_sheet, container, false)
        bottomSheetView.visibility = View.GONE
        bottomSheetView.apply {
            tvDistance = findViewById(R.id.tv_distance)
            tvTime = findViewById(R.id.tv_time)
            btStart = findViewById(R.id.bt_start)
            // Disabled until routingEnabled reports true in applyRouteReady.
            btStart.isEnabled = false
            btStart.setOnClickListener { onStartRouteClick(it) }
            val btOverflow = findViewById<Button>(R.id.bt_overflow)
            btOverflow.setOnClickListener { showOverflowMenu(ctx, btOverflow, it) }
            elevView = findViewById(R.id.elev_view)
            elevView.xyScaleMax = 10.0
            tvElevXYScale = findViewById(R.id.tv_elev_xy_scale)
            tvElevMin = findViewById(R.id.tv_elev_min)
            tvElevMax = findViewById(R.id.tv_elev_max)
            tvElevGain = findViewById(R.id.tv_elev_gain)
            tvElevLoss = findViewById(R.id.tv_elev_loss)
            expandableSurfaceTitleView = findViewById(R.id.expandable_surface)
            // Expanding adds RouteSurfaceFragment into the section itself under the tag
            // frag_surface, and collapsing removes it by that tag. showSelectedRoute uses the same
            // tag to refresh it when a new route arrives.
            expandableSurfaceTitleView.expandedStateChangedListener = (object :
                ExpandableTitledLinearLayout.ExpandedStateListener {
                override fun onExpandedStateChanged(isExpanded: Boolean) {
                    if (isExpanded) {
                        parentFragmentManager.beginTransaction().setCustomAnimations(
                            R.anim.expand_in,
                            R.anim.expand_out
                        ).add(
                            R.id.expandable_surface,
                            RouteSurfaceFragment(),
                            "frag_surface"
                        ).commit()
                    } else {
                        removeFragmentByTag("frag_surface")
                    }
                }
            })
            expandableRoadClassesTitleView = findViewById(R.id.expandable_road_classes)
            // Same add/remove pattern as the surface section, using the tag frag_road_classes.
            expandableRoadClassesTitleView.expandedStateChangedListener = (object :
                ExpandableTitledLinearLayout.ExpandedStateListener {
                override fun onExpandedStateChanged(isExpanded: Boolean) {
                    if (isExpanded) {
                        parentFragmentManager.beginTransaction().setCustomAnimations(
                            R.anim.expand_in,
                            R.anim.expand_out
                        ).add(
                            R.id.expandable_road_classes,
                            RouteRoadClassesFragment(),
                            "frag_road_classes"
                        ).commit()
                    } else {
                        removeFragmentByTag("frag_road_classes")
                    }
                }
            })
            expandableInstructionsTitleView = findViewById(R.id.expandable_instructions)
            expandableInstructionsTitleView.expandedStateChangedListener = (object :
                ExpandableTitledLinearLayout.ExpandedStateListener {
                override fun onExpandedStateChanged(isExpanded: Boolean) {
                    // The route id is -1 when there is no selected route or its routeInfo is null.
                    // It stays -1 until the save menu item stores the id returned by the database.
                    val routeId = viewModel.selectedStep.value?.routeInfo?.id ?: -1L
                    // An unsaved route cannot show instructions, so the section is forced closed
                    // again and a toast prompts the user to save.
                    if (isExpanded && routeId == -1L) { // the instructions are read from the saved route
                        expandableInstructionsTitleView.expanded = false
                        Toast.makeText(requireContext(), R.string.save_route, Toast.LENGTH_SHORT).show()
                    } else if (isExpanded) {
                        // Instructions go into a separate container (frag_container_instructions)
                        // and receive the saved route id as the route_id argument.
                        parentFragmentManager.beginTransaction().setCustomAnimations(
                            R.anim.slide_in_bottom,
                            R.anim.slide_out_bottom
                        )
                            .add(
                                R.id.frag_container_instructions,
                                RouteInstructionsFragment().apply { arguments = Bundle().apply { putLong("route_id", routeId) } },
                                "frag_instr"
                            ).commit()

                        // The sheet is collapsed so the instructions panel is not covered by an
                        // expanded sheet.
                        bottomSheetBehavior.state =
                            BottomSheetBehavior.STATE_COLLAPSED
                    } else {
                        removeInstructionsFragment()
                    }
                }
            })
        }

        val bottomSheetContainer = mapActivity.findViewById<LinearLayout>(R.id.bottomSheetContainer)
        if (null != bottomSheetContainer) {

            // The sheet starts hidden with a fixed peek height; showBottomSheet reveals it once
            // routing is ready.
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer)
            bottomSheetBehavior.isHideable = true
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            bottomSheetBehavior.peekHeight = resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)
            this.bottomSheetBehavior = bottomSheetBehavior


            // The container click toggles between collapsed and expanded through
            // toggleBottomSheet.
            bottomSheetContainer.addView(bottomSheetView)
            bottomSheetContainer.setOnClickListener { onContainerClick(it) }
        }

        // Only non-null messages reach the screen, through showError; null values are ignored.
        viewModel.errorMessage.observe(viewLifecycleOwner, ObserverAdapter { title: String? ->
            applyFetchedStartName(title)
        })
        // Requested after the name and error observers are registered, so the name or the error
        // that results is picked up by them.
        viewModel.loadStartPointName(requireContext())

        // Route types arriving here also trigger initMapOverlays, which starts routing. The later
        // observers therefore depend on this list being published.
        viewModel.availableRoutes.observe(viewLifecycleOwner, ObserverAdapter { routeTypes: List<RouteProfileEntry> ->
            applyRouteTypes(routeTypes)
        })
        viewModel.alternativeCount.observe(viewLifecycleOwner, ObserverAdapter { count: Int ->
            applyAlternativesCount(count)
        })
        viewModel.selectedIndex.observe(viewLifecycleOwner, ObserverAdapter { alternativeIndex: Int? ->
            applyAlternativeIndex(alternativeIndex)
        })
        viewModel.routingEnabled.observe(viewLifecycleOwner, ObserverAdapter { routingEnabled: Boolean ->
            applyRouteReady(routingEnabled)
        })
        viewModel.routeResult.observe(viewLifecycleOwner, ObserverAdapter { routeResult: RouteResult2? ->
            applyRouteResult(routeResult)
        })
        viewModel.selectedStep.observe(viewLifecycleOwner, ObserverAdapter { route: RouteResult? ->
            applySelectedRoute(route)
        })

        return rootView
    }

    /**
     * Despite its name, this shows any non-null message in the error container.
     */
    private fun applyFetchedStartName(title: String?) {
        if (title != null) {
            showError(title)
        }
    }

    private fun applyRouteTypes(routeTypes: List<RouteProfileEntry>) {
        showRouteTypes(routeTypes)
    }

    private fun applyAlternativesCount(count: Int) {
        showRouteAlternatives(count)
    }

    private fun applyAlternativeIndex(alternativeIndex: Int?) {
        // Does nothing until initMapOverlays has found the overlay; otherwise it updates the
        // highlighted alternative and redraws the map.
        alternativesOverlay?.let {
            it.setSelectedIndex(alternativeIndex)
            mapView?.redraw()
        }
    }

    /**
     * False shows the progress indicator and hides the sheet; true reveals the sheet. The start
     * button is dimmed to half opacity and both button groups are disabled while routing is not
     * ready.
     */
    private fun applyRouteReady(routingEnabled: Boolean) {
        if (!routingEnabled) {
            showProgress()
        } else {
            showBottomSheet()
        }
        btStart.isEnabled = routingEnabled
        btStart.alpha = if (routingEnabled) 1f else .5f
        ErrorLog.debug("route ready: $routingEnabled")
        btRouteTypeViewCoordinator.setEnabled(routingEnabled)
        btRouteAlternativesCoordinator.setEnabled(routingEnabled)
    }

    private fun applyRouteResult(routeResult: RouteResult2?) {
        if (routeResult != null) {
            drawRouteOnMap(routeResult)
        }
    }

    private fun applySelectedRoute(route: RouteResult?) {
        showSelectedRoute(route)
    }

    /**
     * The sheet leaves STATE_HIDDEN before isHideable is cleared, so it is not left hidden while
     * it can no longer be hidden.
     */
    private fun showBottomSheet() {
        containerProgress.visibility = View.GONE
        bottomSheetView.visibility = View.VISIBLE
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        bottomSheetBehavior.isHideable = false
    }

    /**
     * isHideable is enabled before STATE_HIDDEN is requested, because BottomSheetBehavior accepts
     * the hidden state only when the sheet is hideable.
     */
    private fun showProgress() {
        containerProgress.visibility = View.VISIBLE
        bottomSheetView.visibility = View.GONE
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Delegates to the activity's mode handler; nothing happens if the handler is null.
     */
    private fun onMapCloseClick(v: View) {
        (activity as TileMapActivity).getModeHandler()?.dismissCalcRouteFragment()
    }

    /** The title a route is saved under (see [buildRouteTitle]). */
    internal val routeTitle: String
        get() = buildRouteTitle()

    /**
     * Title for a saved route, built from the start and end point names if both are known.
     */
    private fun buildRouteTitle(): String {
        // With both names known, for example start A and end B, the result is the
        // route_name_from_to string formatted with A and B. Otherwise the route database supplies
        // a unique name based on the route string, queried on the calling thread.
        val startName = viewModel.startPointName.value
        val endName = viewModel.endPointName.value
        if (startName != null && endName != null) {
            return getString(R.string.route_name_from_to, startName, endName)
        }
        val db = RouteDatabase.getOrCreate(requireContext())
        return db.uniqueRouteName(getString(R.string.route))
    }

    /**
     * Shows the overflow menu.
     */
    private fun showOverflowMenu(ctx: Context, anchor: View, v: View) {
        // Only ids 1 (save) and 2 (navigation settings) are added here; the click is dispatched to
        // onOverflowMenuItemClick.
        val ppmnu = PopupMenu(ctx, anchor)
        val mnu = ppmnu.menu
        mnu.add(Menu.NONE, 1, Menu.NONE, R.string.save_route)
        mnu.add(Menu.NONE, 2, Menu.NONE, R.string.navigation_settings)
        ppmnu.setOnMenuItemClickListener { mnuItem -> onOverflowMenuItemClick(ctx, mnuItem) }
        ppmnu.show()
    }

    private fun onOverflowMenuItemClick(ctx: Context, mnuItem: MenuItem): Boolean {
        // Returns true for handled items and false otherwise, as the PopupMenu listener expects.
        return when (mnuItem.itemId) {
            2 -> {
                startActivity(Intent(activity, NavigationPreferenceActivity::class.java))
                true
            }
            // Renames the selected route, inserts it, and writes the returned id back into
            // routeInfo so the instructions section can open. The click is consumed even when no
            // route is selected.
            1 -> {
                val db = RouteDatabase.getOrCreate(ctx)
                val rr = viewModel.selectedStep.value
                if (rr != null) {
                    with(rr.routeInfo) {
                        val trackName = buildRouteTitle()
                        setName(trackName)
                    }
                    rr.routeInfo.id = db.insertRoute(rr)
                    Toast.makeText(ctx, R.string.route_saved, Toast.LENGTH_SHORT).show()
                }
                true
            }
            10 -> {
                val route = viewModel.selectedStep.value
                if (route != null) {
                    val dlgDebug = MessageDialogFragment()
                    val args = Bundle()
                    val routeProvider = viewModel.providerInfo
                    args.putString("msg", "Provider: $routeProvider\nRouteProvider ID: ${route.routeInfo.id}\n")
                    args.putBoolean("bt.neg.visible", false)
                    dlgDebug.arguments = args
                    DialogHelper.showDialog(activity, dlgDebug)
                }
                true
            }
            else -> false
        }
    }

    /**
     * Returns true if the instructions fragment was removed; otherwise tries the
     * frag_spec_loc_by_name fragment and reports whether one was removed.
     */
    fun removeFragment(): Boolean {
        if (removeInstructionsFragment()) return true

        return removeFragmentByTag("frag_spec_loc_by_name")
    }

    /**
     * Always returns false.
     */
    fun onDragStart(x: Float, y: Float): Boolean {
        return false
    }

    /**
     * Child fragments are added to the parent fragment manager, so they are looked up there. The
     * removal is committed asynchronously, and the result only says whether a fragment with this
     * tag was found.
     */
    private fun removeFragmentByTag(tag: String): Boolean {
        val parentFragmentManager = parentFragmentManager
        val frag = parentFragmentManager.findFragmentByTag(tag)
        frag?.let {
            parentFragmentManager.beginTransaction().remove(frag).commit()
            return true
        }
        return false
    }

    /**
     * The instructions section is marked collapsed whether or not a fragment was found under
     * frag_instr.
     */
    fun removeInstructionsFragment(): Boolean {
        val removed = removeFragmentByTag("frag_instr")
        expandableInstructionsTitleView.expanded = false
        return removed
    }

    /**
     * Waypoints are used when present; otherwise the route's routeSettlePoints are used. onNoData
     * leaves the previous labels in place.
     */
    private fun showElevationProfile(route: RouteResult) {
        elevView.setData(route.waypoints ?: route.routeSettlePoints,
            object : Route.RouteListener {
                override fun onNoData() {
                }

                override fun onLoaded(elevationDataSet: Route) {
                    // Returns early if the fragment has been detached by the time loading
                    // finishes.
                    val ctx = context ?: return
                    tvElevXYScale.text = elevView.xyScaleString

                    val minDist = UnitFormatter.formatElevation(elevationDataSet.minElevation, distanceTimeFormatter).format(ctx)
                    val distGain = UnitFormatter.formatElevation(elevationDataSet.ascent, distanceTimeFormatter).format(ctx)
                    val distLoss = UnitFormatter.formatElevation(elevationDataSet.descent, distanceTimeFormatter).format(ctx)

                    val maxDist = UnitFormatter.formatElevation(elevationDataSet.maxElevation, distanceTimeFormatter).format(ctx)

                    tvElevMin.text = minDist
                    tvElevMax.text = maxDist
                    tvElevGain.text = distGain
                    tvElevLoss.text = distLoss
                }
            }
        )
    }

    /**
     * The result listener is registered under actionCode before the dialog opens, and the dialog
     * receives the same code, so its result comes back to onNameEditResult with that key. It is
     * tied to viewLifecycleOwner, and a new registration for the same key replaces the previous
     * one.
     */
    private fun openNameEditor(oldName: String, actionCode: String) {
        parentFragmentManager.setFragmentResultListener(
            actionCode, viewLifecycleOwner
        ) { reqKey: String, bundle: Bundle -> onNameEditResult(reqKey, bundle) }
        val dlg = NameEditDialog()
        val args = Bundle()
        args.putString("name.sug", oldName)
        args.putString("actionCode", actionCode)
        dlg.arguments = args
        DialogHelper.showDialog(activity, dlg)
    }

    /**
     * Writing to the LiveData fires the name observers, which update the labels. A missing name
     * leaves the value unchanged.
     */
    private fun onNameEditResult(reqKey: String, bundle: Bundle) {
        when (reqKey) {
            "editStart" -> {
                val newName = bundle.getString("name")
                newName?.let { viewModel.startPointName.value = (it) }
            }
            "editEnd" -> {
                val newName = bundle.getString("name")
                newName?.let { viewModel.endPointName.value = (it) }
            }
        }
    }

    private fun onStartEditClick(tvStart: TextView, v: View) {
        // The current label text is offered as the suggested name; the end editor uses the view
        // model value or an empty string instead.
        openNameEditor(tvStart.text.toString(), "editStart")
    }

    private fun bindStartText(tvStartPoint: TextView, s: String?) {
        tvStartPoint.text = s
    }

    private fun onEndEditClick(v: View?) {
        openNameEditor(viewModel.endPointName.value ?: "", "editEnd")
    }

    private fun bindEndText(tvStartPoint: TextView, s: String?) {
        tvStartPoint.text = s
    }

    private fun onContainerClick(v: View) {
        toggleBottomSheet()
    }

    private fun onInverseClick(v: View) {
        startRouteInverseAnimation()
    }

    private fun startRouteInverseAnimation() {
        // Rotates 0 to 180 degrees around the button's centre for 300 ms. The route is reversed
        // right away, not when the animation ends.
        val rotationAnim = RotateAnimation(
            0f, 180f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotationAnim.duration = 300
        btRouteInverse.startAnimation(rotationAnim)
        viewModel.reverseRoute(requireContext())
    }

    private fun onStartRouteClick(v: View) {
        startNavigation()
    }

    /**
     * The sheet view and the click listener are removed from the activity's container because that
     * container outlives this view. Any pending navigation job is cancelled, setup mode is left,
     * the overlay is removed and the map is redrawn.
     */
    override fun onDestroyView() {
        val bottomSheetContainer = mapActivity.findViewById<LinearLayout>(R.id.bottomSheetContainer)
        bottomSheetContainer?.removeView(bottomSheetView)
        bottomSheetContainer?.setOnClickListener(null)
        navJob?.cancel()
        mapActivity.exitRouteSetupMode()

        MapController.getOverlayManager(mapActivity)?.removeOverlay(30)
        mapView?.redraw()

        super.onDestroyView()
    }

    /**
     * Looks up the map view and the route alternatives overlay.
     */
    private fun initMapOverlays(ctx: Context) {
        // Runs at the end of every showRouteTypes call, so each new route-type list repeats this
        // lookup, re-enters setup mode, hides the sheet and restarts routing. The safe cast yields
        // null if overlay 30 is missing or is another type.
        mapView = mapActivity.getMapView()
        val mgr = MapController.getOverlayManager(mapActivity)
        alternativesOverlay = mgr?.getOverlay(30) as? RouteAlternativesOverlay

        mapActivity.enterRouteSetupMode()
        // Hide the bottom route details sheet
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        viewModel.startRouting(ctx)
        viewModel.recalculateRoutes(ctx)
    }

    private fun onOpenMapClick(v: View) {
        (activity as TileMapActivity).getModeHandler()?.dismissCalcRouteFragment()
    }

    /**
     * The error text is resolved into a displayable form before it is shown.
     */
    private fun showError(errMsg: String) {
        containerProgress.visibility = View.GONE
        containerError.visibility = View.VISIBLE
        tvError.text = ErrorTextResolver.resolve(errMsg, requireContext())
    }

    private fun launchNavigation() {
        // The scope is not tied to the fragment lifecycle; navJob is kept so onDestroyView can
        // cancel it. The route is prepared on Dispatchers.Default, and a null result means nothing
        // further happens.
        navJob = CoroutineScope(Dispatchers.Main).launch {
            val navRoute = withContext(Dispatchers.Default, NavSaveCoroutine(this@RouteSetupFragment))
            if (navRoute != null) {
                mapActivity.startNavigation(navRoute)
                // commitAllowingStateLoss lets the removal go through even after state has been
                // saved. exitRouteSetupMode is also called from onDestroyView when this removal
                // takes effect.
                mapActivity.supportFragmentManager.beginTransaction().remove(this@RouteSetupFragment).commitAllowingStateLoss()
                mapActivity.exitRouteSetupMode()
            }
        }
    }

    private fun startNavigation() {
        // The overlay is removed before the coroutine starts, so the alternatives disappear even
        // if no navigation route comes back.
        MapController.getOverlayManager(mapActivity)?.removeOverlay(30)
        launchNavigation()
    }

    private fun toggleBottomSheet() {
        // Taps are ignored until routing is enabled. Any state other than collapsed, such as
        // expanded or settling, goes to collapsed.
        if (viewModel.routingEnabled.value != true) return
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun refreshDetailsFragment(fragTag: String) {
        val frag = parentFragmentManager.findFragmentByTag(fragTag)
        // The fragment under the tag is assumed to be an AbstractRouteDetailsFragment; if none
        // exists, nothing happens.
        frag?.let { (it as AbstractRouteDetailsFragment).refresh() }
    }

    private fun showRouteAlternatives(routeAlternativesCount: Int) {
        val ctx = context ?: return

        // With one or zero alternatives the container is hidden and its old buttons are kept. With
        // three, buttons labelled 1 to 3 map to indices 0 to 2; if the selected index is 1, the
        // button labelled 2 is bold and selected.
        val altVisible = routeAlternativesCount > 1
        btRouteAlternativesCoordinator.getContainer().visibility = if (altVisible) View.VISIBLE else View.GONE
        if (altVisible) {
            btRouteAlternativesCoordinator.removeAllButtons()

            for (i in 0 until routeAlternativesCount) {
                val btCaption = (i + 1).toString()
                val bt = RouteDialogs.createLabelButton(
                    ctx, btCaption,
                    btRouteAlternativesCoordinator.getContainer()
                )
                // Null-safe comparison: a null selected index leaves every button unselected.
                bt.isSelected = viewModel.selectedIndex.value?.let { it == i } == true
                if (bt.isSelected) {
                    bt.typeface = Typeface.DEFAULT_BOLD
                    selectedAlternativeButton = bt
                }
                bt.setOnClickListener { onAlternativeSelected(i, bt, it) }
                btRouteAlternativesCoordinator.addButton(bt)
            }
        }
    }

    private fun onAlternativeSelected(i: Int, bt: Button, v: View) {
        // Clicking the alternative that is already selected does nothing; otherwise the highlight
        // moves and the view model is told the new index.
        if (viewModel.selectedIndex.value == null || i != viewModel.selectedIndex.value!!) {
            selectedAlternativeButton?.isSelected = false
            selectedAlternativeButton?.typeface = Typeface.DEFAULT
            bt.isSelected = true
            bt.typeface = Typeface.DEFAULT_BOLD
            selectedAlternativeButton = bt
            viewModel.selectAlternative(i)
        }
    }

    /**
     * Passes the computed routes to the alternatives overlay.
     */
    private fun drawRouteOnMap(routeResult: RouteResult2) {
        // Hands over every computed route without redrawing; the redraw happens in
        // applyAlternativeIndex or showSelectedRoute.
        alternativesOverlay?.setRoutes(routeResult.routes)
    }

    private fun showRouteTypes(routeTypes: List<RouteProfileEntry>) {
        val ctx = context ?: return

        btRouteTypeViewCoordinator.removeAllButtons()

        for (rpEntry in routeTypes) {
            val btToAdd = RouteDialogs.createRouteTypeButton(
                ctx, rpEntry, isCompactLayout(),
                btRouteTypeViewCoordinator.getContainer()
            )
            // Selection follows equality with the view model's current profile, so rebuilt buttons
            // keep the highlight.
            btToAdd.isSelected = rpEntry == viewModel.selectedRoute

            if (btToAdd.isSelected) {
                selectedRouteTypeButton = btToAdd
            }

            btToAdd.setOnClickListener { onRouteTypeSelected(rpEntry, btToAdd, ctx, it) }
            btRouteTypeViewCoordinator.addButton(btToAdd)
        }
        initMapOverlays(ctx)
    }

    private fun onRouteTypeSelected(
        rpEntry: RouteProfileEntry,
        curSelectedBt: Button,
        ctx: Context,
        v: View
    ) {
        // Clicking the current profile is ignored. Otherwise the profile is stored and routes are
        // recalculated, and the results arrive later through the observers.
        if (rpEntry != viewModel.selectedRoute) {
            selectedRouteTypeButton?.isSelected = false
            curSelectedBt.isSelected = true
            selectedRouteTypeButton = curSelectedBt
            viewModel.selectedRoute = rpEntry
            viewModel.recalculateRoutes(ctx)
        }
    }

    private fun showSelectedRoute(selectedRoute: RouteResult?) {
        // Null routes are ignored, and so are updates that arrive while the fragment has no
        // context.
        if (selectedRoute == null) return
        val ctx = context ?: return

        showBottomSheet()

        // zoom to route
        val boxRoute = selectedRoute.bBox
        val routeCenter = boxRoute.getCenter()
        // Zooms only when the new box is not inside the last one; the first route always zooms
        // because lastRoutePoint is null. The level is one below the fit level, clamped to the
        // tiled layer's minimum zoom (or 0 when there is no layer). For example, a fit of 3 gives
        // 2, which a minimum of 5 raises to 5.
        if (lastRoutePoint?.containsBox(boxRoute) != true) {
            mapView?.let {
                val zoomLvl = it.getZoomLevelForBounds(boxRoute) - 1
                val tml = it.tiledMapLayer
                val minZoom = tml?.minZoomLevel ?: 0
                val targetZoom = max(zoomLvl, minZoom)
                mapView?.setZoomLevel(targetZoom)
            }
        }

        // A copy of the box is stored for the containment test on the next route.
        lastRoutePoint = BoundingBox(boxRoute)

        // center the map on the route
        mapView?.let {
            it.setMapCenterLatLon(
                routeCenter.latitude,
                routeCenter.longitude
            )
        }
        // draw the selected route
        mapView?.redraw()
        // update the labels
        val distValue = selectedRoute.routeInfo.distance
        val distLabel = UnitFormatter.formatDistance(
            distValue,
            distanceTimeFormatter
        ).format(ctx)
        tvDistance.text = distLabel

        // The route's endTime is formatted as a duration.
        val timeValue = selectedRoute.routeInfo.endTime
        val timeLabel = UnitFormatter.formatDuration(
            timeValue,
            distanceTimeFormatter
        ).format(ctx)
        tvTime.text = timeLabel

        showElevationProfile(selectedRoute)

        // The surface and road-class sections both depend on the route having steps; open sections
        // are refreshed for the new route.
        if (selectedRoute.steps == null) {
            expandableSurfaceTitleView.visibility = View.GONE
        } else {
            expandableSurfaceTitleView.visibility = View.VISIBLE
            refreshDetailsFragment("frag_surface")
        }
        if (selectedRoute.steps == null) {
            expandableRoadClassesTitleView.visibility = View.GONE
        } else {
            expandableRoadClassesTitleView.visibility = View.VISIBLE
            refreshDetailsFragment("frag_road_classes")
        }
    }
}
