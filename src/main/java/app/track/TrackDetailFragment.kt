/*
 * Shows a track's name, description and geometry counts, bound to the activity-scoped
 * TrackViewModel. onCreateView inflates the layout, looks up each view once, and observes name,
 * description and stats with the view's lifecycle owner. Each observer forwards the new value to a
 * show function that writes it into the captured views. The coordinate formatter is created once
 * per view and reused for every stats update.
 */
package app.track

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import app.render.GeometryCollection
import com.miberen.mapapp.CoordProvider
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.LabelAndValueView

/**
 * Detail page for track
 */
class TrackDetailFragment : Fragment() {

    /**
     * activityViewModels gives every fragment of the same activity this one instance, so values
     * set there through setTrack appear here.
     */
    private val viewModel by activityViewModels<TrackViewModel>()

    /**
     * A null name clears the text.
     */
    private fun showName(it: TextView, s: String?) {
        it.text = s
    }

    /**
     * A null, empty or whitespace-only description hides the view so that it takes no layout
     * space. Later text makes it visible again.
     */
    private fun showDescription(action: TextView, description: String?) {
        if (description == null || description.isBlank()) {
            action.visibility = View.GONE
        } else {
            action.text = description
            action.visibility = View.VISIBLE
        }
    }

    /**
     * Fills the two bounds rows and one count row per geometry kind; a collection with 3 paths,
     * for example, shows "3" in the paths row. A null collection changes nothing, so the rows keep
     * their earlier values.
     */
    private fun showStats(boundsValTV: InlineLabelAndValueView, formatter: CoordProvider, boundsSepTV: LabelAndValueView,
                     nodes: InlineLabelAndValueView,
                     arcs: InlineLabelAndValueView,
                     paths: InlineLabelAndValueView,
                     polygons: InlineLabelAndValueView,
                     multiPolygons: InlineLabelAndValueView, stats: GeometryCollection?) {
        if (stats != null) {
            // The first row formats the normalized box, and the second formats the box as
            // returned, passing a space as the extra argument.
            boundsValTV.valueText = formatter.formatBounds(stats.getBoundingBox().normalize())
            boundsSepTV.valueText = formatter.formatBounds(stats.getBoundingBox(), " ")
            nodes.valueText = stats.nodes.size.toString()
            arcs.valueText = stats.arcs.size.toString()
            paths.valueText = stats.paths.size.toString()
            polygons.valueText = stats.polygons.size.toString()
            multiPolygons.valueText = stats.multiPolygons.size.toString()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(ResourceIdBlockA.fragment_track_details, container, false)
        val nameTV = v.findViewById<TextView>(ResourceIds.tv_name)
        val descrTV = v.findViewById<TextView>(ResourceIds.tv_description)
        val boundsValTV = v.findViewById<InlineLabelAndValueView>(ResourceIds.lv_bounds_center)
        val boundsSepTV = v.findViewById<LabelAndValueView>(ResourceIds.lv_bounds)
        val nodes = v.findViewById<InlineLabelAndValueView>(ResourceIds.lv_nodes)
        val arcs = v.findViewById<InlineLabelAndValueView>(ResourceIds.lv_arcs)
        val paths = v.findViewById<InlineLabelAndValueView>(ResourceIds.lv_paths)
        val polygons = v.findViewById<InlineLabelAndValueView>(ResourceIds.lv_polygons)
        val multiPolygons = v.findViewById<InlineLabelAndValueView>(ResourceIds.lv_multi_polygons)

        // Observing with viewLifecycleOwner instead of the fragment removes the observers when the
        // view is destroyed, so a recreated view does not add observers that still point at old
        // views.
        val vMo = viewLifecycleOwner

        viewModel.name.observe(vMo, Observer { showName(nameTV, it) })

        viewModel.description.observe(vMo, Observer { showDescription(descrTV, it) })

        // requireContext is valid here because onCreateView only runs while the fragment is
        // attached.
        val formatter = CoordFormatter.createFormatter(requireContext())

        viewModel.stats.observe(vMo, Observer {
            showStats(boundsValTV, formatter, boundsSepTV, nodes, arcs, paths, polygons, multiPolygons, it)
        })

        return v
    }

}
