/*
 * Shows a tapped map point in a bottom sheet, with its coordinates, its distance and bearing from
 * the last known location, and optionally a reverse-geocoded name and an elevation, plus buttons
 * to save it, go to it, share it and route to it. The point comes from the "gp" argument and
 * passes through showFeature, which fills the views, builds a temporary Waypoint and starts the
 * optional lookups in showExtras. When those lookups finish, they write into the same waypoint
 * that the action handlers later hand on. A preference listener registered in onCreate and removed
 * in onDestroy marks the sheet for a redraw, which runs in onResume. The coroutine scope is
 * cancelled in onDestroy.
 */
package app.bottomsheet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.bulkdownload.SearchManager
import app.bulkdownload.WaypointStore
import app.route.RouteBuilder
import app.ui.ItemPickerFragment
import app.ui.WaypointDialog
import app.util.DialogHelper
import app.util.DistanceCalculator
import app.util.DistanceFormatter
import app.util.ErrorLog
import app.util.FeatureChecker
import app.util.LocationProvider2
import app.util.UnitFormatter
import app.util.openInGeoApp
import app.util.openInGoogleNavigation
import app.util.openInStreetView
import app.search.PhotonReverseGeocoder
import app.search.reverseLookup
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.CoordProvider
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.ErrorListener
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapControllerProvider
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.PeekListener
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteWebClient
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingLauncher
import com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity
import com.miberen.mapapp.view.TitledGroupView
import geo.GeoPoint
import geo.GeoPoint2
import geo.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import AppRes.CommonStrings

/**
 * Bottom sheet showing details of a point on the map, with actions to save it
 * as a waypoint, go to it, share it and route to it.
 */
class FeatureInfoFragment : BottomSheetFragment<GeoPoint2>(), PeekListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {}

    /**
     * Every lateinit view below is bound in onCreateView, and showFeature and onServiceBound write
     * to them, so calling either before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView
    private lateinit var btSave: Button
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btRoute: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btExtra: Button
    private lateinit var btWeather: Button

    /**
     * The point currently shown. It is set from the arguments and by showFeature, and it is read
     * by the onResume redraw, the coordinates dialog and the More menu actions, which do nothing
     * while it is null.
     */
    private var featureInfo: GeoPoint2? = null
    /**
     * A temporary waypoint rebuilt by each showFeature call. The reverse-geocoded name and the
     * fetched altitude are written into it, and save, share and goto pass this same object on.
     */
    private var waypoint: Waypoint? = null

    private lateinit var coordProvider: CoordProvider
    /**
     * Set by onSharedPreferenceChanged and consumed once by onResume, which clears it before
     * redrawing.
     */
    private var peekPending = false

    private lateinit var containerPeek: View
    private lateinit var ivIcon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var groupView: TitledGroupView
    private lateinit var btMore: Button
    private lateinit var tvType: TextView
    private lateinit var coordsContainer: View

    /**
     * Computes the distance and bearing between the shown point and the last known location.
     */
    private val routeHelper = DistanceCalculator()
    /**
     * Runs on the main thread so that lookup results can touch views directly, and it is cancelled
     * in onDestroy so that no lookup outlives the fragment.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * A constant true, so isHideable always reports the sheet as hideable.
     */
    private val peekEnabled = true

    override fun isHideable(): Boolean = peekEnabled

    /**
     * Once containerPeek has been laid out, the peek height is its measured height plus the peek
     * padding; for example, 120 px measured plus 16 px padding gives 136 px. Before that first
     * layout, the default peek height dimension is used.
     */
    override fun getPeekHeightPx(ctx: Context): Int {
        return if (containerPeek.isLaidOut)
            containerPeek.measuredHeight + resources.getDimensionPixelSize(DimenRes.peekPadding)
        else
            resources.getDimensionPixelSize(DimenRes.peekHeightDefault)
    }

    /**
     * Acts only when the host is a TileMapActivity, and it relies on that activity also
     * implementing MapControllerProvider for the cast to succeed.
     */
    override fun onShown() {
        val act = activity
        if (act is TileMapActivity) {
            (act as MapControllerProvider).getMapController()?.setCenterOffset(25)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Registered here and removed in onDestroy, so preference changes are heard for the whole
        // life of the fragment, including while it is paused.
        prefs.registerOnSharedPreferenceChangeListener(this)
        // Created before onCreateView, because showFeature, called from there, formats coordinates
        // with it.
        coordProvider = CoordFormatter.createFormatter(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val v = inflater.inflate(LayoutIds.featureInfoSheet, container, false)

        containerPeek = v.findViewById(ResourceIds.containerPeek)
        ivIcon = v.findViewById(ResourceIds.ivIcon)
        tvName = v.findViewById(ResourceIds.tvName)
        tvElevation = v.findViewById(ResourceIds.tvElevation)
        tvBearing = v.findViewById(ResourceIds.tvBearing)
        tvDistance = v.findViewById(ResourceIds.tvDistance)
        groupView = v.findViewById(ResourceIds.groupView)
        tvType = v.findViewById(ResourceIds.tvType)
        coordsContainer = v.findViewById(ResourceIds.coordsContainer)
        tvCoords = v.findViewById(ResourceIds.tvCoords)

        tvCoords.setOnClickListener { openCoordsDialog(it) }
        tvCoordsPlugin = v.findViewById(ResourceIds.tvCoordsPlugin)

        btSave = v.findViewById(ResourceIds.btSave)
        btSave.setOnClickListener { saveWaq(it) }
        installInsetsListener(btSave)

        btGoto = v.findViewById(ResourceIds.btGoto)
        btShare = v.findViewById(ResourceIds.btShare)
        btShare.setOnClickListener { shareWaq(it) }
        btWeather = v.findViewById(ResourceIds.btWeather)
        btRoute = v.findViewById(ResourceIds.btRoute)
        btSearchNearby = v.findViewById(ResourceIds.btSearchNearby)
        btExtra = v.findViewById(ResourceIds.btExtra)

        btMore = v.findViewById(ResourceIds.btMore)
        val ctx = requireContext()
        btMore.setOnClickListener { showMoreMenu(ctx, it) }

        MapSettings.getSpecifics(context).refresh()
        // With no "gp" argument, nothing is shown and featureInfo stays null, so the coordinates
        // dialog and the menu actions do nothing.
        arguments?.let {
            val gp = it.getParcelable<GeoPoint>("gp")
            if (gp != null) showFeature(ctx, gp)
            featureInfo = gp
        }
        return v
    }

    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .unregisterOnSharedPreferenceChangeListener(this)
        // Cancelling the scope drops any reverse lookup still pending.
        scope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Redraws at most once per batch of preference changes, using the last shown point.
        if (peekPending) {
            peekPending = false
            featureInfo?.let { featureInfo ->
                val ctx = context ?: return@let
                showFeature(ctx, featureInfo)
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null || key == null) return
        // Only these five keys affect what the sheet displays, so any other key is ignored. A
        // change made in the settings screen opened from the More menu is therefore applied when
        // the user returns and onResume runs.
        when (key) {
            "mrkr.fetch_loc", "mrkr_coord_w3w", "mrkr.fetch_height",
            "mrkr_bear", "mrkr_dist" -> peekPending = true
        }
    }

    override fun onHidden() {
        closeSheet()
    }

    // -------------------------------------------------------------------------
    // Tracking data integration
    // -------------------------------------------------------------------------

    override fun onServiceBound() {
        // Without a bound tracking service, the goto button keeps its current state.
        val tracker = getTrackingService() ?: return
        val trkId = tracker.trackId
        btGoto.apply {
            // With no waypoint, the id falls back to 0L. A track id of -1 means no goto target,
            // and it never matches; for example, a track id of 42 and a waypoint id of 42 switch
            // the button to stop mode.
            val wpId = waypoint?.id ?: 0L
            if (trkId != -1L && trkId == wpId) {
                isSelected = true
                setText(StringIds.stopGoto)
                setOnClickListener { stopAction(it) }
            } else {
                isSelected = false
                setText(StringIds.gotoDestination)
                setOnClickListener { gotoAction(it) }
            }
            // The button is enabled only here, once the tracking service is known.
            isEnabled = true
        }
    }

    // -------------------------------------------------------------------------
    // Show feature data
    // -------------------------------------------------------------------------

    fun showFeature(ctx: Context, featureInfo: GeoPoint2) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // With no last known location, the distance is hidden and neither the bearing nor the
        // route button is updated.
        val ref = LocationProvider2.getLastLocation(ctx)

        if (ref != null) {
            tvDistance.text = UnitFormatter.formatDistanceDefault(
                routeHelper.distanceBetween(featureInfo, ref),
                null,
            ).format(ctx)
            tvDistance.visibility = View.VISIBLE

            // The bearing shows by default while "mrkr_bear" has never been set.
            if (prefs.getBoolean("mrkr_bear", true)) {
                // Measured from the user's location toward the point.
                val bearing = routeHelper.bearingBetween(ref, featureInfo)
                val fmt = UnitFormatter.formatAngle(bearing.toFloat(), null)
                    .formatWithStyle(ctx, DistanceFormatter.Style.NORMAL)
                tvBearing.text = getString(StringIds.bearing) + ": " + fmt
                tvBearing.visibility = View.VISIBLE
            } else {
                tvBearing.visibility = View.GONE
            }

            // The route button is made visible only when the routing permission is granted and the
            // map activity reports that routing is available. It is never hidden again in this
            // method. The cast requires the host to be a TileMapActivity.
            if (RouteBuilder.helper.hasRequiredPermission(requireActivity().application)
                && (requireActivity() as TileMapActivity).interactionController?.isRoutingAvailable() == true
            ) {
                btRoute.setOnClickListener { routeTo(featureInfo, it) }
                btRoute.visibility = View.VISIBLE
            }
        } else {
            tvDistance.visibility = View.GONE
        }
        // The nearby search button is not offered here
        val searchManager = SearchManager.getInstance(ctx)
        btSearchNearby.visibility = View.GONE

        // Until a reverse lookup supplies a name, the formatted coordinates also serve as the
        // title.
        val coords = coordProvider.formatPointWithContext(ctx, featureInfo)
        tvCoords.text = coords
        tvName.text = coords
        coordsContainer.visibility = View.VISIBLE

        onServiceBound()

        btShare.setOnClickListener { openEdit(it) }
        btShare.isEnabled = true

        btWeather.visibility = View.GONE

        this.featureInfo = featureInfo
        // Starts with an empty name, so saving gives it the next free default name unless the
        // reverse lookup has filled it in.
        waypoint = Waypoint("", featureInfo.latitude, featureInfo.longitude, System.currentTimeMillis())

        // Runs after the waypoint has been replaced, because the asynchronous results write into
        // that field.
        showExtras(ctx, featureInfo)
        expandWhenReady()
    }

    private fun showExtras(ctx: Context, c: GeoPoint2) {
        // The name and elevation lookups run only when this check passes, while the coordinates
        // label is updated either way, with the flag passed along.
        val enabled = FeatureChecker.isEnabled(ctx)
        if (enabled) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

            // Off by default. The lookup runs on the IO dispatcher, and its result is applied back
            // on the main thread.
            if (prefs.getBoolean("mrkr.fetch_loc", false)) {
                scope.launch {
                    val name = withContext(Dispatchers.IO) {
                        PhotonReverseGeocoder().reverseLookup(c)
                    }
                    // The fragment may have been detached while the network call ran, so a late
                    // result is dropped.
                    if (name != null && isAdded) {
                        waypoint?.name = name
                        tvName.text = name
                        // The delay gives the longer name time to lay out before the peek height
                        // is measured again.
                        containerPeek.postDelayed({
                            val ctx2 = context ?: return@postDelayed
                            behavior?.peekHeight = getPeekHeightPx(ctx2)
                        }, 100)
                        expandWhenReady()
                    }
                }
            }

            // Off by default. The result arrives through applyElevation, and failures go to
            // ErrorCallback.
            if (prefs.getBoolean("mrkr.fetch_height", false)) {
                RouteWebClient.fetchAtPoint(ctx, c, { jO -> applyElevation(ctx, jO) }, ErrorCallback())
            } else {
                // Hidden only when the preference is off; when the feature check fails, the
                // elevation view is left as it was.
                tvElevation.visibility = View.GONE
            }
        }

        updateCoordsLabel(ctx, c, tvCoordsPlugin, enabled)
    }

    private fun openEdit(view: View) = openWaypointEdit()

    /**
     * Expects a JSON object of the form {"result":[{"height":...}]} and uses the first array
     * entry. A missing key or an empty array throws JSONException, which is logged, and the view
     * stays unchanged.
     */
    private fun applyElevation(context: Context, result: JSONObject) {
        if (!isAdded) return
        try {
            val data = result.getJSONArray("result").getJSONObject(0)
            if (data != null && data.has("height")) {
                val height = data.getDouble("height")
                waypoint?.setAltitude(height.toFloat())
                tvElevation.text = getString(StringIds.elevation) + ": " +
                        UnitFormatter.formatElevation(height, null).format(context)
                tvElevation.visibility = View.VISIBLE
            }
        } catch (e: JSONException) {
            ErrorLog.logException(e)
        }
    }

    // -------------------------------------------------------------------------
    // Coordinates
    // -------------------------------------------------------------------------

    private fun getCoordsText(c: GeoPoint2): String =
        waypoint?.name?.takeIf { it.isNotEmpty() } ?: coordProvider.formatPoint(c)

    /**
     * The point is copied into a GeoPoint and passed under "gpoint". Nothing happens while no
     * point is shown.
     */
    private fun openCoordsDialog(view: View) {
        featureInfo?.let {
            DialogHelper.showFragment(activity, WaypointDialog().apply {
                arguments = Bundle().apply { putParcelable("gpoint", GeoPoint(it)) }
            })
        }
    }

    // -------------------------------------------------------------------------
    // Action buttons
    // -------------------------------------------------------------------------

    private fun saveWaq(view: View) {
        // The sheet closes whatever saveWaypointToDb returns.
        saveWaypointToDb()
        closeSheet()
    }

    private fun shareWaq(view: View) = openWaypointEdit()

    /**
     * Save waypoint — opens AddWaypointFromMapActivity
     */
    private fun saveWaypointToDb(): Boolean {
        // Returns false only when there is no waypoint, and returns true even when the upgrade
        // prompt was shown instead of saving.
        val wp = waypoint ?: return false
        val ctx = requireActivity()

        if (AppUtils.checkAndShowUpgrade(ctx)) return true

        // Ensure name is set
        if (wp.name.isBlank()) {
            // If the context is gone, the name stays blank.
            context?.let { ctx2 ->
                val ds = WaypointStore.getInstance(ctx2)
                // The next free name is derived from the localized "waypoint" label.
                wp.name = ds.nextFreeName(getString(CommonStrings.waypoint))
            }
        }

        // Open add waypoint activity
        val intent = Intent(activity, AddWaypointFromMapActivity::class.java)
        // The waypoint goes to the add activity as the "wp" extra; it is not stored here.
        intent.putExtra("wp", wp)
        startActivity(intent)
        return true
    }

    /**
     * Share — opens the item picker with this waypoint
     */
    private fun openWaypointEdit() {
        // Opens the item picker with item type 0 and a one-element list holding this temporary
        // waypoint under "tmpWPs".
        val wp = waypoint ?: return
        val ctx = requireActivity()
        val pickerFragment = ItemPickerFragment().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 0)
                putParcelableArrayList("tmpWPs", arrayListOf(wp))
            }
        }
        DialogHelper.showFragment(ctx, pickerFragment)
    }

    /**
     * Go to this destination — starts goto tracking
     */
    private fun gotoAction(view: View) = gotoWaypoint()

    /**
     * When the waypoint has no id (-1) or no tracker is bound, it is first inserted into the store
     * with the current map zoom as its order, and goto then starts with the new id. Otherwise
     * TrackingLauncher handles it. The sheet closes in both cases, but only under a
     * TileMapActivity.
     */
    private fun gotoWaypoint() {
        val wp = waypoint ?: return
        val ctx = activity
        if (ctx is TileMapActivity) {
            val tracker = ctx.getTrackingService()
            var trkId = wp.id
            if (trkId == -1L || tracker == null) {
                val ds = WaypointStore.getInstance(ctx)
                wp.order = ctx.mapView.zoomLevel
                trkId = ds.insertWaypoint(wp, false)
                val target = wp.location
                // With no tracker, the waypoint is still stored but no goto starts.
                tracker?.let {
                    try { it.startGotoTarget(target.latitude, target.longitude, wp.name, trkId) }
                    catch (e: RemoteException) { ErrorLog.logException(e) }
                }
            } else {
                TrackingLauncher.navigateToWaypoint(ctx, tracker, wp)
            }
            closeSheet()
        }
    }

    private fun stopAction(view: View) = stopTracking()

    /**
     * Does nothing when no tracking service is bound.
     */
    private fun stopTracking() {
        getTrackingService()?.stopGoto()
    }

    /**
     * Route to this destination
     */
    private fun routeTo(featureInfo: GeoPoint2, view: View) = navigateTo(featureInfo, getCoordsText(featureInfo))

    /**
     * Show "more …" menu with secondary actions
     */
    private fun showMoreMenu(ctx: Context, view: View) {
        // Item ids map to actions in onMoreMenuItemClick: 1 opens settings, 2 opens in a geo app
        // and 4 opens navigation.
        val popup = PopupMenu(ctx, btMore)
        val menu = popup.menu
        menu.add(0, 2, 0, getString(StringIds.openWith))
        menu.add(0, 4, 0, getString(StringIds.navigateWith))
        menu.add(0, 1, 0, StringIds.settings)
        popup.setOnMenuItemClickListener { item -> onMoreMenuItemClick(ctx, item) }
        popup.show()
    }

    /**
     * Ids 1 to 5 are always reported as handled, even when no point is shown; any other id returns
     * false.
     */
    private fun onMoreMenuItemClick(ctx: Context, item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> { startActivity(Intent(activity, V11MapWaypointsPreferenceActivity::class.java)); return true }
            2 -> { featureInfo?.let { openInGeoApp(it, ctx) }; return true }
            3 -> { featureInfo?.let { openInStreetView(it, ctx) }; return true }
            4 -> { featureInfo?.let { openInGoogleNavigation(it, ctx) }; return true }
            5 -> { featureInfo?.let { navigateToDestination(it, null) }; return true }
        }
        return false
    }

    /**
     * Only the message is logged and the error code is ignored, so a failed elevation fetch leaves
     * the sheet unchanged.
     */
    class ErrorCallback : ErrorListener {
        override fun onError(errorCode: ErrorListener.ErrorCode, s: String?) {
            ErrorLog.logMessage(s)
        }
    }
}
