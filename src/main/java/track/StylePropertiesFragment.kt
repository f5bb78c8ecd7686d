/*
 * Binds a name label and a visibility checkbox to the edited object in the activity-scoped
 * StylePropertiesViewModel and rebinds them on each change of that object. Ticking the box writes
 * the object's visibility and redraws the map.
 */
package track

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.R

/**
 * Bottom panel of EditGDObjectStylePropertiesWithMapActivity: shows the edited object of
 * [StylePropertiesViewModel] and lets the user switch whether it is drawn on the map.
 */
class StylePropertiesFragment : Fragment() {

    private val viewModel by activityViewModels<StylePropertiesViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_style_properties, container, false)
        val nameTV = v.findViewById<TextView>(R.id.tv_name)
        val visibleCB = v.findViewById<CheckBox>(R.id.cb_visible)

        viewModel.getEditedObject().observe(viewLifecycleOwner) { gdObj ->
            visibleCB.setOnCheckedChangeListener(null)
            if (gdObj == null) {
                nameTV.text = ""
                visibleCB.isEnabled = false
                return@observe
            }
            nameTV.text = gdObj.getDisplayName() ?: gdObj.getLabel(requireContext())
            visibleCB.isEnabled = true
            visibleCB.isChecked = gdObj.isVisible
            visibleCB.setOnCheckedChangeListener { _, isChecked ->
                gdObj.isVisible = isChecked
                // Invalidating the map view makes it redraw with the changed visibility; nothing
                // happens if the activity or view is gone.
                activity?.findViewById<View>(R.id.map_fragment)?.invalidate()
            }
        }
        return v
    }
}
