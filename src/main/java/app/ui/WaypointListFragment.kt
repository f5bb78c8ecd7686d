/*
 * Lists waypoints in a dialog and hands the tapped one back to the hosting activity. onCreate
 * reads the mode, limit, optional location and request code from the arguments. onCreateView binds
 * the views and starts a coroutine that queries WaypointStore on the IO dispatcher. With a
 * location, it keeps nearby waypoints sorted by distance; without one, it takes the newest rows.
 * The result fills WaypointAdapter on the main thread. A tap reports the waypoint through the
 * listener that matches mode and then dismisses the dialog.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.WaypointStore
import app.util.BitmapCache
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.DistanceCalculator
import app.util.DistanceFormatter
import app.util.ErrorLog
import app.util.DoubleFieldComparator
import app.util.UnitFormatter
import app.util.takeFirst
import com.miberen.mapapp.ItemSelectListener
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.WaypointIcons
import com.miberen.mapapp.WaypointSelectListener
import com.miberen.mapapp.lists.WaypointListActivity
import geo.GeoPoint
import geo.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import v.CommonStrings
import java.io.File

/**
 * Fragment to list waypoints (shown as dialog)
 */
class WaypointListFragment : DialogFragment() {

    /**
     * 0: started from within an activity, the button opens the waypoint list.
     * 1: started while editing a route, the selection is passed on as route item.
     */
    private var mode: Int = 0
    /**
     * Sent back unchanged to ItemSelectListener.onItemSelected in mode 1, so the caller can tell
     * which request the selection answers.
     */
    private var reqCode = 0
    /**
     * Picks the query path: if set, waypoints are filtered to 100 km and ordered by distance; if
     * null, the newest rows by _id are taken.
     */
    private var orderLocation: Location? = null

    private lateinit var tvTitle: TextView
    private lateinit var containerProgress: View
    private lateinit var recyclerView: RecyclerView

    /**
     * Caps the list length on both query paths; the "wp_limit" argument can override the default
     * of 25.
     */
    private var wpLimit = 25
    /**
     * The coroutine runs in a scope not tied to the fragment's lifecycle, so this handle is the
     * only way to stop it.
     */
    private var loadJob: Job? = null
    /**
     * Created on first use, which happens on the IO dispatcher inside the distance loop.
     */
    private val distanceCalculator by lazy {
        createDistanceCalculator()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            mode = args.getInt("mode", 0)
            wpLimit = args.getInt("wp_limit", wpLimit)
            orderLocation = args.getParcelable("orderLoc")
            reqCode = args.getInt("reqCode")
        }
    }

    /**
     * Loading starts before the buttons are wired, while containerProgress stays visible until the
     * coroutine finishes. The open-list button exists only in mode 0; in mode 1 it is hidden.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(ResourceIdBlockA.waypointListDialog, container, false)
        val ctx = requireContext()

        tvTitle = v.findViewById(ResourceIds.tvTitle)
        tvTitle.setText(ResourceIdBlockE.waypointListTitle)
        containerProgress = v.findViewById(ResourceIds.containerProgress)
        recyclerView = v.findViewById(ResourceIds.recyclerView)
        val layoutManager = LinearLayoutManager(ctx)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, layoutManager.orientation))
        loadWaypoints()

        val btnOpenList = v.findViewById<Button>(ResourceIds.btnOpenList)
        btnOpenList.setText(ResourceIdBlockE.openListButton)
        if (mode == 0) {
            btnOpenList.setOnClickListener(this::openWaypointList)
        } else {
            btnOpenList.visibility = View.GONE
        }
        val btnClose = v.findViewById<Button>(ResourceIds.btnClose)
        btnClose.setOnClickListener(this::onCloseClick)

        return v
    }

    override fun onDestroyView() {
        // Cancelling stops withContext from resuming on the main thread, so the adapter and title
        // are not set after the view is gone.
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    private fun dismissDialog() {
        DialogHelper.dismiss(this)
    }

    private fun createDistanceCalculator(): DistanceCalculator {
        return DistanceCalculator()
    }

    private fun loadWaypoints() {
        val ctx = requireContext()

        val waypointStore = WaypointStore.getOrCreate(ctx)

        // The store query and distance work run on IO; everything after withContext runs on the
        // main thread.
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val list = withContext(Dispatchers.IO) {
                orderLocation?.let { loc ->
                    val center = GeoPoint.fromLocation(loc)
                    // This query has no limit, so every matching row is loaded and filtered in
                    // memory before wpLimit applies.
                    val wps = waypointStore.queryWaypointRows(
                        "itemType=?",
                        arrayOf("0")
                    )
                    val tmp = ArrayList<Waypoint>()

                    // keep only waypoints closer than 100 km, sorted by distance
                    for (wp in wps) {
                        // For example, d = 42,000 keeps the waypoint and stores 42,000 under
                        // "dist" for the adapter's distance row; d = 150,000 drops it.
                        val d = distanceCalculator.distance(center, wp.point)
                        if (d < 100_000) {
                            wp.setProperty("dist", d)
                            tmp.add(wp)
                        }
                    }
                    // After sorting by the "dist" field, takeFirst keeps at most wpLimit entries;
                    // with 40 nearby waypoints and a limit of 25, 25 are shown.
                    tmp.sortWith(DoubleFieldComparator("dist"))
                    tmp.takeFirst(wpLimit)
                } ?: run {
                    waypointStore.queryWaypointRows(
                        "itemType=?",
                        arrayOf("0"),
                        "_id DESC",
                        "$wpLimit"
                    )
                }
            }

            // The spinner is hidden whether or not any waypoints were found.
            containerProgress.visibility = View.GONE
            // context is null if the fragment was detached while loading, in which case no view is
            // updated.
            context?.let {
                if (list.isNotEmpty()) {

                    recyclerView.adapter = WaypointAdapter(
                        it,
                        layoutInflater,
                        list
                    ) { wp ->
                        onWaypointSelected(wp)
                    }
                } else {
                    // With an empty result no adapter is set, and the title carries the empty
                    // message instead.
                    tvTitle.setText(ResourceIdBlockE.noWaypointsText)
                }
            }
        }
    }

    /**
     * If the activity is gone, nothing is reported and the dialog is not dismissed. Otherwise the
     * dialog is dismissed even when the activity implements neither listener.
     */
    private fun onWaypointSelected(wp: Waypoint) {
        activity?.run {
            when (mode) {
                0 -> {
                    if (this is WaypointSelectListener) {
                        onWaypointChosen(wp)
                    }
                }
                1 -> {
                    if (this is ItemSelectListener) {
                        onItemSelected(RouteChangeListener.ItemType.WAYPOINT, reqCode, wp.id)
                    }
                }
            }

            dismissDialog()
        }
    }

    private fun openWaypointList(view: View) {
        val intent = Intent(requireContext(), WaypointListActivity::class.java)
        startActivity(intent)
        dismissDialog()
    }

    private fun onCloseClick(view: View) {
        dismissDialog()
    }

    /**
     * Each adapter builds its own store handle, icon mapper and bitmap cache from the context it
     * is given.
     */
    private class WaypointAdapter(
        private val context: Context,
        private val inflater: LayoutInflater,
        private val waypoints: List<Waypoint>,
        private val onItemClick: (Waypoint) -> Unit
    ) :
        RecyclerView.Adapter<WaypointViewHolder>() {

        private val distanceCalc = DistanceFormatter()
        private val store = WaypointStore.getOrCreate(context)
        private val iconMapper = WaypointIcons(context)
        private val bitmapCache = BitmapCache(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointViewHolder {
            val itemView = inflater.inflate(ResourceIdBlockA.waypointItem, parent, false)
            return WaypointViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return waypoints.size
        }

        /**
         * Check if a waypoint contains a photo and try to load it from the cache
         * @param wp the waypoint
         * @param aView the [ImageView] to load the photo into
         * @return true if the image was found in cache and loaded into the view, otherwise false
         */
        private fun bindPhoto(wp: Waypoint, aView: ImageView): Boolean {
            // Only the first photo is considered. The file check only gates the cache lookup, and
            // the cache is keyed by waypoint id, not by file path.
            val photoIds = store.getPhotos(wp.id)
            if (photoIds.isEmpty()) return false

            val photo = photoIds.first()
            val f = File(photo.fPath)
            ErrorLog.logMessage("${wp.name} : containsPhoto $f")
            if (f.exists()) {
                // get photo from cache
                bitmapCache.get("${wp.id}")?.run {
                    aView.setImageBitmap(this)
                    return true
                }
            }

            return false
        }

        /**
         * Every view is set on both branches because holders are recycled and would otherwise keep
         * the previous waypoint's content.
         */
        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) {
            val wp = waypoints[position]

            if (!bindPhoto(wp, holder.photoView)) {
                // Clears any recycled photo first; if no icon matches wp.rank, the image stays
                // empty.
                holder.photoView.setImageDrawable(null)
                iconMapper.getIconByCode(wp.rank)?.run {
                    holder.photoView.setImageResource(this.drawableRes)
                }
            }
            holder.timeView.text = DateFormatter.formatMillis(wp.time)
            holder.nameView.text = wp.name

            val desc = wp.description
            if (desc != null && !desc.isBlank()) {
                holder.noteView.visibility = View.VISIBLE
                holder.noteView.text = desc
            } else {
                holder.noteView.visibility = View.GONE
            }
            // Uses formatElevation with the shared DistanceFormatter, and the row is hidden when
            // the waypoint has no altitude.
            if (wp.hasAltitude()) {
                holder.detailView.text = context.getString(CommonStrings.distanceLabel) + ": " +
                        UnitFormatter.formatElevation(wp.altitude, distanceCalc).format(context)
                holder.detailView.visibility = View.VISIBLE
            } else {
                holder.detailView.visibility = View.GONE
            }
            // Within this class, only the location-ordered path sets "dist", so on the
            // newest-first path this row is hidden.
            if (wp.hasProperty("dist")) {
                val d = wp.getProperty("dist") as Double
                holder.distanceView.text = context.getString(
                    CommonStrings.distanceValue,
                    UnitFormatter.formatDistanceDefault(d, distanceCalc).format(context)
                )
                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }
            holder.itemView.setOnClickListener {
                onItemClick(wp)
            }
        }
    }

    /**
     * Looks up the child views once per inflated row, so binding does not call findViewById again.
     */
    private class WaypointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photoView = itemView.findViewById<ImageView>(ResourceIds.ivIcon)
        val timeView = itemView.findViewById<TextView>(ResourceIds.tvTime)
        val nameView = itemView.findViewById<TextView>(ResourceIds.tvName)
        val noteView: TextView = itemView.findViewById(ResourceIds.tvDesc)
        val detailView: TextView = itemView.findViewById(ResourceIds.tvDetail)
        val distanceView: TextView = itemView.findViewById(ResourceIds.tvDistance)
    }

    companion object
}
