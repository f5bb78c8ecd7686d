/*
 * Shows the feature held in the summary of the activity-scoped TrackViewModel, so this page and
 * the map screen share one value. Each change of that value refills the page. The observer is tied
 * to the view lifecycle, so updates stop once the view is destroyed.
 */
package track

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.track.TrackViewModel
import com.miberen.mapapp.R

/**
 * Detail page for one feature of a shape: name, description and tags of the feature selected on the map
 * (TrackViewModel.summary, set by ShapeDetailsActivity).
 */
class FeatureDetailsFragment : Fragment() {

    private val viewModel by activityViewModels<TrackViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_feature_details, container, false)
        val nameTV = v.findViewById<TextView>(R.id.tv_name)
        val descrTV = v.findViewById<TextView>(R.id.tv_description)
        val tagsTV = v.findViewById<TextView>(R.id.tv_tags)

        viewModel.summary.observe(viewLifecycleOwner) { feature ->
            if (feature == null) {
                // With no feature selected, the name and tags are blanked and the description is
                // hidden, not emptied.
                nameTV.text = ""
                descrTV.visibility = View.GONE
                tagsTV.text = ""
                return@observe
            }
            // Falls back to the context-dependent label when the feature has no display name.
            nameTV.text = feature.getDisplayName() ?: feature.getLabel(requireContext())
            val description = feature.description
            if (description.isNullOrBlank()) {
                descrTV.visibility = View.GONE
            } else {
                descrTV.text = description
                descrTV.visibility = View.VISIBLE
            }
            // Each tag becomes one "key: value" line; missing tags give empty text.
            tagsTV.text = feature.tags?.entries?.joinToString("\n") { "${it.key}: ${it.value}" } ?: ""
        }
        return v
    }
}
