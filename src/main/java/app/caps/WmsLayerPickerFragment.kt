/*
 * Builds a multiple-choice list of the non-group layers from the capabilities in the shared
 * CapsViewModel and rebuilds it whenever those capabilities change. The positions checked in the
 * ListView map back to the layers list by index, which is how getPickedLayers and buildMapInfoJson
 * find the selection. onSubmit copies the selection into the view model, where saveLayer reads it
 * later.
 */
package app.caps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.activityViewModels
import org.json.JSONArray
import org.json.JSONObject
import wms.WmsCapabilities

/**
 * WMS wizard page listing the layers of the service for the user to pick.
 */
class WmsLayerPickerFragment : BaseCapsFragment() {

    private val capsViewModel: CapsViewModel by activityViewModels()

    private var listView: ListView? = null

    /**
     * Kept in the same order as the adapter rows, so a checked position is an index into this
     * list.
     */
    private var layers: List<WmsCapabilities.Layer> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val lv = ListView(inflater.context).apply { choiceMode = AbsListView.CHOICE_MODE_MULTIPLE }
        listView = lv
        // Each change of capabilities replaces both the layers list and the adapter, keeping the
        // two in step; a blank title falls back to the layer name.
        capsViewModel.capsInfo.observe(viewLifecycleOwner) { caps ->
            layers = caps?.layers?.filter { !it.isGroup } ?: emptyList()
            lv.adapter = ArrayAdapter(
                inflater.context,
                android.R.layout.simple_list_item_multiple_choice,
                layers.map { it.title?.takeIf { t -> t.isNotBlank() } ?: it.name }
            )
        }
        return lv
    }

    override fun onDestroyView() {
        // With the reference dropped, getPickedLayers returns an empty list while the page has no
        // view.
        listView = null
        super.onDestroyView()
    }

    /** The layers the user picked. */
    fun getPickedLayers(): List<WmsCapabilities.Layer> {
        val checked = listView?.checkedItemPositions ?: return emptyList()
        // Positions that were never checked read as false, e.g. rows 0 and 2 checked out of three
        // layers pick layers 0 and 2.
        return layers.filterIndexed { idx, _ -> checked.get(idx) }
    }

    /** Description of the layer made of the picked layers. */
    fun buildMapInfoJson(): JSONObject {
        val caps = capsViewModel.getCapsInfo()
        val picked = getPickedLayers()
        return JSONObject().apply {
            put("capsUrl", capsViewModel.getUrl() ?: JSONObject.NULL)
            put("getMapUrl", caps?.getMapUrl ?: JSONObject.NULL)
            put("version", caps?.version?.toString() ?: JSONObject.NULL)
            put("layers", picked.joinToString(",") { it.name })
            put("titles", JSONArray(picked.map { it.title ?: it.name }))
            // The first advertised format is taken as it is, unlike saveLayer, which prefers
            // image/png when it is offered.
            put("format", caps?.formats?.firstOrNull() ?: JSONObject.NULL)
        }
    }

    override fun onSubmit(cb: (result: PageResult) -> Unit) {
        val picked = getPickedLayers()
        capsViewModel.pickedLayers = picked
        // An empty selection fails the page, so saveLayer is never reached with nothing picked
        // from here.
        cb(PageResult(picked.isNotEmpty()))
    }
}
