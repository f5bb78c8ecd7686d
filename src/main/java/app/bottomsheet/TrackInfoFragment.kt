/*
 * Bottom sheet that shows one track's summary and offers actions on it: details, a stats dialog,
 * an item picker, removal from the map, track style and tile caching. `onCreate` registers the
 * fragment with the track repository and with the default shared preferences, and `onDestroy`
 * unregisters both. `onCreateView` wires the buttons and starts `loadTrackInfo` for the ID in the
 * arguments. The same load runs again when the repository reports an update that includes this
 * track. The `trackId` field is set only after a load finds the track, so the button handlers see
 * -1 until then. Changes to the track colour and line width preferences repaint the legend.
 */
package app.bottomsheet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.bulkdownload.TrackRepository
import app.ui.ItemPickerFragment
import com.miberen.mapapp.TrackStatsDialog
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.DistanceFormatter
import app.util.UnitFormatter
import app.util.setStringOrHide
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.MapController
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.StyleDefaults
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackDetailsFragmentActivity
import com.miberen.mapapp.TrackType
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Basic Fragment for displaying track details.
 */
class TrackInfoFragment : BottomSheetFragment<Long>(),
    RouteChangeListener,
    OnSharedPreferenceChangeListener {

    private lateinit var trackMan: TrackRepository
    private lateinit var dateUtils: DateFormatter

    private lateinit var containerPeek: View
    private lateinit var mapLegendView: MapLegendView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvDuration: TextView

    /**
     * -1 means no track has been loaded yet; `loadTrackInfo` overwrites it only after the track is
     * found.
     */
    private var trackId = -1L

    /**
     * Kept so that a new load, or destruction of the view or fragment, can cancel a pending one.
     */
    private var loadJob: Job? = null

    private val unitFormatter = DistanceFormatter()

    /**
     * Reads `containerPeek`, so it must not run before `onCreateView` has set it. Once the
     * container is laid out, the result is its height plus the padding dimension, for example 120
     * px + 16 px = 136 px; before that, the default dimension is used.
     */
    override fun getPeekHeightPx(ctx: Context): Int {
        val containerPeek = this.containerPeek
        return if (containerPeek.isLaidOut) {
            val margin = resources.getDimensionPixelSize(DimenRes.peekPadding)
            val h = containerPeek.height
            h + margin
        } else {
            resources.getDimensionPixelSize(DimenRes.peekDefault)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var ctx = requireContext()
        trackMan = TrackRepository.getInstance(ctx)
        trackMan.addListener(this)

        dateUtils = DateFormatter(ctx)

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(ResourceIdBlockA.fragmentTrackInfo, container, false)

        containerPeek = v.findViewById(ResourceIds.containerPeek)
        // Posted so that it runs after layout, when `isLaidOut` is true and the real height can be
        // used; the context check skips this if the fragment has been detached by then.
        containerPeek.post {
            context?.let {
                getBehavior()?.peekHeight = getPeekHeightPx(it)
            }
        }

        mapLegendView = v.findViewById(ResourceIds.mapLegend)
        mapLegendView.type = MapLegendView.LegendType.LINE

        tvName = v.findViewById(ResourceIds.tvName)
        tvDesc = v.findViewById(ResourceIds.tvDesc)
        tvActivity = v.findViewById(ResourceIds.tvActivity)
        tvDate = v.findViewById(ResourceIds.tvDate)
        tvDistance = v.findViewById(ResourceIds.tvDistance)
        tvDuration = v.findViewById(ResourceIds.tvDuration)

        // Clicks are ignored until a track has been loaded.
        v.findViewById<Button>(ResourceIds.btDetails).setOnClickListener {
            if (trackId != -1L) {
                val i = Intent(activity, TrackDetailsFragmentActivity::class.java)
                i.putExtra("trackId", trackId)
                startActivity(i)
            }
        }

        v.findViewById<Button>(ResourceIds.btTrackSheet).setOnClickListener {
            it.also {
                val frag = TrackStatsDialog()
                val args = Bundle()
                // The dialog receives the ID both as a single value and as a one-element array.
                args.putLong("track_id", trackId)
                args.putLongArray("trackIds", longArrayOf(trackId))
                frag.arguments = args
                DialogHelper.show(activity, frag)
            }
        }

        v.findViewById<Button>(ResourceIds.btItemPicker).setOnClickListener { v ->
            val picker = ItemPickerFragment()
            val pickerArgs = Bundle()
            pickerArgs.putInt(
                "dbItemType", 2
            )
            pickerArgs.putLongArray("dbItemIDs", longArrayOf(trackId))
            picker.arguments = pickerArgs
            DialogHelper.show(activity, picker)
        }

        v.findViewById<Button>(ResourceIds.btRemove).setOnClickListener { v ->
            (activity as TileMapActivity).let {
                val mc = MapController.getOverlayManager(it)?.getTrackOverlay()
                mc?.removeTracks(longArrayOf(trackId))
                it.mapView.postRedraw()
                closeSheet()
            }
        }

        val ctx = requireContext()
        val mb = v.findViewById<Button>(ResourceIds.btMore)
        installInsetsListener(mb)
        mb.setOnClickListener { v ->
            PopupMenu(ctx, v).apply {
                val mi = menu
                // The item IDs 9 and 8 are matched in the click listener below; a matched item
                // returns true to consume the click, and any other item returns false.
                mi.add(0, 9, 0, ResourceIdBlockE.labelCacheTrackRoute)
                mi.add(0, 8, 0, ResourceIdBlockE.labelStyle)

                setOnMenuItemClickListener {
                    when (it.itemId) {
                        8 -> {
                            val i = Intent(
                                activity, V11TrackStylePreferenceActivity::class.java
                            )
                            i.putExtra(
                                "trackId", trackId
                            )
                            startActivity(i)
                            true
                        }

                        9 -> {
                            // The cache screen opens only when `checkRequirements` passes and the
                            // map has a tiled layer; otherwise nothing opens, but the click is
                            // still consumed.
                            if ((activity as TileMapActivity).checkRequirements()) {
                                (requireActivity() as TileMapActivity).let { ac ->
                                    val i = Intent(
                                        ac, CacheMapSpecifyZoomActivity::class.java
                                    )
                                    ac.mapView.tiledMapLayer?.let { tcs ->
                                        i.putExtra(
                                            "cacheMapType",
                                            TrackType.Track.ordinal
                                        )
                                        i.putExtra(
                                            "trackOrRouteId",
                                            trackId
                                        )
                                        i.putExtra(
                                            "tcId",
                                            tcs.lastModified
                                        )
                                        // The base layer extra is added only when the layer has a
                                        // fallback URL.
                                        tcs.fallbackUrl?.let { furl ->
                                            i.putExtra(
                                                "baseLayerUUID",
                                                furl
                                            )
                                        }
                                        i.putExtra(
                                            "zoomStart",
                                            tcs.tileSize
                                        )
                                        i.putExtra(
                                            "baseScale",
                                            ac.mapView.baseScale
                                        )
                                        ac.startActivity(i)
                                    }
                                }
                            }
                            true
                        }

                        else -> false
                    }
                }
            }.show()
        }

        // With no arguments the ID is -1; `Bundle.getLong` returns 0 when the arguments exist but
        // lack the "trackId" key.
        val trackId = arguments?.getLong("trackId") ?: -1L
        loadTrackInfo(requireContext(), trackId)

        return v
    }

    /**
     * Cancels any earlier load, fetches the track on the IO dispatcher and fills the views on the
     * main thread. If the track is not found, the views and `trackId` stay unchanged and the sheet
     * is not expanded. The legend colour is taken from the map's track overlay when one exists.
     */
    fun loadTrackInfo(ctx: Context, trackId: Long) {
        loadJob?.cancel()
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val trackInfo = withContext(Dispatchers.IO) { trackMan.getTrackById(trackId) }
            trackInfo?.let { ti ->
                (activity as TileMapActivity).let {
                    MapController.getOverlayManager(it)?.getTrackOverlay()?.let { to ->
                        mapLegendView.lineColor = to.getTrackColor(trackId)
                        mapLegendView.invalidate()
                    }
                }
                tvName.text = ti.name
                tvDesc.setStringOrHide(ti.comment)
                tvActivity.setStringOrHide(ti.description)
                tvDate.text = dateUtils.formatDate(ti.time)
                tvDistance.text =
                    UnitFormatter.formatDistanceDefault(ti.length, unitFormatter).toText(ctx)
                // Duration is shown only for tracks where `isElevated` is true; otherwise its view
                // is removed from the layout.
                if (ti.isElevated) {
                    tvDuration.text =
                        UnitFormatter.formatDuration(ti.duration, unitFormatter).toText(ctx)
                } else {
                    tvDuration.visibility = View.GONE
                }

                // Qualified because the parameter shadows the field; the field is set only here,
                // after the views are filled, and then the sheet is expanded.
                this@TrackInfoFragment.trackId = trackId
                expandWhenReady()
            }
        }
    }

    /**
     * Cancelling here stops a running load from writing to views that no longer exist.
     */
    override fun onDestroyView() {
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    /**
     * Undoes both registrations made in `onCreate`.
     */
    override fun onDestroy() {
        loadJob?.cancel()
        trackMan.removeListener(this)
        context?.let {
            val prefs = PreferenceManager.getDefaultSharedPreferences(it)
            prefs.unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null || key == null) return
        // The colour is read with the legend's current colour as the fallback, while the width
        // comes from `StyleDefaults`; `postInvalidate` queues a repaint in either case.
        if (key == "pref_track_style_color") {
            mapLegendView.lineColor =
                sharedPreferences.getInt(
                    key, mapLegendView.lineColor
                )
            mapLegendView.postInvalidate()
        } else if (key == "pref_track_style_line_width_int") {
            val ctx = requireContext()
            mapLegendView.lineWidth =
                StyleDefaults.getTrackLineWidth(
                    ctx, sharedPreferences
                )
            mapLegendView.postInvalidate()
        }
    }

    /**
     * Insertions do not affect a track that is already shown.
     */
    override fun onItemsInserted(type: RouteChangeListener.ItemType, ids: LongArray) {

    }

    override fun onItemsUpdated(type: RouteChangeListener.ItemType, ids: LongArray) {
        context?.let {
            // Reloads only for track updates that include the shown ID, while the fragment is
            // added and has a context.
            if (type == RouteChangeListener.ItemType.TRACK && isAdded) {
                if (ids.contains(trackId)) {
                    loadTrackInfo(it, trackId)
                }
            }
        }
    }

    companion object
}
