/*
 * Keeps the base URL field and LayerImportViewModel.baseUrl in step in both directions: a
 * TextWatcher copies typed text into the model, and a property-changed callback copies model
 * changes into the field. Each direction checks that the values differ before writing, which stops
 * the two from calling each other in a loop. Setting viewModel unhooks the callback from the
 * previous model before hooking up the new one.
 */
package app.databinding

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.databinding.Observable
import app.caps.LayerImportViewModel
import com.miberen.mapapp.BindingIds
import com.miberen.mapapp.R

/**
 * Binding of layout fragment_tile_cache_setup: the base URL field shows and edits
 * [LayerImportViewModel.baseUrl] (a new value of the model, e.g. a chosen suggestion's, shows in the field).
 */
class FragmentTileCacheSetupBinding private constructor(val root: View) {

    val etBaseUrl: EditText = root.findViewById(R.id.etBaseUrl)

    /**
     * Kept so the callback can be removed from the model it was added to once another model, or
     * null, is set.
     */
    private var baseUrlCallback: Observable.OnPropertyChangedCallback? = null

    var viewModel: LayerImportViewModel? = null
        set(vm) {
            baseUrlCallback?.let { field?.removeOnPropertyChangedCallback(it) }
            baseUrlCallback = null
            // With the field null, the TextWatcher ignores the setText below, so the model is not
            // written again with its own value.
            field = null
            if (vm != null && etBaseUrl.text.toString() != vm.baseUrl) {
                etBaseUrl.setText(vm.baseUrl)
            }
            field = vm
            vm?.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
                override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                    // Only baseUrl changes matter here; the comparison stops an echo, because
                    // setText fires the TextWatcher, which would set baseUrl to the same text once
                    // more.
                    if (propertyId == BindingIds.baseUrl && etBaseUrl.text.toString() != vm.baseUrl) etBaseUrl.setText(vm.baseUrl)
                }
            }.also { baseUrlCallback = it })
        }

    init {
        etBaseUrl.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                viewModel?.baseUrl = s?.toString() ?: ""
            }
        })
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentTileCacheSetupBinding =
            FragmentTileCacheSetupBinding(inflater.inflate(R.layout.fragment_tile_cache_setup, parent, attachToParent))
    }
}
