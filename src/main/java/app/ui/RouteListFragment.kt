/*
 * Lists recent routes whose itemType is "0" and lets the user pick one, open the full route list,
 * or close. loadRoutes runs the database query on the IO dispatcher and then fills the
 * RecyclerView on the main thread, or shows a "no routes" title when the result is empty. When the
 * arguments hold an "orderLoc" location, all routes are loaded instead, tagged with the distance
 * from their first point, sorted by that distance and cut to pageSize. Tapping a row hands the
 * route id to the hosting BaseTrackingActivity's showNotImplemented and then closes the screen.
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
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.RouteDatabase
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.DistanceCalculator
import app.util.DistanceFormatter
import app.util.DoubleFieldComparator
import app.util.UnitFormatter
import app.util.takeFirst
import AppRes.CommonStrings
import base.BaseFragment
import com.miberen.mapapp.BaseTrackingActivity
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.P2PRouteListFragmentActivity
import geo.RouteInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouteListFragment : BaseFragment() {

    private lateinit var tvTitle: TextView
    private lateinit var containerProgress: View

    private lateinit var recyclerView: RecyclerView

    /**
     * Caps the number of rows in both query modes; without a location it is passed to the query as
     * the limit string "25".
     */
    private val pageSize = 25
    private var orderLocation: Location? = null

    /**
     * Created on first use, which only happens in the distance-ordered branch on the IO thread.
     */
    private val routeRepositoryLazy = lazy { createRouteRepository() }

    private val routeRepository: DistanceCalculator
        get() = routeRepositoryLazy.value

    private fun goBack() {
        DialogHelper.close(this)
    }

    private fun createRouteRepository(): DistanceCalculator = DistanceCalculator()

    /**
     * The coroutine runs on the Main dispatcher, and only the query and the distance work switch
     * to IO. The views are touched after withContext returns, so they are back on the main thread.
     */
    private fun loadRoutes() {
        val ctx = requireContext()
        val db = RouteDatabase.getOrCreate(ctx)
        CoroutineScope(Dispatchers.Main).launch {
            val data = withContext(Dispatchers.IO) {
                val location = orderLocation
                if (location == null) {
                    db.queryRoutes("itemType=?", arrayOf("0"), "_id DESC", "$pageSize")
                } else {
                    // routes with a first point, sorted by distance to the given location
                    val sorted = ArrayList<RouteInfo>()
                    db.queryRoutes("itemType=?", arrayOf("0"), "_id DESC", null).forEach {
                        db.getFirstRoutePoint(it.id)?.also { rp ->
                            it.setProperty("dist", routeRepository.distanceTo(rp, location))
                            sorted.add(it)
                        }
                        sorted.sortWith(DoubleFieldComparator("dist"))
                    }
                    sorted.takeFirst(pageSize)
                }
            }
            containerProgress.visibility = View.GONE
            // Binding is skipped when the fragment no longer has a context once the background
            // work finishes.
            context?.apply {
                if (data.isNotEmpty()) {
                    recyclerView.adapter = RouteInfoAdapter(this, layoutInflater, data) {
                        (activity as? BaseTrackingActivity)?.apply {
                            showNotImplemented(it.id)
                            goBack()
                        }
                    }
                } else {
                    tvTitle.setText(ResourceIdBlockE.noRoutesFound)
                }
            }
        }
    }

    /**
     * orderLocation is read here, before onCreateView calls loadRoutes, so the query mode is fixed
     * by the time routes load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also { args ->
            orderLocation = args.getParcelable("orderLoc")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(ResourceIdBlockA.fragmentRecentRoutes, container, false)
        val ctx = requireContext()
        tvTitle = view.findViewById(ResourceIds.tvTitle)
        containerProgress = view.findViewById(ResourceIds.containerProgress)
        recyclerView = view.findViewById(ResourceIds.recyclerView)
        val llm = LinearLayoutManager(ctx)
        recyclerView.layoutManager = llm
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, llm.orientation))
        loadRoutes()
        view.findViewById<Button>(ResourceIds.btRouteList).setOnClickListener {
            openRouteList(it)
        }
        view.findViewById<Button>(ResourceIds.btCancel).setOnClickListener {
            closeScreen(it)
        }
        return view
    }

    private fun openRouteList(v: View) {
        startActivity(Intent(activity, P2PRouteListFragmentActivity::class.java))
        goBack()
    }

    private fun closeScreen(v: View) {
        goBack()
    }

    /**
     * Each field holds the view found under the resource id named on its line; onBindViewHolder
     * fills them by these field names.
     */
    private class RouteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(ResourceIds.tvStartTime)
        val dateView: TextView = itemView.findViewById(ResourceIds.tvName)
        val distanceView: TextView = itemView.findViewById(ResourceIds.tvDescription)
        val durationView: TextView = itemView.findViewById(ResourceIds.tvLength)
        val timeView: TextView = itemView.findViewById(ResourceIds.tvDistance)
    }

    private class RouteInfoAdapter(
        private val ctx: Context,
        private val inflater: LayoutInflater,
        private val routeInfos: List<RouteInfo>,
        private val cb: (RouteInfo) -> Unit
    ) : RecyclerView.Adapter<RouteViewHolder>() {

        private val formatter = DistanceFormatter()

        /**
         * The start time goes to nameView and the name to dateView. The description view is hidden
         * for a null or blank description, so recycled rows do not show stale text.
         */
        override fun onBindViewHolder(holder: RouteViewHolder, i: Int) {
            val info = routeInfos[i]
            holder.nameView.text = DateFormatter.formatMillis(info.startTime)
            holder.dateView.text = info.name
            val desc = info.description
            if (desc.isNullOrBlank()) {
                holder.distanceView.visibility = View.GONE
            } else {
                holder.distanceView.text = desc
                holder.distanceView.visibility = View.VISIBLE
            }
            // Only routes from the distance-ordered query carry "dist". If its value is not a
            // Double, the text is left unchanged but the view is still shown.
            if (info.hasProperty("dist")) {
                (info.getProperty("dist") as? Double)?.also {
                    holder.timeView.text = ctx.getString(CommonStrings.distanceFormat, UnitFormatter.formatDistanceDefault(it, formatter).format(ctx))
                }
                holder.timeView.visibility = View.VISIBLE
            } else {
                holder.timeView.visibility = View.GONE
            }

            // The route's own length is formatted with the shared DistanceFormatter and shown in
            // every row.
            holder.durationView.text = UnitFormatter.formatDistanceDefault(info.distance, formatter).format(ctx)

            holder.itemView.setOnClickListener {
                cb(info)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
            return RouteViewHolder(inflater.inflate(ResourceIdBlockA.itemRouteInfo, parent, false))
        }

        override fun getItemCount(): Int = routeInfos.size

    }

    companion object
}
