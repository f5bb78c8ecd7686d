/*
 * Wraps the inflated fragment_new_layer view and finds its three widgets once. The listeners
 * registered in init write user edits into whichever LayerImportViewModel is currently set.
 * setViewModel pushes the model's state into the widgets before attaching the model, so the
 * widgets' own change events are not written back. Until setViewModel is called with a model,
 * input only changes the widgets.
 */
package app.databinding

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import app.caps.LayerImportViewModel
import com.miberen.mapapp.R

/**
 * Binding of layout fragment_new_layer: shows the [LayerImportViewModel]'s names, cache and terms state and
 * writes the user's input back to it.
 */
class FragmentNewLayerBinding private constructor(val root: View) {

    val newLayerCaption: EditText = root.findViewById(R.id.new_layer_caption)
    val newLayerCacheName: EditText = root.findViewById(R.id.new_layer_cache_name)
    val aServiceTerms: CheckBox = root.findViewById(R.id.a_service_terms)

    /**
     * Null while no model is attached and while setViewModel copies values, which makes every
     * listener do nothing.
     */
    private var viewModel: LayerImportViewModel? = null

    init {
        newLayerCaption.addTextChangedListener(textWatcher { viewModel?.layerName = it })
        newLayerCacheName.addTextChangedListener(textWatcher { viewModel?.localCacheName = it })
        aServiceTerms.setOnCheckedChangeListener { _, checked -> viewModel?.isPersistable = checked }
    }

    fun setViewModel(vm: LayerImportViewModel?) {
        // Detaching first means the listeners fired by the setText and isChecked calls below see
        // no model, so they cannot write the same values, or a half-updated state, back into it.
        viewModel = null
        if (vm != null) {
            // Text is set only when it differs, since setText also resets the cursor and selection
            // of a field the user may be editing.
            if (newLayerCaption.text.toString() != vm.layerName) newLayerCaption.setText(vm.layerName)
            if (newLayerCacheName.text.toString() != vm.localCacheName) newLayerCacheName.setText(vm.localCacheName)
            // A layer that cannot be cached hides the cache name field, though its value is still
            // copied above.
            newLayerCacheName.visibility = if (vm.isCachable) View.VISIBLE else View.GONE
            aServiceTerms.visibility = vm.termsVisibility
            aServiceTerms.text = vm.getTermsOfUseText()
            aServiceTerms.isChecked = vm.isPersistable
        }
        viewModel = vm
    }

    private fun textWatcher(onText: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // A null Editable is passed on as an empty string, so the model never gets a null from
            // a cleared field.
            onText(s?.toString() ?: "")
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentNewLayerBinding =
            FragmentNewLayerBinding(inflater.inflate(R.layout.fragment_new_layer, parent, attachToParent))
    }
}
