package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.bulkdownload.LayerDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Details of one map layer (argument "layerId"): its name, description, source and zoom range,
 * read from the [LayerDatabase]. Shown in the detail pane of [ManageLayersListFragmentActivity]
 * or by [ManageLayerDetailsFragmentActivity].
 */
class TileCacheFragment : Fragment() {

    private var textView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val tv = TextView(inflater.context)
        val pad = (16 * resources.displayMetrics.density).toInt()
        tv.setPadding(pad, pad, pad, pad)
        textView = tv
        return ScrollView(inflater.context).apply { addView(tv) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layerId = arguments?.getLong("layerId", -1L) ?: -1L
        val ctx = requireContext().applicationContext
        CoroutineScope(Dispatchers.Main).launch {
            val rec = withContext(Dispatchers.IO) {
                if (layerId >= 0) LayerDatabase.getInstance(ctx).getLayerInfo(app.bulkdownload.LayerRepository.LayerId(layerId)) else null
            }
            val tv = textView ?: return@launch
            if (rec == null) {
                tv.text = ""
                return@launch
            }
            val sb = StringBuilder(rec.label)
            rec.desc?.takeIf { it.isNotEmpty() }?.let { sb.append("\n\n").append(it) }
            rec.burl?.takeIf { it.isNotEmpty() }?.let { sb.append("\n\n").append(it) }
            if (rec.maxZoom > 0) sb.append("\n\nZoom ").append(rec.minZoom).append(" - ").append(rec.maxZoom)
            tv.text = sb.toString()
        }
    }

    override fun onDestroyView() {
        textView = null
        super.onDestroyView()
    }
}
