/*
 * Reads the service configuration from the activity-scoped CapsViewModel that the other wizard
 * pages share, so it shows what earlier pages stored there. onResume renders that configuration
 * again each time the page comes into view. onSubmit asks the view model to save the picked
 * layers, hands the stored record to the map activity as the pending layer, and reports the
 * outcome through the callback.
 */
package app.caps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TileMapActivity
import org.json.JSONObject

/**
 * Last WMS wizard page: shows the configuration of the new layer; submitting it stores the layer and ends the wizard.
 */
class ConfirmPage : BaseCapsFragment() {

    private val capsViewModel: CapsViewModel by activityViewModels()

    private lateinit var tvConfig: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        tvConfig = TextView(ctx).apply {
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        return ScrollView(ctx).apply { addView(tvConfig) }
    }

    override fun onResume() {
        super.onResume()
        val config = capsViewModel.getWmsConfig()
        // toJson gives a compact string, so it is parsed back and printed with a two-space indent
        // to make it readable; the text stays empty while no capabilities are loaded.
        tvConfig.text = if (config != null) JSONObject(config.toJson()).toString(2) else ""
    }

    override fun onSubmit(cb: (result: PageResult) -> Unit) {
        val record = capsViewModel.saveLayer(requireContext())
        if (record != null) {
            TileMapActivity.setPendingLayer(TileMapActivity.MapLayerState.factory.create(requireContext(), record))
            Toast.makeText(requireContext(), getString(StringIds.layerAddedFormat, record.label), Toast.LENGTH_SHORT).show()
        }
        // A null record (no capabilities, nothing picked, or setup errors) keeps the wizard on
        // this page; success and isFinished both follow the record.
        cb(PageResult(record != null, isFinished = record != null))
    }
}
