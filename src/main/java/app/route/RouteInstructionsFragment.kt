/*
 * Shows one route, chosen by the route_id argument, as a list of instructions beside a child map
 * fragment. onCreateView loads the route, its contour points and its instructions from the
 * repository. Clicking an instruction builds an overlay for that instruction's stretch of contour
 * points, zooms the map to it and updates the sign view. The empty view stays visible when the
 * repository returns no instructions.
 */
package app.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.RouteRepository
import app.util.UnitFormatter
import com.miberen.mapapp.AnimatedMapViewFragment
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ui.RouteSignView
import geo.GeoPoint
import geo.RouteInstruction

/**
 * Show [geo.RouteInstruction]s.
 *
 */
class RouteInstructionsFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var routeSignView: RouteSignView

    private lateinit var routeMan: RouteRepository
    private var instructions: ArrayList<GeoPoint>? = null

    private lateinit var routingUtils: RouteBuilder

    private var routeId: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()

        routeMan = RouteRepository.getInstance(ctx)

        // A missing argument and a missing bundle both leave routeId at -1.
        routeId = arguments?.getLong("route_id", -1L) ?: -1L
        routingUtils = RouteBuilder(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(ResourceIdBlockA.routeInstructionsFragment, container, false)

        recyclerView = view.findViewById(android.R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        val ctx = requireContext()
        val tvDistance = view.findViewById<TextView>(ResourceIds.tvDistance)

        // getRoute must return a route here, because the !! below throws otherwise. The contour
        // points stored in instructions are needed later when an instruction is clicked.
        val routeInfo = routeMan.getRoute(routeId)
        instructions = routeMan.getContourPoints(routeId)

        tvDistance.text = UnitFormatter.formatDistance(routeInfo!!.distance, null).format(ctx)

        if (!routeInfo.name.isNullOrBlank()) {
            activity?.title = routeInfo.name
        }

        tvEmpty = view.findViewById(android.R.id.empty)
        routeSignView = view.findViewById(ResourceIds.routeSignView)

        val routeInstructions = routeMan.getInstructions(routeId)
        if (routeInstructions != null) {
            // The layout must hold an AnimatedMapViewFragment child with this id, otherwise the
            // cast fails.
            val amvFragment = childFragmentManager.findFragmentById(ResourceIds.mapFragment) as AnimatedMapViewFragment
            amvFragment.zoomToRoute(routeId)

            // The lambda calls the extension below with amvFragment as its receiver.
            val instructionsAdapter = RouteInstructionAdapter(ctx, routeInstructions) { amvFragment.onInstructionClicked(it) }
            recyclerView.adapter = instructionsAdapter
            tvEmpty.visibility = View.GONE
        }

        return view
    }

    /**
     * Points from [startIndex] up to and including [endIndex].
     */
    private fun pointsBetween(startIndex: Int, endIndex: Int): ArrayList<GeoPoint> {
        // Both ends are inclusive: startIndex 2 and endIndex 4 yield the points at 2, 3 and 4.
        val list = ArrayList<GeoPoint>(endIndex - startIndex)
        for (i in startIndex..endIndex) {
            list.add(instructions!![i])
        }
        return list
    }

    private fun AnimatedMapViewFragment.onInstructionClicked(clickedRouteInstruction: RouteInstruction) {
        val pointList = pointsBetween(clickedRouteInstruction.startIndex, clickedRouteInstruction.endIndex)

        // The clicked instruction's indexes must lie within the contour list loaded in
        // onCreateView.
        val overlay = instructions!!.let { main ->
            routingUtils.buildRoute(main, clickedRouteInstruction.startIndex, clickedRouteInstruction.endIndex)
        }

        // The built segment goes to the map's debug overlay, and the map then zooms to the
        // segment's points.
        this.routeDebugOverlay.addGdObject(overlay)
        this.zoomToSegment(pointList)

        routeSignView.setRouteInstruction(clickedRouteInstruction)
    }

}
