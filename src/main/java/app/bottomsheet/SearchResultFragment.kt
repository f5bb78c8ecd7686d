/*
 * Shows one search result in a bottom sheet with its details, its distance and bearing from the
 * last known location, and optionally its elevation. The sheet also offers actions to save it as a
 * waypoint, navigate to it, share or edit it, search near it, and clear result markers from the
 * map. onCreateView binds every view first; showResult then fills them, so showResult must not run
 * before the views exist. The result read from the arguments is kept in searchResult, which the
 * button actions read later. Elevation arrives asynchronously through RouteWebClient, and
 * applyElevation writes it only if the fragment is still attached.
 */
package app.bottomsheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import app.bulkdownload.SearchManager
import app.bulkdownload.WaypointStore
import app.collections.CollectionUtils
import app.search.LocationSearchLauncher
import app.search.SearchResult
import app.ui.ItemPickerFragment
import app.ui.MapInfoFragment
import app.util.DialogHelper
import app.util.DistanceFormatter
import app.util.DistanceCalculator
import app.util.ErrorLog
import app.util.FeatureChecker
import app.util.LocationProvider2
import app.util.setStringOrHide
import app.util.UnitFormatter
import app.waypoints.SearchResultsOverlay
import app.waypoints.WaypointOverlay
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.ErrorListener
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.PeekListener
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteWebClient
import com.miberen.mapapp.view.IdLabelView
import geo.Waypoint
import org.json.JSONException
import org.json.JSONObject

/**
 * Bottom sheet that shows a search result.
 */
class SearchResultFragment : BottomSheetFragment<SearchResult>(), PeekListener {

    private val hideable = true

    companion object

    // base common elements of this sheet
    private lateinit var containerPeek: View
    private lateinit var idLabelView: IdLabelView
    private lateinit var btMore: ImageButton
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvPhone: TextView
    private lateinit var tvOpeningHours: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsExtra: TextView
    private lateinit var btSave: Button
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btRoute: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btWeather: Button

    private var searchResult: SearchResult? = null
    private val geoHelper = DistanceCalculator()

    /**
     * Runs only when the feature check passes and the "mrkr.fetch_height" preference is on, which
     * defaults to false. When it does run, the request is started and the sheet does not wait for
     * the reply.
     */
    private fun fetchElevation(ctx: Context, searchResult: SearchResult) {
        if (!FeatureChecker.isEnabled(ctx)) return

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val fetchElevation = sharedPrefs.getBoolean("mrkr.fetch_height", false)
        if (!fetchElevation) return

        RouteWebClient.fetchAtPoint(ctx, searchResult, { obj ->
            applyElevation(this, ctx, obj)
        }, ElevationErrorHandler())
    }

    /**
     * Receives the JSON reply on the success path. It reads "height" from the first element of the
     * "result" array and writes "<elevation label>: <formatted height>". If "height" is absent,
     * the elevation text is left unchanged.
     */
    private fun applyElevation(
        myself: SearchResultFragment,
        ctx: Context,
        obj: JSONObject
    ) {
        // The reply can arrive after the sheet has been removed. Touching views or calling
        // getString on a detached fragment would fail, so the result is dropped in that case.
        if (!myself.isAdded) return

        try {
            val resultsJSONArr = obj.getJSONArray("result")
            val resultObj = resultsJSONArr.getJSONObject(0)
            if (resultObj != null && resultObj.has("height")) {
                val height = resultObj.getDouble("height")
                val heightFormatted =
                    UnitFormatter.formatElevation(height, null).format(ctx)
                myself.tvElevation.text = "${myself.getString(ResourceIdBlockE.elevation)}: $heightFormatted"
            }
        } catch (je: JSONException) {
            ErrorLog.logExceptionWithTag(je)
        }
    }

    override fun onHidden() {
        super.onHidden()
        closeSheet()
    }

    /**
     * The go-to button is enabled only while a tracking service is bound, because sendToTracker
     * hands the target to that service. showResult also calls this method to set up the button
     * when a result is first shown.
     */
    override fun onServiceBound() {
        val state = getTrackingService() != null

        btGoto.setText(ResourceIdBlockE.go_to)
        btGoto.setOnClickListener { onGotoClick(this, it) }
        btGoto.isEnabled = state
    }

    /**
     * Show search result.
     */
    fun showResult(ctx: Context, searchResult: SearchResult) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        idLabelView.text = searchResult.label
        // The "more" button appears only when the result has extra key/value data for
        // MapInfoFragment to show.
        if (searchResult.stringMap.isNotEmpty()) {
            btMore.visibility = View.VISIBLE
            btMore.setOnClickListener { openStringMap(this, searchResult, it) }
        } else {
            btMore.visibility = View.GONE
        }
        tvName.text = searchResult.name
        tvDesc.setStringOrHide(searchResult.description)
        tvPhone.setStringOrHide(searchResult.phone)
        tvOpeningHours.setStringOrHide(searchResult.openingHours)

        // Distance and bearing are measured from the last known location. Without a fix, the
        // distance is hidden and the bearing view is left as it was.
        val location2D = LocationProvider2.getLastLocation(ctx)
        if (location2D != null) {
            val dist = UnitFormatter.formatDistanceDefault(geoHelper.distance(searchResult, location2D), null)
            tvDistance.text = dist.format(ctx)
            tvDistance.visibility = View.VISIBLE

            // The bearing is shown by default; the "mrkr_bear" preference can turn it off.
            val showBearing: Boolean = prefs.getBoolean("mrkr_bear", true)
            if (showBearing) {
                val bearing = geoHelper.bearing(location2D, searchResult).toFloat()
                val bearingText = StringBuilder(getString(ResourceIdBlockE.bearing))
                    .append(": ")
                    .append(UnitFormatter.formatAngle(bearing, null).formatWithStyle(ctx, DistanceFormatter.Style.NORMAL))
                    .toString()
                tvBearing.text = bearingText
                tvBearing.visibility = View.VISIBLE
            } else tvBearing.visibility = View.GONE
        } else {
            tvDistance.visibility = View.GONE
        }

        // The search-nearby button is only made visible here. When suggestions are off, its
        // visibility stays as the layout defines it.
        if (SearchManager.getInstance(ctx).isSuggestionsEnabled(ctx)) {
            btSearchNearby.setOnClickListener {
                searchNearby(this, searchResult, it)
            }
            btSearchNearby.visibility = View.VISIBLE
        }

        val coordFormatter = CoordFormatter.createFormatterFromPrefs(ctx, prefs)
        val c = coordFormatter.formatPointWithContext(ctx, searchResult)
        tvCoords.text = c
        coordsContainer.visibility = View.VISIBLE

        onServiceBound()
        // This replaces the share listener set in onCreateView. Both listeners open the waypoint
        // editor.
        btShare.setOnClickListener { onShareResult(this, it) }
        btShare.setEnabled(true)
        btWeather.visibility = View.GONE

        fetchElevation(ctx, searchResult)
        // Runs last, so the sheet expands only after all texts and visibilities are set. The peek
        // height it uses then reflects the filled content.
        expandWhenReady()
    }

    override fun isHideable(): Boolean = hideable

    /**
     * Once laid out, the peek area's measured height is used. Before the first layout its height
     * is still zero, so a fixed dimension is used as the fallback.
     */
    override fun getPeekHeightPx(ctx: Context): Int {
        return if (containerPeek.isLaidOut)
            containerPeek.height
        else {
            resources.getDimensionPixelSize(DimenRes.peek_height)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(ResourceIdBlockA.search_result_sheet, container, false)

        // get all the view references
        containerPeek = view.findViewById(ResourceIds.container_peek)
        idLabelView = view.findViewById(ResourceIds.id_label_view)
        btMore = view.findViewById(ResourceIds.bt_more)
        tvName = view.findViewById(ResourceIds.tv_name)
        tvDesc = view.findViewById(ResourceIds.tv_desc)
        tvPhone = view.findViewById(ResourceIds.tv_phone)
        tvOpeningHours = view.findViewById(ResourceIds.tv_opening_hours)
        tvElevation = view.findViewById(ResourceIds.tv_elevation)
        tvBearing = view.findViewById(ResourceIds.tv_bearing)
        tvDistance = view.findViewById(ResourceIds.tv_distance)
        coordsContainer = view.findViewById(ResourceIds.coords_container)
        tvCoords = view.findViewById(ResourceIds.tv_coords)
        tvCoordsExtra = view.findViewById(ResourceIds.tv_coords_extra)
        btSave = view.findViewById(ResourceIds.bt_save)
        // Saving stores the result as a waypoint and then closes the sheet.
        btSave.setOnClickListener { onSaveClick(this, it) }
        installInsetsListener(btSave)
        btGoto = view.findViewById(ResourceIds.bt_goto)
        btShare = view.findViewById(ResourceIds.bt_share)
        btShare.setOnClickListener { onShareClick(this, it) }
        btWeather = view.findViewById(ResourceIds.bt_weather)
        val btScale: Button = view.findViewById(ResourceIds.bt_scale)
        btScale.visibility = View.VISIBLE
        // This button removes overlay 28 from the map and closes the sheet; it does not open a
        // weather view.
        btScale.setOnClickListener { onWeatherClick(this, it) }
        btRoute = view.findViewById(ResourceIds.bt_route)
        btSearchNearby = view.findViewById(ResourceIds.bt_search_nearby)

        MapSettings.getSpecifics(context).refresh()

        // showResult runs only when both the parcelled result and a context are present. The
        // result is stored in the field afterwards, and the click handlers read that field. A
        // missing result leaves the field null, so those handlers return early.
        arguments?.let { args ->
            val searchResult: SearchResult? = args.getParcelable("searchResult")
            val ctx = context
            if (searchResult != null && ctx != null) {
                showResult(ctx, searchResult)
            }
            this.searchResult = searchResult
        }

        return view
    }

    private fun onSaveClick(myself: SearchResultFragment, v: View) {
        addWaypoint()
        closeSheet()
    }

    private fun onShareClick(myself: SearchResultFragment, v: View) {
        openWaypointEditor()
    }

    private fun onWeatherClick(myself: SearchResultFragment, v: View) {
        openInMap()
        closeSheet()
    }

    /**
     * Removes the overlay registered under 28 and redraws the map. onSheetClosed treats that same
     * id as the search-results overlay.
     */
    private fun openInMap() {
        val act = activity
        if (act is TileMapActivity) {
            val controller = act.getMapController()
            controller?.removeOverlay(28)
            act.getMapView().redraw()
        }
    }

    /**
     * Add this search result as a waypoint to the database and to any associated map.
     */
    private fun addWaypoint(): Boolean {
        val act = activity ?: return false
        val searchResult = searchResult ?: return false
        if (AppUtils.checkAndShowUpgrade(act)) return true

        val waypoint = buildWaypoint()
        if (waypoint != null) {
            if (act is TileMapActivity) {
                val controller = act.getMapController()
                controller?.let { mapController ->
                    val searchResultsOverlay = mapController.getGpsTrailOverlay()
                    searchResultsOverlay?.removeResult(searchResult)
                    // The cast throws if overlay 2 is not a WaypointOverlay.
                    val wpOverlay = mapController.getOverlay(2) as WaypointOverlay
                    wpOverlay.addWaypoint(waypoint)
                    act.getMapView().redraw()
                    closeSheet()
                }
            }
            Toast.makeText(act, ResourceIdBlockE.waypoint_added, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * Each call inserts a new row into the waypoint store and reads it back by the returned id.
     * Calling both save and go-to would therefore store the result twice. Returns null when there
     * is no context or result, or when the result cannot be converted to a point of interest.
     */
    private fun buildWaypoint(): Waypoint? {
        val ctx = context ?: return null
        val searchResult = searchResult ?: return null
        val store = WaypointStore.getInstance(ctx)
        val poi = AppUtils.toPointOfInterest(ctx, searchResult)
        poi?.let { p ->
            val wpId = store.insertWaypoint(p, true)
            return store.getWaypoint(wpId)
        }
        return null
    }

    /**
     * The converted point is passed to the picker as a temporary waypoint and is not written to
     * the store. The conversion may return null, and that null entry is passed along unchanged.
     */
    private fun openWaypointEditor() {
        val ctx = context ?: return
        val searchResult = searchResult ?: return
        val pois: Array<Waypoint?> = arrayOf(
            AppUtils.toPointOfInterest(ctx, searchResult)
        )
        val act = activity
        val iPickerFrag = ItemPickerFragment()
        val args = Bundle()
        args.putInt("dbItemType", 0)
        args.putParcelableArrayList("tmpWPs", CollectionUtils.toArrayList(pois))
        iPickerFrag.arguments = args
        DialogHelper.show(act, iPickerFrag)
    }

    /**
     * The waypoint is inserted before the service is checked. With no service bound, it is still
     * stored and drawn, but no navigation starts.
     */
    private fun sendToTracker() {
        val trackingService = getTrackingService()
        val waypoint: Waypoint = buildWaypoint() ?: return

        trackingService?.startGotoTarget(
            waypoint.latitude,
            waypoint.longitude,
            waypoint.title,
            waypoint.id
        )

        val act = activity
        if (act is TileMapActivity) {
            val controller = act.getMapController()
            if (controller != null) {
                val wpOverlay = controller.getOverlay(2) as WaypointOverlay
                wpOverlay.addWaypoint(waypoint)
            }
        }
        closeSheet()
    }

    /**
     * Listener for error during elevation fetch from the web service.
     */
    class ElevationErrorHandler : ErrorListener {
        /**
         * Errors are only logged. The elevation line keeps whatever text the layout gave it.
         */
        override fun onError(errorCode: ErrorListener.ErrorCode, msg: String?) {
            ErrorLog.logMessage(msg)
        }
    }

    private fun onShareResult(myself: SearchResultFragment, v: View) {
        myself.openWaypointEditor()
    }

    private fun onGotoClick(myself: SearchResultFragment, v: View) {
        myself.sendToTracker()
    }

    /**
     * The result's extra key/value data is handed to the info dialog as a serializable argument.
     */
    private fun openStringMap(myself: SearchResultFragment, searchResult: SearchResult, v: View) {
        val stringMapDlg = MapInfoFragment()
        val args = Bundle()
        args.putSerializable("stringMap", searchResult.stringMap)
        stringMapDlg.arguments = args
        DialogHelper.show(myself.activity, stringMapDlg)
    }

    /**
     * Opens the location search centered on this result, using request code 2317. It does nothing
     * outside the map activity.
     */
    private fun searchNearby(myself: SearchResultFragment, searchResult: SearchResult, v: View) {
        val act = myself.activity
        if (act is TileMapActivity) {
            LocationSearchLauncher.openSearchDialog(
                act,
                2317,
                LocationProvider2.toLocation(searchResult)
            )
        }
    }

    /**
     * Clears the markers in the search-results overlay and redraws, so results do not stay on the
     * map after the sheet closes. The safe cast skips this step if overlay 28 is missing or is a
     * different overlay type.
     */
    override fun onSheetClosed() {
        val act = activity
        if (act is TileMapActivity) {
            val controller = act.getMapController()
            val lbOverlay = controller?.getOverlay(28) as? SearchResultsOverlay
            lbOverlay?.setResults(emptyList())
            act.getMapView().redraw()
        }
    }
}
