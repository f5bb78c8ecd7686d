/*
 * A wizard page that checks the form against the activity-shared layer view model and then saves
 * the layer when the model reports itself valid, returning the outcome through the submit
 * callback. The view is inflated with data binding and bound to the same view model. Tapping the
 * bounding-box text opens a picker dialog. The picked box comes back through a fragment result
 * under the key "reqBBox" and is shown as text. The page title also depends on whether the model
 * is valid.
 */
package app.caps

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import app.databinding.FragmentNewLayerBinding
import app.res.AppRes
import app.util.DialogHelper
import app.util.EditTextParser
import com.miberen.mapapp.MapBBoxDialogFragment
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteWebClient
import geo.BoundingBox

/**
 * Wizard page for naming, caching and saving a new layer.
 */
class NewLayerFragment : BaseCapsFragment() {

    /**
     * Scoped to the activity, so values set on other wizard pages are seen here.
     */
    private val layerViewModel: LayerImportViewModel by activityViewModels()

    /**
     * These four are assigned in onCreateView; validateInput and onBBoxResult read them, so they
     * need the view to exist first.
     */
    private lateinit var etLayerName: EditText
    private lateinit var etCacheName: EditText
    private lateinit var tvBBox: TextView
    private lateinit var cbTermsOfUse: CheckBox

    override fun getTitleResId(): Int {
        return if (layerViewModel.isValid()) ResourceIdBlockE.wizard_title_confirm else AppRes.wizard_title_input
    }

    /**
     * Stops at the first failure: layer name first, then cache name and an existing cache file
     * only when cachable, then terms only when shown. Returns true only when every applicable
     * check passes.
     */
    private fun validateInput(): Boolean {
        if (EditTextParser.isEmptyWithError(etLayerName, getString(ResourceIdBlockE.a_overlay_empty_pleaseenter), true)) return false
        if (layerViewModel.isCachable) {
            if (EditTextParser.isEmptyWithError(etCacheName, getString(ResourceIdBlockE.a_overlay_empty_pleaseenter), true)) return false

            val ctx = requireContext()
            // An existing cache file blocks the save, and the error shows that file's absolute
            // path.
            if (layerViewModel.localCacheFileExists(ctx)) {
                etCacheName.error = getString(ResourceIdBlockE.caps_cache_obj_already_exists, layerViewModel.getLocalCacheFile(ctx).absolutePath)
                return false
            }
        }

        if (layerViewModel.isTermsVisible) {
            // When terms are shown, a false isPersistable counts as not accepted: the error goes
            // on the checkbox and focus moves there.
            if (!layerViewModel.isPersistable) {
                cbTermsOfUse.error = getString(ResourceIdBlockE.a_service_add_terms)
                cbTermsOfUse.requestFocus()
                return false
            }
            // Clears an error left from an earlier failed attempt.
            cbTermsOfUse.error = null
        }
        return true
    }

    /**
     * On every path the callback is called exactly once, and isFinished is set only after a
     * successful save.
     */
    override fun onSubmit(cb: (result: PageResult) -> Unit) {
        if (!validateInput()) {
            cb(PageResult(false))
            return
        }

        if (layerViewModel.isValid()) {
            context?.let {
                // The usage log is sent before saving, whatever saveLayer then returns.
                RouteWebClient.sendUsageLog(it, layerViewModel.baseUrl, "ts")
            }

            val ctx = requireContext()
            if (layerViewModel.saveLayer(ctx)) {
                cb(PageResult(true, isFinished = true))
            } else {
                cb(PageResult(false))
            }
        } else {
            cb(PageResult(false))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = FragmentNewLayerBinding.inflate(inflater, container, false)

        val result = binding.root
        // Binding the view model lets the layout's expressions read it.
        binding.setViewModel(layerViewModel)
        etLayerName = result.findViewById(ResourceIds.new_layer_caption)
        etCacheName = result.findViewById(ResourceIds.new_layer_cache_name)

        tvBBox = result.findViewById<TextView>(ResourceIds.a_service_bbox).apply {
            setOnClickListener {
                openBBoxPicker(this@NewLayerFragment, it)
            }
        }
        // Makes links in the checkbox text clickable.
        cbTermsOfUse = result.findViewById<CheckBox>(ResourceIds.a_service_terms).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }

        // This key must match the "reqKey" argument given to the dialog in openBBoxPicker, or the
        // result never arrives.
        setFragmentResultListener("reqBBox") { requestKey: String, result: Bundle ->
            onBBoxResult(this, requestKey, result)
        }

        return result
    }

    companion object {
        private fun openBBoxPicker(fragment: NewLayerFragment, view: View) {

            val dlg = MapBBoxDialogFragment()
            dlg.arguments = Bundle().apply {
                putString("reqKey", "reqBBox")
            }
            DialogHelper.show(fragment, dlg)
        }

        private fun onBBoxResult(fragment: NewLayerFragment, requestKey: String, result: Bundle) {
            if (requestKey == "reqBBox") {
                // A missing box leaves the text unchanged; otherwise its toString is shown.
                val bbox = result.getParcelable<BoundingBox>("bbox")
                if (bbox != null) {
                    fragment.tvBBox.text = bbox.toString()
                }
            }
        }
    }
}
