/*
 * Shows the details of one stored track, or of one of its segments. It loads the track from the
 * repository off the main thread, draws it on an embedded non-interactive map preview, fills the
 * summary rows, and plots speed, acceleration and elevation charts. A walk mode replays the track
 * over time: a TimeInterpolator built from the aggregated points gives position, speed and
 * elevation at a timestamp. Those values move a waypoint on the map, the seek bar and markers on
 * the three charts, driven either by seek bar drags or by a Handler that posts to itself. Editable
 * rows open a picker whose result returns through onActivityResult, and menu items export, share,
 * print, delete or open the track on the full map. trackId and segmentIndex are read from the
 * arguments in onCreateView before showTrack runs at its end.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.AxisView
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.MarkerLabel
import com.miberen.mapapp.ui.MultiplyButton
import com.miberen.mapapp.R
import app.bulkdownload.ElevationCache
import app.bulkdownload.TrackRepository
import app.ui.ConfirmDialog
import app.ui.FileInfoDialog
import app.ui.ImageDialogFragment
import app.ui.InstallEarthDialog
import app.ui.ItemPickerFragment
import geo.AggregatedTrack
import geo.GeoPoint
import geo.Route
import geo.Track
import geo.TrackInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import overlay.MarkerOverlay
import app.util.DeviceUtils
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.DistanceFormatter
import app.util.ErrorLog
import app.util.FeatureChecker
import app.util.InterpolationResult
import app.util.SharedFiles
import app.util.TimeInterpolator
import app.util.UnitFormatter
import app.util.ViewAnimations
import java.io.File
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import androidx.core.content.ContextCompat
import app.render.GeometryCollection
import app.render.MapRenderer
import app.render.PathObject
import app.render.RoundCapStrokeStyle
import geo.Track3
import pdf.PdfDocument

/**
 * Listens for clicks on the editable rows and, as the preview's TapHandler, opens the track on the
 * full map when the preview is tapped.
 */
class TrackDetailFragment : Fragment(), View.OnClickListener, TileMapPreviewFragment.TapHandler {

    /**
     * Child fragment looked up in onCreateView; the cast there fails if the layout lacks
     * R.id.map_fragment.
     */
    private lateinit var mapFrag: TileMapPreviewFragment

    /**
     * Whether the walk panel is shown; flipped only in toggleWalkExpanded.
     */
    private var walkExpanded = false
    /**
     * Set once walkTrack and waypoint have been built, so scrollToWalkSection builds them only on
     * the first expansion.
     */
    private var mapLoaded: Boolean = false
    /**
     * Null until the walk is first expanded. The seek bar sits in walkContainer, which starts GONE
     * and is faded in only after this is set, so the listener's !! relies on that order.
     */
    private var walkTrack : TimeInterpolator? = null
    private var waypoint : MarkerOverlay.Waypoint? = null
    /**
     * Playback position in epoch milliseconds, advanced by the handler on every tick.
     */
    private var currentTime = 0L
    /**
     * Setting this to true makes the playback loop stop at its next message; it is set by seek bar
     * drags, collapsing the walk and onPause.
     */
    private var paused = false

    /**
     * Chart markers created when each chart is filled; they stay null when a chart is hidden, so
     * the marker update and visibility methods skip that chart.
     */
    private var  speedMarker : MarkerLabel? = null
    private var elevationMarker : MarkerLabel? = null
    private var accMarker : MarkerLabel? = null

    /**
     * The three fields below are set in loadTrackDetails and stay null until loading finishes.
     */
    private var track : Track? = null
    private var trackInfo : TrackInfo? = null
    private var trackMetrics : AggregatedTrack? = null

    private var emptyView: View? = null

    /**
     * -1 means no track; showElevationProfile and the elevation menu item check for it.
     */
    private var trackId = -1L
    /**
     * -1 stands for the whole track; any other value selects one segment and hides the name,
     * activity and description rows.
     */
    private var segmentIndex = -1

    private val unitFormatter = DistanceFormatter()

    /**
     * Reused output buffer for TimeInterpolator.interpolate; the seek bar listener and the
     * playback handler both write it, and both run on the main thread.
     */
    private val pointOnPathResult = InterpolationResult()
    /**
     * Elevation profile currently shown. Its source is checked in onPrepareOptionsMenu, and the
     * CSV export dereferences it.
     */
    private var elevationData: Route? = null

    /**
     * Flipped on every tap of the play button; read together with paused to pick the button state.
     */
    private var playing = false
    /**
     * Created on the first play and dropped in onPause, so the next play builds a fresh one.
     */
    private var handler: Handler? = null

    private lateinit var dateUtils: DateFormatter

    /**
     * Maps each clickable parent row to the request code handed to the picker in onClick.
     */
    private val viewReqCodes = HashMap<View, Int>()

    /**
     * Checked after the IO load and before hiding the charts.
     */
    private var viewDestroyed = false
    private var loadJob: kotlinx.coroutines.Job? = null

    // ========================== UI stuff ===========================
    private lateinit var btCollapseExpandWalk: ImageButton
    private lateinit var btPlayWalk: ImageButton
    private lateinit var seekbarWalk: SeekBar
    private lateinit var tvWalkTime: TextView
    private lateinit var walkContainer: View
    private lateinit var mapContainer: View
    private lateinit var btSpeedMultiply: MultiplyButton

    private lateinit var root: View

    private lateinit var tvName: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvPointsLabel: TextView
    private lateinit var tvStartTime: TextView
    private lateinit var tvSpeedMax: TextView
    private lateinit var tvSpeedAvg: TextView

    private lateinit var tvAltGain: TextView
    private lateinit var tvAltLoss: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var axisViewElevation: ElevationProfileView
    private lateinit var axisViewSpeed: AxisView
    private lateinit var axisViewAcc: AxisView

    private lateinit var tvAltDataSource: TextView
    private lateinit var tvElevationXYScale: TextView
    private lateinit var viewflipperElevProfile: ViewFlipper


    /**
     * The options menu is enabled here, and the date formatter is built here because it needs a
     * context.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        dateUtils = DateFormatter(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Arguments are read before any view is bound, because segmentIndex decides which rows are
        // hidden below.
        val view = inflater.inflate(R.layout.fragment_track_details, container, false)

        arguments?.apply {
            if (containsKey("trackId")) trackId = getLong("trackId")
            if (containsKey("track.segment")) segmentIndex = getInt("track.segment")
        }

        viewDestroyed = false
        root = view.findViewById(R.id.root)

        // -------- main
        mapContainer = view.findViewById(R.id.map_container)

        tvName = view.findViewById(R.id.tv_name)
        // A segment shows no name, activity or description of its own. For the whole track, the
        // row's parent becomes a click target tied to the request code.
        if (segmentIndex != -1) hideParentView(tvName)
        else setupEditableTextView(tvName, 1601)

        tvDate = view.findViewById(R.id.tv_date)
        tvActivity = view.findViewById(R.id.tv_activity)
        if (segmentIndex != -1) hideParentView(tvActivity)
        else setupEditableTextView(tvActivity, 1603)

        tvDesc = view.findViewById(R.id.tv_desc)
        if (segmentIndex != -1) hideParentView(tvDesc)
        else setupEditableTextView(tvDesc, 1602)

        tvDuration = view.findViewById(R.id.tv_duration)
        tvDistance = view.findViewById(R.id.tv_distance)
        tvStartTime = view.findViewById(R.id.tv_start_time)
        tvSpeedMax = view.findViewById(R.id.tv_speed_max)
        tvSpeedAvg = view.findViewById(R.id.tv_speed_avg)
        tvAltMinMax = view.findViewById(R.id.tv_alt_min_max)
        tvAltGain = view.findViewById(R.id.tv_alt_gain)
        tvAltLoss = view.findViewById(R.id.tv_alt_loss)
        tvPointsLabel = view.findViewById(R.id.tv_points_label)
        tvPoints = view.findViewById(R.id.tv_points)

        // -------- Elevation profile
        viewflipperElevProfile = view.findViewById(R.id.viewflipper_elev_profile)
        axisViewElevation = view.findViewById(R.id.axis_view_elevation)
        // Flipper child 1 is shown first. showElevationProfile switches to child 0 while loading,
        // back to 1 on success and to 2 when no data exists; the load path also uses 2 for no
        // data.
        viewflipperElevProfile.displayedChild = 1
        tvAltDataSource = view.findViewById(R.id.tv_alt_data_source)
        tvElevationXYScale = view.findViewById(R.id.tv_elevation_xy_scale)
        // Explicit request to load elevation data through ElevationCache, the same path as menu
        // item 8.
        view.findViewById<Button>(R.id.bt_load_elevation).setOnClickListener { showElevationProfile() }

        axisViewSpeed = view.findViewById(R.id.axis_view_speed)
        axisViewAcc = view.findViewById(R.id.axis_view_acc)

        val ctx = requireContext()

        mapFrag = childFragmentManager.findFragmentById(R.id.map_fragment) as TileMapPreviewFragment
        // createInitConfig may return null; the map is then not initialised, but the tap handler
        // is still registered.
        val tl = mapFrag.createInitConfig(requireActivity())
        tl?.apply {
            interactive = false
            setShowScale(true)
            setShowCopyright(true)
            setFitToItem(true)
            mapFrag.applyInitConfig(ctx, this)
        }
        mapFrag.setTapHandler(this)

        // The root is hidden here, but showTrack at the end of this method makes it visible again
        // before the view is returned.
        root.visibility = View.GONE
        emptyView = view.findViewById(R.id.empty_view)

        // ------------ walk container
        tvWalkTime = view.findViewById(R.id.tv_walk_time)

        btCollapseExpandWalk = view.findViewById(R.id.bt_collapse_expand_walk)
        // Stays hidden until loadTrackDetails knows whether the track has timestamps.
        btCollapseExpandWalk.visibility = View.GONE
        btCollapseExpandWalk.setOnClickListener { scrollToWalkSection() }

        btPlayWalk = view.findViewById(R.id.bt_play_walk)
        // Selected is the state updatePlayButtonState keeps whenever playback is not running, so
        // the button starts in its idle look.
        btPlayWalk.isSelected = true
        btPlayWalk.setOnClickListener { toggleWalkPlayback() }

        btSpeedMultiply = view.findViewById(R.id.bt_speed_multiply)
        // Playback advances multiplyFactor * 50 ms of track time per 20 ms tick, so the starting
        // factor of 4 moves 200 ms per tick.
        btSpeedMultiply.multiplyFactor = 4

        walkContainer = view.findViewById(R.id.walk_container)
        walkContainer.visibility = if (walkExpanded) View.VISIBLE else View.GONE

        seekbarWalk = view.findViewById(R.id.seekbar_walk)
        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Programmatic progress changes from updateWalkSeekbar arrive with fromUser false,
                // so only real drags reposition the walk and the playback loop does not feed back
                // into itself.
                if (fromUser && context != null) {
                    // Dragging pauses playback; the handler loop sees paused at its next message
                    // and stops.
                    paused = true
                    updatePlayButtonState()

                    // Progress counts whole seconds from the walk start, so progress 90 maps to
                    // getStartTime() + 90,000 ms.
                    val tst = walkTrack!!.startTime + progress * 1000
                    walkTrack?.interpolate(tst, pointOnPathResult)
                    tvWalkTime.text = dateUtils.formatTime(tst)
                    waypoint?.getPoint()?.setFrom(pointOnPathResult.getPosition())

                    val distString = UnitFormatter.formatDistanceDefault(pointOnPathResult.getDistance(), unitFormatter)
                        .format(context!!)
                    updateWalkDistanceText(pointOnPathResult, distString)

                    // recenter unless the marker is not followed and still in view
                    if (waypoint!!.isFollowMode() || !waypoint!!.isInView()) {
                        mapFrag.getMapView().setMapCenter(waypoint!!.getPoint())
                    }
                    mapFrag.getMapView().redraw()

                    // The chart x axes are distance along the track, so the markers are placed by
                    // the interpolated distance, not by time.
                    updateAxisViewsMarkers(pointOnPathResult.getDistance().toFloat(), pointOnPathResult)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Runs last because loading writes into the views bound above.
        showTrack(trackId)

        return view
    }

    /**
     * All items share group 123 so onPrepareOptionsMenu can hide them together until trackInfo is
     * loaded.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        menu.add(123, 5, 0, R.string.export)
        menu.add(123, 6, 0, R.string.share)
        menu.add(123, 1, 0, R.string.show_on_map)
        menu.add(123, 8, 0, R.string.elevation_profile)
        menu.add(123, 14, 0, R.string.print)

        menu.add(123, 4, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // loadTrackDetails calls invalidateOptionsMenu after loading, which re-runs this method
        // and reveals the group.
        menu.setGroupVisible(123, trackInfo != null)
        // Item 9 is enabled only when the loaded item is not a route; with no trackInfo it stays
        // disabled.
        menu.findItem(9)?.apply {
            val enable = trackInfo?.let { !it.isRoute() } ?: false
            isEnabled = enable
        }

        // Elevation loading needs a track id and a network connection, and is offered only while
        // no elevation data is held or the held data has a source other than 2.
        menu.findItem(8)?.apply {
            var enabled = false
            if (trackId != -1L && FeatureChecker.isOnline(requireContext())) {
                val data = elevationData
                if (data == null || data.provider != 2) {
                    enabled = true
                }
            }

            isEnabled = enabled
        }
    }

    /**
     * Each handled id consumes the event by returning true; any other id falls through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                onSingleTapOrToggleTrack()
                return true
            }
            14 -> {
                exportTrackPdf(true)
                return true
            }
            3 -> {
                val intent = Intent(activity, EditTrackActivity::class.java)
                intent.putExtra("trackId", trackId)
                startActivity(intent)
                return true
            }
            // Only opens a confirmation dialog carrying action 4; nothing is deleted in this
            // method.
            4 -> {
                val d = ConfirmDialog()
                d.arguments = Bundle().apply {
                    putString("title", getString(R.string.delete))
                    putString("msg", getString(R.string.delete_track_confirm))
                    putString("bt.pos.txt", getString(R.string.delete))
                    putInt("action", 4)
                }
                DialogHelper.showFragment(this, d)
                return true
            }
            // Same dialog as shareTrack, but with export_only set; both pass the track as item
            // type 2 with a one-element id array.
            5 -> {
                val d = ItemPickerFragment()
                d.arguments = Bundle().apply {
                    putBoolean("export_only", true)
                    putInt("dbItemType", 2)
                    putLongArray("dbItemIDs", longArrayOf(trackId))
                }
                DialogHelper.showFragmentFromActivity(activity, d)
                return true
            }
            6 -> {
                shareTrack()
                return true
            }
            8 -> {
                showElevationProfile()
                return true
            }
            9 -> {
                // If the external package is installed, the track is opened there; otherwise an
                // install dialog is shown. Any exception is logged, and the item still counts as
                // handled.
                try {
                    val ctx = requireContext()
                    if (AppUtils.isPackageInstalled(ctx, "com.google.earth")) {
                        TrackRepository.runInBackground(requireActivity(), trackId)
                    } else {
                        val dlg: DialogFragment = InstallEarthDialog()
                        dlg.show(childFragmentManager, InstallEarthDialog().javaClass.name)
                    }
                } catch (e: Exception) {
                    ErrorLog.logExceptionWithTag(e)
                }
                return true
            }
            11 -> {
                // The map bitmap is rendered on the IO dispatcher, then shown in a dialog back on
                // the main thread; a null bitmap shows nothing.
                CoroutineScope(Dispatchers.Main).launch {
                    val bmp = withContext(Dispatchers.IO) {
                        mapFrag.createMapBitmap()
                    }
                    if (bmp != null) {
                        val dlg = ImageDialogFragment()
                        dlg.arguments = Bundle().apply {
                            putParcelable("bmp", bmp)
                        }
                        DialogHelper.showFragment(this@TrackDetailFragment, dlg)
                    }
                }
                return true
            }
            12 -> {
                exportTrackPdf()
                return true
            }
            21 -> {
                // Removes the cached elevation for this track and segment, then switches the
                // profile flipper to its no-data child 2.
                val deleted = ElevationCache.getOrCreate(requireContext()).deleteElevation(trackId, segmentIndex)
                if (deleted) {
                    Toast.makeText(context, "Elevation data deleted", Toast.LENGTH_SHORT).show()
                    viewflipperElevProfile.displayedChild = 2
                } else {
                    Toast.makeText(context, "Nothing to delete", Toast.LENGTH_SHORT).show()
                }
                return true
            }
            22 -> {
                val dir = AppUtils.getTracksDir(requireContext())
                // Requires elevationData to be loaded; the CSV is written to the tracks directory
                // under a fixed name, and the file is shown in an info dialog.
                val f = ElevationCsvWriter.writeCsv(elevationData!!, dir, "elevation.csv")
                val dlg = FileInfoDialog()
                dlg.arguments = Bundle().apply {
                    putParcelable("furi", Uri.fromFile(f))
                }
                DialogHelper.showFragmentFromActivity(activity, dlg)
                return true
            }
            23 -> {
                // Opens the full map with the preview's current layer, centre and zoom. item_type
                // 1 opens the whole track, and item_type 2 opens a single segment identified by
                // segment.
                val intent = Intent(activity, BaseMapActivity3::class.java)
                val mapView = mapFrag.getMapView()
                mapView.tiledMapLayer?.let {
                    intent.putExtra("layer_id", it.getLayerId())
                }
                intent.putExtra("map_center", mapView.getMapCenter(GeoPoint()))
                intent.putExtra("zoom", mapView.zoomLevel)

                if (segmentIndex == -1) {
                    intent.putExtra("item_type", 1)
                } else {
                    intent.putExtra("item_type", 2)
                    intent.putExtra("segment", segmentIndex)
                }

                intent.putExtra("item_id", trackId)
                startActivity(intent)
                return true
            }
            24 -> {
                val repo = TrackRepository.getOrCreate(requireContext())
                // Map specifics are cleared only when the repository returns points for this
                // track.
                if (repo.getTrackPointsForTrack(trackId) != null) {
                    MapSettings.getSpecifics(requireContext()).clearSpecifics()
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Stops playback when the fragment leaves the foreground: pending ticks are removed, paused is
     * set, and the handler is dropped so the next play creates a new one.
     */
    override fun onPause() {
        handler?.let {
            it.removeMessages(0)
            paused = true
            playing = false
            updatePlayButtonState()
            root.keepScreenOn = false
            handler = null
        }
        super.onPause()
    }

    override fun onDestroyView() {
        viewDestroyed = true
        loadJob?.cancel()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        // Rows are registered in setupEditableTextView; an unknown view falls back to 1603. The
        // request code is passed as fcsd: 1601 to 0, 1602 to 1, 1603 to 2.
        val reqCode = viewReqCodes[v] ?: 1603
        val d = ItemPickerFragment().apply {
            arguments = Bundle().apply {
                putLong("track_id", trackId)
                putInt("fcsd", when (reqCode) {
                    1601 -> 0
                    1602 -> 1
                    1603 -> 2
                    else -> 0
                })
            }
            // The target fragment and request code route the picker's result back to
            // onActivityResult.
            setTargetFragment(this@TrackDetailFragment, reqCode)
        }
        DialogHelper.showFragment(this, d)
    }

    /**
     * Any of the three request codes refreshes all three fields. The name changes only when
     * returned, while description and activity fade in or out depending on whether text came back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            1601, 1602, 1603 -> {
                data?.getStringExtra("name")?.also { tvName.text = it }
                setTextOrHideAndShow(data?.getStringExtra("desc"), tvDesc)
                setTextOrHideAndShow(data?.getStringExtra("activity"), tvActivity)
            }
        }
    }

    /**
     * A tap on the preview opens the track on the full map, and the event is consumed.
     */
    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        onSingleTapOrToggleTrack()
        return true
    }

    // ================= Views =================
    private fun setTextOrHide(text: String?, tv: TextView) {
        // The parent is cast to ViewGroup, so the text view must sit directly in a ViewGroup row.
        val parent = tv.parent as ViewGroup
        setTextOrHideParent(text, tv, parent)
    }

    /**
     * A null or blank text hides the whole row. Nothing here makes the row visible again;
     * setTextOrHideAndShow does that.
     */
    private fun setTextOrHideParent(text: String?, tv: TextView, parent: View) {
        when {
            text != null && !text.isBlank() -> tv.text = text
            else -> parent.visibility = View.GONE
        }
    }

    /**
     * Hides the parent only when it is a ViewGroup; a missing parent is ignored.
     */
    private fun hideParentView(tv: TextView) {
        tv.parent?.let {
            if (it is ViewGroup) {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Animated variant used after edits, so a row hidden earlier can fade back in when text
     * arrives.
     */
    private fun setTextOrHideAndShow(text: String?, tv: TextView) {
        val group = tv.parent as ViewGroup
        if (text != null && !text.isBlank()) {
            tv.text = text
            ViewAnimations.fadeIn(context, group)
            return
        }
        ViewAnimations.fadeOut(context, group)
    }

    // ================== Walk ===================
    private fun toggleWalkExpanded() {
        // Collapsing pauses playback and redraws the whole track fitted to the preview. Expanding
        // zooms to the layer's maximum zoom and centres on the waypoint; waypoint and chart
        // markers follow the new state.
        walkExpanded = !walkExpanded
        updatePlayButtonState()
        btCollapseExpandWalk.isSelected = walkExpanded
        if (!walkExpanded) {
            paused = true
            ViewAnimations.fadeOut(activity, walkContainer)
            mapFrag.showTrack(track!!, true)
        } else {
            ViewAnimations.fadeIn(activity, walkContainer)
            val mapView = mapFrag.getMapView()
            mapView.tiledMapLayer?.let {
                mapView.setZoomLevel(it.maxZoomLevel)
            }
            waypoint?.let {
                mapView.setMapCenter(it.getPoint())
            }
        }
        waypoint?.setVisible(walkExpanded)
        mapFrag.getMapView().redraw()
        updateAxisViewsVisibility(walkExpanded)
    }

    private fun toggleWalkPlayback() {
        // A running, unpaused walk is paused. Any other state starts or resumes it from the seek
        // bar position.
        val playingOld = playing
        playing = !playing
        if (playingOld && !paused) {
            paused = true
            handler?.removeMessages(0)
        } else {
            // Nothing starts before scrollToWalkSection has built the interpolator.
            val walk = walkTrack ?: return

            root.keepScreenOn = true

            currentTime = walk.startTime + seekbarWalk.progress * 1000
            // Starting within 2 s of the end restarts from the beginning. For a 600 s track with
            // progress 599, currentTime is end - 1000 ms, so playback restarts at the start time.
            if (abs(walkTrack!!.endTime - currentTime) < 2000L) {
                currentTime = walkTrack!!.startTime
            }

            // The handler is built once and reused for later plays until onPause clears it.
            if (handler == null) {
                handler = object : Handler() {
                    private fun stopWalk() {
                        removeMessages(0)
                        playing = false
                        updatePlayButtonState()
                        root.keepScreenOn = false
                    }

                    // Each tick interpolates the position at currentTime, updates the label, seek
                    // bar, map and chart markers, advances by factor * 50 ms and reposts after 20
                    // ms. With factor 4, 200 ms of track pass per 20 ms delay.
                    override fun handleMessage(msg: Message) {
                        // A detached fragment has no context; returning without reposting ends the
                        // loop.
                        val ctx = context ?: return

                        val delayDiff = btSpeedMultiply.multiplyFactor * 50
                        walk.interpolate(currentTime, pointOnPathResult)
                        tvWalkTime.text = dateUtils.formatTime(pointOnPathResult.getTime())
                        walk.interpolate(currentTime, pointOnPathResult)
                        waypoint!!.getPoint().setFrom(pointOnPathResult.getPosition())

                        val distString =
                            UnitFormatter.formatDistanceDefault(pointOnPathResult.getDistance(), unitFormatter).format(ctx)
                        updateWalkDistanceText(pointOnPathResult, distString)

                        updateWalkSeekbar(currentTime)

                        val mapView = mapFrag.getMapView()
                        mapView.setMapCenter(waypoint!!.getPoint())
                        mapView.redraw()

                        updateAxisViewsMarkers(pointOnPathResult.getDistance().toFloat(), pointOnPathResult)

                        currentTime += delayDiff

                        // The pause check comes after drawing, so the frame at the pause position
                        // is still shown before the loop stops.
                        if (paused) {
                            stopWalk()
                            return
                        }
                        // Overshooting the end clamps to the end time, so the seek bar lands
                        // exactly on its last second before stopping.
                        if (currentTime > walkTrack!!.endTime) {
                            currentTime = walkTrack!!.endTime
                            updateWalkSeekbar(currentTime)
                            stopWalk()
                            return
                        }
                        handler!!.sendEmptyMessageDelayed(0, 20L)
                    }
                }
            }
            // paused must be cleared before the first message, or the first tick would stop the
            // loop at once.
            paused = false
            handler?.sendEmptyMessage(0)
        }

        updatePlayButtonState()
    }

    private fun updateWalkSeekbar(currentTime: Long) {
        // Converts milliseconds since the start into whole seconds, truncated; 12,345 ms becomes
        // progress 12.
        val diff = currentTime - walkTrack!!.startTime
        val progress = diff / 1000.0
        seekbarWalk.progress = progress.toInt()
    }

    private fun scrollToWalkSection() {
        // Requires loaded metrics and info and at least two points, since an interpolator cannot
        // walk a single point.
        val metrics = trackMetrics ?: return
        val info = trackInfo ?: return
        val points = metrics.trackPoints
        if (points == null || points.size < 2) return
        val ctx = context ?: return

        // The first expansion builds the interpolator and waypoint on the Default dispatcher, then
        // sizes the seek bar, scrolls the map into view and expands. Later calls only toggle.
        if (!walkExpanded && !mapLoaded) {
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.Default) {
                    walkTrack = TimeInterpolator(points)
                    waypoint = MarkerOverlay.Waypoint(ctx, info.name)
                }
                waypoint?.let { mapFrag.getMapView().addOverlay(it.overlay) }
                walkTrack?.let { walk ->
                    tvWalkTime.text = dateUtils.formatTime(walk.startTime)
                    // The maximum is rounded up to whole seconds, so a 61,500 ms walk gives a
                    // maximum of 62 and the last partial second stays reachable.
                    seekbarWalk.max = ceil(walk.duration / 1000.0).toInt()
                    mapLoaded = true

                    // scroll the map into view
                    if (root is ScrollView) {
                        val loc = IntArray(2)
                        root.getLocationOnScreen(loc)
                        val rootY = loc[1]
                        mapContainer.getLocationInWindow(loc)
                        // The offset is the map container's y minus the root's y, and the view
                        // scrolls only downward, when the map lies below the root's top.
                        val dy = loc[1] - rootY
                        if (dy > 0) {
                            (root as ScrollView).smoothScrollBy(0, dy)
                        }
                    }
                    toggleWalkExpanded()
                }
            }
            return
        }
        toggleWalkExpanded()
    }

    private fun updatePlayButtonState() {
        // The button shows its selected state whenever no playback is actually running.
        btPlayWalk.isSelected = !playing || paused
    }

    private fun updateWalkDistanceText(
        pointOnPathResult: InterpolationResult,
        distString: String
    ) {
        // The label reads distance, then speed in parentheses, then a second line with the
        // elevation caption and value when the interpolated point has elevation. Nothing happens
        // without a waypoint.
        val ctx = context ?: return
        val wp = waypoint ?: return
        val sb = StringBuilder(distString)
        sb.append(" (")
        sb.append(UnitFormatter.formatSpeedDefault(pointOnPathResult.getSpeed(), unitFormatter).format(ctx))
        sb.append(")")
        if (pointOnPathResult.hasElevation()) {
            sb.append("\n")
            sb.append(getString(R.string.elevation))
            sb.append(": ")
            sb.append(UnitFormatter.formatElevationDefault(pointOnPathResult.getElevation(), unitFormatter).format(ctx))
        }
        wp.setLabel(sb.toString())
    }

    private fun updateAxisViewsMarkers(
        pointxOnAxis: Float,
        pointOnPathResult: InterpolationResult
    ) {
        // x is the distance along the track. Each marker exists only if its chart was filled, so a
        // hidden chart gets no update.
        val ctx = context ?: return
        speedMarker?.let {
            it.showLabel(
                pointxOnAxis,
                pointOnPathResult.getSpeed().toFloat(),
                UnitFormatter.formatSpeedDefault(pointOnPathResult.getSpeed(), unitFormatter).format(ctx)
            )
            axisViewSpeed.invalidate()
        }
        elevationMarker?.let {
            it.showLabel(
                pointxOnAxis,
                pointOnPathResult.getElevation().toFloat(),
                UnitFormatter.formatElevationDefault(pointOnPathResult.getElevation(), unitFormatter).format(ctx)
            )
            axisViewElevation.invalidate()
        }
        accMarker?.let {
            it.showLabel(
                pointxOnAxis,
                pointOnPathResult.getAcceleration().toFloat(),
                UnitFormatter.formatAccelerationDefault(pointOnPathResult.getAcceleration(), unitFormatter).format(ctx)
            )
            axisViewAcc.invalidate()
        }
    }

    private fun updateAxisViewsVisibility(visible: Boolean) {
        // Visibility follows walkExpanded, so the chart markers appear only while the walk panel
        // is open.
        if (speedMarker != null) {
            speedMarker?.isVisible = visible
            axisViewSpeed.invalidate()
        }
        if (elevationMarker != null) {
            elevationMarker?.isVisible = visible
            axisViewElevation.invalidate()
        }
        if (accMarker != null) {
            accMarker?.isVisible = visible
            axisViewAcc.invalidate()
        }
    }


    // ================ Track ===================
    private fun showTrack(trackId: Long) {
        // Reveals the detail content and hides the empty view before loading starts.
        root.visibility = View.VISIBLE
        emptyView?.visibility = View.GONE
        loadTrackDetails(trackId)
    }

    private fun loadTrackDetails(trackId: Long) {
        // Skipped when the fragment is not attached, since requireContext would throw.
        if (!isAdded) {
            return
        }

        val appContext = requireContext()
        val repo = TrackRepository.getOrCreate(appContext)

        loadJob = CoroutineScope(Dispatchers.Main).launch {
            mapFrag.tvInitLabel.apply {
                setText(R.string.loading)
                visibility = View.VISIBLE
            }

            // --- data loading (IO) ---
            val (info, t) = withContext(Dispatchers.IO) {
                // Track info and geometry are fetched together on IO; segmentIndex -1 requests the
                // whole track.
                Pair(repo.getTrackById(trackId), repo.getTrackData(trackId, segmentIndex))
            }
            if (viewDestroyed) return@launch
            if (t == null || info == null) {
                mapFrag.tvInitLabel.visibility = View.GONE
                emptyView?.visibility = View.VISIBLE
                return@launch
            }

            trackInfo = info
            track = t

            // --- show track in map ---
            mapFrag.showTrack(t, true, trackId, segmentIndex) {
                mapFrag.tvInitLabel.visibility = View.GONE
            }

            // --- metrics loading (Default) ---
            val trackMetrics =
                withContext(Dispatchers.Default) { AggregatedTrack(t, info) }
            // Stored in the field before the charts run, because loadElevationProfile reads
            // trackMetrics from the field, not from a parameter.
            this@TrackDetailFragment.trackMetrics = trackMetrics

            // ========= UI updates (Main) =========

            activity?.setTitle(StringHelper.concat(getString(R.string.track), " \"", info.name, "\""))

            tvName.text = info.name
            setTextOrHide(info.activity, tvActivity)

            // A segment shows no description of its own.
            val tmpTxt = if (segmentIndex == -1) info.description else null
            setTextOrHide(tmpTxt, tvDesc)

            tvDate.text = dateUtils.formatDate(info.time)

            // Prefers the measured duration. The stored duration is used only for the whole track,
            // and a duration of zero on both hides the row.
            val duration = when {
                trackMetrics.duration > 0L ->
                    UnitFormatter.formatDurationText(trackMetrics.duration)

                segmentIndex == -1 && info.duration > 0L ->
                    UnitFormatter.formatDurationText(info.duration)

                else -> null
            }
            setTextOrHide(duration, tvDuration)

            tvDistance.text =
                UnitFormatter.formatDistanceDefault(trackMetrics.length, unitFormatter)
                    .format(appContext)

            // For a whole track with several segments, the row reads points / segments; 1200
            // points in 3 segments shows "1200 / 3".
            val showSegmentInfo = segmentIndex == -1 && info.segmentCount > 1
            if (showSegmentInfo) {
                tvPointsLabel.text =
                    StringBuilder(getString(R.string.points))
                        .append("/")
                        .append(getString(R.string.segments))
                        .toString()
            }

            tvPoints.text = when {
                !showSegmentInfo -> trackMetrics.pointCount.toString()
                else -> trackMetrics.pointCount.toString() +
                        " / " +
                        max(1, info.segmentCount)
            }

            // Without timestamps the start time row is hidden.
            if (info.hasTime()) {
                tvStartTime.text = dateUtils.formatTime(trackMetrics.startTime)
            } else {
                hideParentView(tvStartTime)
            }

            // Max speed is hidden only for routes that have neither recorded nor computed speed;
            // tracks always show it.
            val maxSpeedTxt =
                if ((info.isRoute() && !info.hasSpeed() && !info.hasComputedSpeed()))
                    null
                else
                    UnitFormatter.formatSpeedDefault(trackMetrics.peakSpeed, unitFormatter)
                        .format(appContext)
            setTextOrHide(maxSpeedTxt, tvSpeedMax)

            // An average speed needs timestamps, so tracks without time hide the row.
            val avgSpeed =
                if (info.hasTime())
                    UnitFormatter.formatSpeedDefault(trackMetrics.avgSpeed, unitFormatter)
                        .format(appContext)
                else null
            setTextOrHide(avgSpeed, tvSpeedAvg)

            // --- charts and elevation profile only for more than two points ---
            if (trackMetrics.pointCount > 2) {
                // On routes, the speed and acceleration axes without data get the suffix label at
                // the axis text size.
                if (info.isRoute()) {
                    val labelSub = "[" + getString(R.string.axis_label_suffix) + "]"
                    val textSize = resources.getDimension(R.dimen.axis_label_text_size)

                    if (!info.hasSpeed() && !info.hasComputedSpeed()) {
                        axisViewSpeed.setViewLabel(labelSub)
                        axisViewSpeed.setViewLabelTextSize(textSize)
                    }
                    if (!info.hasAcceleration()) {
                        axisViewAcc.setViewLabel(labelSub)
                        axisViewAcc.setViewLabelTextSize(textSize)
                    }
                }

                val strokeWidth = resources.getDimension(R.dimen.line_width) / 2f
                val chartTextSize = resources.getDimension(R.dimen.text_size)

                // The speed chart is hidden for routes with no speed data. Otherwise its values
                // and marker are built and the view is invalidated on the main thread.
                if ((viewDestroyed || info.isRoute()) && !info.hasComputedSpeed() && !info.hasSpeed()) {
                    (axisViewSpeed.parent as View).visibility = View.GONE
                } else {
                    updateSpeedAxis(trackMetrics, appContext, strokeWidth, chartTextSize)
                    axisViewSpeed.invalidate()
                }

                if ((viewDestroyed || info.isRoute()) && !info.hasAcceleration()) {
                    (axisViewAcc.parent as View).visibility = View.GONE
                } else {
                    updateAccAxis(trackMetrics, appContext, strokeWidth, chartTextSize)
                    axisViewAcc.invalidate()
                }

                val dataSet =
                    withContext(Dispatchers.Default) { loadElevationProfile(info) }

                if (dataSet != null && dataSet.isValid) {
                    // A later segment's profile starts at its distance from the track start, so
                    // its x axis matches whole-track distances.
                    if (segmentIndex > 0) {
                        axisViewElevation.setXStartOffset(trackMetrics.startDistance.toFloat())
                    }
                    // The axis view hands back its marker through the callback, which fills
                    // elevationMarker for the walk.
                    axisViewElevation.setElevationDataSet(dataSet, null)
                    elevationMarker = axisViewElevation.addCursor(appContext, 0f, 0f)
                    updateElevationViews(dataSet)
                } else {
                    viewflipperElevProfile.displayedChild = 2
                }

                elevationData = dataSet
            }

            // Runs only while the activity is alive. The walk toggle appears only for tracks with
            // time, and the menu is rebuilt so group 123 becomes visible.
            if (DeviceUtils.isActivityAlive(activity)) {
                btCollapseExpandWalk.visibility =
                    if (info.hasTime()) View.VISIBLE else View.GONE
                activity?.invalidateOptionsMenu()
            }
        }
    }

    /**
     * Called on the main thread from loadTrackDetails: adds segment start labels, sets the
     * speed values with a blue stroke and creates the speed marker.
     */
    private fun updateSpeedAxis(
        trackMetrics: AggregatedTrack,
        appContext: Context,
        strokeWidth: Float,
        textSize: Float
    ) {
        addAxisExtraLabels(axisViewSpeed, trackMetrics)
        axisViewSpeed.setValues(trackMetrics.speeds, AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.SIMPLE, createStrokePaint(Color.BLUE, strokeWidth)))
        speedMarker = axisViewSpeed.addMarker(appContext, 0f, 0f)
    }

    /**
     * Same as updateSpeedAxis for acceleration, drawn with a red stroke.
     */
    private fun updateAccAxis(
        trackMetrics: AggregatedTrack,
        appContext: Context,
        strokeWidth: Float,
        textSize: Float
    ) {
        addAxisExtraLabels(axisViewAcc, trackMetrics)
        axisViewAcc.setValues(trackMetrics.accuracies, AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.SIMPLE, createStrokePaint(Color.RED, strokeWidth)))
        accMarker = axisViewAcc.addMarker(appContext, 0f, 0f)
    }

    /**
     * Anti-aliased stroke paint with round joins for the chart lines.
     */
    private fun createStrokePaint(color: Int, strokeWidth: Float): Paint {
        val paint = Paint()
        paint.color = color
        paint.strokeWidth = strokeWidth
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeMiter = 2.0f
        return paint
    }

    // ============= Elevation ====================
    private fun showElevationProfile() {
        // Flipper child 0 stays visible while the cache loads. The callback then reads the cached
        // data, showing child 1 with values or child 2 without, and updates elevationData, which
        // the menu and CSV export use.
        if (trackId != -1L) {
            viewflipperElevProfile.displayedChild = 0
            val ctx = requireContext()
            val elevCache = ElevationCache.getOrCreate(ctx)
            elevCache.loadElevation(trackId, segmentIndex) {
                val dataSet = elevCache.getElevationData(trackId, segmentIndex)
                if (dataSet != null && dataSet.isValid) {
                    axisViewElevation.setElevationDataSet(dataSet, null)
                    elevationMarker = axisViewElevation.addCursor(ctx, 0f, 0f)
                    updateElevationViews(dataSet)
                    viewflipperElevProfile.displayedChild = 1
                } else {
                    viewflipperElevProfile.displayedChild = 2
                }
                elevationData = dataSet
            }
        }
    }

    /**
     * The cache wins when it holds data. Otherwise a Route is built from the aggregated points
     * when the track has elevation. A missing context, no elevation, or metrics not yet loaded
     * give null.
     */
    private fun loadElevationProfile(trackInfo: TrackInfo): Route? {
        val ctx = context ?: return null
        val dataSet = ElevationCache.getOrCreate(ctx).getElevationData(trackId, segmentIndex)
        if (dataSet != null) return dataSet
        val metrics = trackMetrics
        if (trackInfo.hasElevation() && metrics != null) {
            val elevArr = metrics.getElevationPoints()
            val route = Route()
            // Segment breaks are passed only when segmentIndex is below 1, so the whole track and
            // the first segment keep their breaks.
            val breaks = if (segmentIndex < 1) trackMetrics?.getSegmentBreaks() else null
            route.setPoints(elevArr!!, breaks)
            // Type 3 is used for routes and 1 for tracks.
            route.setType(if (trackInfo.isRoute()) 3 else 1)
            return route
        }
        return null
    }

    private fun updateElevationViews(elevationDataSet: Route?) {
        // Shows min / max, gain with an up arrow, loss with a down arrow, the source name and the
        // chart's xy scale.
        if (elevationDataSet != null && elevationDataSet.isValid) {
            val ctx = context ?: return
            tvAltMinMax.text = StringHelper.concat(
                UnitFormatter.formatElevationDefault(elevationDataSet.minElevation, unitFormatter).format(ctx),
                " / ",
                UnitFormatter.formatElevationDefault(elevationDataSet.maxElevation, unitFormatter).format(ctx)
            )
            tvAltGain.text = StringHelper.concat(
                "\u2197",
                UnitFormatter.formatElevationDefault(elevationDataSet.ascent, unitFormatter).format(ctx)
            )
            tvAltLoss.text = StringHelper.concat(
                "\u2198",
                UnitFormatter.formatElevationDefault(elevationDataSet.descent, unitFormatter).format(ctx)
            )
            tvAltDataSource.text = getString(R.string.data_source) + ": " + elevationDataSet.getProviderName(ctx)
            tvAltDataSource.visibility = View.VISIBLE
            tvElevationXYScale.text = axisViewElevation.xyScaleString
            return
        }
        // Without data, the min/max text is set to "not available", and the min/max, gain and loss
        // rows are hidden.
        tvAltMinMax.setText(R.string.not_available)
        hideParentView(tvAltMinMax)
        hideParentView(tvAltGain)
        hideParentView(tvAltLoss)
    }

    private fun exportTrackPdf(print: Boolean = false) {
        // Needs loaded trackInfo and an attached context; otherwise nothing is generated.
        val info = trackInfo ?: return
        val ctx = context ?: return
        mapFrag.hideViews()

        btCollapseExpandWalk.visibility = View.GONE

        val exportDir = SharedFiles.getSharedDir(ctx)
        // The current time in milliseconds in the file name gives each export its own file in the
        // shared directory.
        val exportFile = File(exportDir, "trackp_" + System.currentTimeMillis() + ".pdf")
        // The report takes the map container and the elevation and speed charts as views, together
        // with the loaded info, metrics and elevation data. The callback receives the written
        // file.
        PdfReportGenerator().generate(
            ctx,
            PdfReportGenerator.PdfInputData(
                info,
                trackMetrics,
                elevationData,
                mapContainer,
                axisViewElevation,
                axisViewSpeed
            ),
            exportFile
        ) { pdfFile ->
            mapFrag.showHiddenViews()
            btCollapseExpandWalk.visibility = if (info.hasTime()) View.VISIBLE else View.GONE
            if (print) {
                // print true sends the PDF to printing; otherwise the file is shown in an info
                // dialog.
                PdfReportGenerator.printFile(ctx, pdfFile)
            } else {
                val dlg = FileInfoDialog()
                dlg.arguments = Bundle().apply {
                    putParcelable("furi", Uri.fromFile(pdfFile))
                }
                DialogHelper.showFragment(this, dlg)
            }
        }
    }

    // ============== Share ==================
    private fun shareTrack() {
        // Same export dialog as menu item 5, without export_only.
        val d = ItemPickerFragment().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 2)
                putLongArray("dbItemIDs", longArrayOf(trackId))
            }
        }
        DialogHelper.showFragment(this, d)
    }

    private fun onSingleTapOrToggleTrack() {
        val act = activity ?: return
        // segmentIndex -1 opens the whole track; any other value opens just that segment.
        if (segmentIndex == -1) {
            TrackRepository.viewTracks(act, trackId)
        } else {
            TrackRepository.viewTrackSegment(act, trackId, segmentIndex)
        }
    }

    // --------------- helper methods --------------------
    private fun setupEditableTextView(tv: TextView, reqCode: Int) {
        // The parent row, not the text view, is the click target; its tag holds the text view, and
        // the request code is stored for onClick.
        val tvParent = tv.parent as View
        tvParent.tag = tv
        tvParent.setOnClickListener(this)
        viewReqCodes[tvParent] = reqCode
    }

    private fun addAxisExtraLabels(axisView: AxisView, trackMetrics: AggregatedTrack) {
        // The first segment start is skipped because it is the chart's origin. With three
        // segments, labels are added at the start distances of segments 2 and 3.
        val list = trackMetrics.getSegmentStarts()
        val size = list.size
        if (size > 1) {
            for (i in 1 until size) {
                val segmentStart = list[i]
                axisView.xAxisExtraLabels.add(segmentStart.getDistance().toFloat())
            }
        }
    }

    companion object {}


    private suspend fun buildRenderedTrack(): Any? {
        val context = this.context
        val renderable = GeometryCollection()
        val strokeStyle = RoundCapStrokeStyle(context!!)
        val pathObject = PathObject(context, 1, strokeStyle)
        // without loaded track points there is nothing to render
        val points = trackMetrics?.trackPoints ?: return null
        points.forEach {
            pathObject.addPoint(it)
        }
        renderable.addPath(pathObject)
        return MapRenderer().render(renderable)
    }

    private suspend fun setupSpeedAxis(aTrack: AggregatedTrack, ctx: Context, maxSpeed: Float, avgSpeed: Float) {
        axisViewSpeed.xLabelProvider = (object : AxisView.DefaultLabelFormatter() {
            override fun formatLabel(input: Float): String {
                if (input == 0f) {
                    return "0"
                }
                val d = UnitFormatter.formatDistanceDefault(input.toDouble(), null)
                return d.format(ctx)
            }
        })
        axisViewSpeed.yLabelProvider = (object : AxisView.DefaultLabelFormatter() {
            override fun formatLabel(input: Float): String {
                if (input == 0f) {
                    return ""
                }
                val d = UnitFormatter.formatSpeedOptional(input.toDouble(), true, null)
                return d.format(ctx)
            }
        })
        axisViewSpeed.setValues(aTrack.speeds,
                AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.MIN, createStrokePaint(
                        ContextCompat.getColor(ctx, R.color.speedMin), maxSpeed)),
                AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.MAX, createStrokePaint(
                        ContextCompat.getColor(ctx, R.color.speedMax), maxSpeed)),
                AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.AVG, createStrokePaint(
                        ContextCompat.getColor(ctx, R.color.speedAvg), avgSpeed))
        )
        addAxisExtraLabels(axisViewSpeed, aTrack)
    }

    private suspend fun setupAccelerationAxis(aTrack: AggregatedTrack, ctx: Context, maxAcc: Float, avgAcc: Float) {
        axisViewAcc.xLabelProvider = (object : AxisView.DefaultLabelFormatter() {
            override fun formatLabel(input: Float): String {
                if (input == 0f) {
                    return "0"
                }
                val d = UnitFormatter.formatDistanceDefault(input.toDouble(), null)
                return d.format(ctx)
            }
        })
        axisViewAcc.yLabelProvider = (object : AxisView.DefaultLabelFormatter() {
            override fun formatLabel(input: Float): String {
                val d = UnitFormatter.formatPlusMinus(input, null)
                return d.format(ctx)
            }
        })

        axisViewAcc.setValues(aTrack.accuracies,
                AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.MIN, createStrokePaint(
                        ContextCompat.getColor(ctx, R.color.accMin), maxAcc)),
                AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.MAX, createStrokePaint(
                        ContextCompat.getColor(ctx, R.color.accMax), maxAcc)),
                AxisView.DrawConfig(AxisView.DrawConfig.AggregationMode.AVG, createStrokePaint(
                        ContextCompat.getColor(ctx, R.color.accAvg), avgAcc))
        )
        addAxisExtraLabels(axisViewAcc, aTrack)
    }

    private class PdfExportListener(private val renderInApp: Boolean, private val fragment: TrackDetailFragment, private val ctx: Context) : PdfExportBase.PdfExportCallback {
        override fun onExportResult(closingRunnerIsRunning: Boolean, pdfDoc: PdfDocument, pdfFile: File) {
            if (renderInApp) {
                val renderPage = pdfDoc.getPages().first()
                PdfRenderTask(fragment.requireActivity(), renderPage) { fragment.mapFrag.showHiddenViews(); fragment.btCollapseExpandWalk.visibility = View.VISIBLE }.execute()
            } else {
                val uri = SharedFiles.getShareUri(ctx, pdfFile)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    type = "application/pdf"
                    data = uri
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
                fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.app_title)))
                Toast.makeText(ctx, pdfFile.absolutePath, Toast.LENGTH_LONG).show()

                fragment.mapFrag.showHiddenViews()
                fragment.btCollapseExpandWalk.visibility = View.VISIBLE

            }
        }
    }

    private class TrackLoader {
        class ElevationProfileListener(private val fragment: TrackDetailFragment) : Route.RouteListener {
            override fun onNoData() {
                fragment.viewflipperElevProfile.displayedChild = 2
            }

            override fun onLoaded(elevationDataSet: Route) {
                if (elevationDataSet.isValid) {
                    fragment.viewflipperElevProfile.displayedChild = 1
                    fragment.axisViewElevation.invalidate()
                } else {
                    fragment.viewflipperElevProfile.displayedChild = 2
                }
            }
        }
    }

    private class ElevationResultListener(private val eleSvc: ElevationCache, private val fragment: TrackDetailFragment, private val ctx: Context) : ElevationCache.ElevationLoadListener {
        override fun onResult(result: ElevationCache.ResultKey) {
            when (result.status) {
                ElevationCache.ResultKey.ElevationLoadStatus.OK -> {
                    eleSvc.getElevationData(fragment.trackId, fragment.segmentIndex)?.let {
                        fragment.elevationData = it
                        fragment.viewflipperElevProfile.displayedChild = 1
                        fragment.axisViewElevation.setElevationDataSet(it, object : Route.RouteListener {
                            override fun onNoData() {
                                fragment.viewflipperElevProfile.displayedChild = 2
                            }

                            override fun onLoaded(elevationDataSet: Route) {
                                fragment.updateElevationViews(elevationDataSet)
                                fragment.axisViewElevation.invalidate()
                            }

                        })
                    }
                }
                else -> {
                    fragment.viewflipperElevProfile.displayedChild = 1
                    Toast.makeText(ctx, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private suspend fun computeMetrics(trackInfo: TrackInfo): Any? {
        return computeTrackMetrics(trackInfo)
    }

    /** The metrics of the loaded track, `null` before it is loaded. */
    private suspend fun computeTrackMetrics(trackInfo: TrackInfo): AggregatedTrack? =
        track?.let { buildAggregatedTrack(it, trackInfo) }

    private suspend fun buildAggregatedTrack(track: Track, trackInfo: TrackInfo): AggregatedTrack {
        val options = Track3.Options(true, trackInfo.isHighlighted, trackInfo.isSelected, true)
        return AggregatedTrack(track, options)
    }

    private suspend fun loadTrackPair(trackRepo: TrackRepository, trackId: Long): Pair<TrackInfo?, Track?> {
        val info = trackRepo.getTrackById(trackId)
        return info to trackRepo.getTrackData(trackId, segmentIndex)
    }
}
