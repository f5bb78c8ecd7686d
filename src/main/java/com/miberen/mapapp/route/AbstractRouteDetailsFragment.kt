package com.miberen.mapapp.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.route.RouteViewModel
import com.miberen.mapapp.R
import com.miberen.mapapp.views.TypeDistributionPathView

/**
 * Base of the route detail sections (surfaces, road classes) of the route setup: a distribution
 * bar above a list, filled by [loadContent] from the route setup's [RouteViewModel].
 */
abstract class AbstractRouteDetailsFragment : Fragment() {

    /** The route setup's view model (kept in the activity's store). */
    protected val viewModel: RouteViewModel by activityViewModels()

    protected lateinit var segmentsView: TypeDistributionPathView
    protected lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_route_type_distribution, container, false)
        segmentsView = v.findViewById(R.id.segments_view)
        recyclerView = v.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadContent()
    }

    /** Shows the current route again (e.g. after another alternative was selected). */
    fun refresh() {
        if (view != null) loadContent()
    }

    /** Fills [segmentsView] and [recyclerView] from the view model's route result. */
    protected abstract fun loadContent()
}
