/*
 * Shows a string map, passed as the "stringMap" argument, as a list of key/value rows sorted by
 * key, plus an image loaded from the map's "image" value. Keys and short values are run through
 * Messages.getString on a background dispatcher. An address line from AddressFormatter is added when it
 * is not blank. The sorted result then becomes the list's adapter on the main thread, and the view
 * flipper switches to its second child. Image load errors are logged and hide the image view.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import app.util.AddressFormatter
import app.util.ErrorLog
import com.miberen.mapapp.Messages
import com.miberen.mapapp.Layouts
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.view.HTTPLoadingImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Displays the entries of a string map as a sorted list, with an optional image.
 *
 */
@StabilityInferred(parameters = 0)
class MapInfoFragment : BaseFragment(), HTTPLoadingImageView.ErrorListener {
    /**
     * Stays null when no "stringMap" argument was given. In that case the list gets no adapter and
     * the flipper stays on its first child.
     */
    private var entries: Map<String, String>? = null
    private lateinit var loadingImageView: HTTPLoadingImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            if (args.containsKey("stringMap")) {
                @Suppress("UNCHECKED_CAST")
                entries = args.getSerializable("stringMap") as Map<String, String>
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(Layouts.fragmentInfo, container, false)
        val ctx = requireContext()

        val vf = rootView.findViewById<ViewFlipper>(ResourceIds.viewFlipper)

        loadingImageView = rootView.findViewById(ResourceIds.httpLoadingImageView)
        loadingImageView.errorListener = this

        val rv = rootView.findViewById<RecyclerView>(ResourceIds.recyclerView)
        rv.layoutManager = LinearLayoutManager(ctx)
        entries?.let {
            CoroutineScope(Dispatchers.Main).launch {
                val sortedMap = withContext(Dispatchers.Default) {
                    // Keys are mapped through Messages.getString before insertion, so two raw keys that
                    // map to the same string collapse into one row, with one value overwriting the
                    // other.
                    val _map = HashMap<String, String>()
                    it.keys.forEach { key ->
                        _map[Messages.getString(key)] = toDisplayValue(it.getValue(key))
                    }

                    val addrStr = AddressFormatter.format(_map)
                    if (addrStr.isNotBlank()) {
                        _map[Messages.getString("address")] = addrStr
                    }
                    // Uses natural String order, which is case-sensitive: "Zoom" sorts before
                    // "altitude".
                    _map.toSortedMap()
                }
                rv.adapter = EntryAdapter(LayoutInflater.from(ctx), sortedMap)
                vf.displayedChild = 1
            }

            // The image URL is the raw value and is not passed through toDisplayValue. When the
            // key is missing, the image view's visibility is left untouched.
            if (it.containsKey("image")) {
                loadingImageView.visibility = View.VISIBLE
                loadingImageView.imageURL = it["image"]
            }
        }
        return rootView
    }

    private fun toDisplayValue(v: String): String {
        // Values starting with "addr", or 20 characters or longer, are kept as they are. For
        // example, the 7-character "unknown" goes through Messages.getString, while a 40-character text
        // does not.
        return if (!v.startsWith("addr") && v.length < 20) {
            Messages.getString(v)
        } else {
            v
        }
    }

    override fun onError(errMsg: String) {
        ErrorLog.logMessage(errMsg)
        loadingImageView.visibility = View.GONE
    }

    private class EntryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(ResourceIds.itemKey)
        val subtitleView: TextView = itemView.findViewById(ResourceIds.itemValue)
    }

    private class EntryAdapter(
        private val inflater: LayoutInflater,
        private val sortedMap: Map<String, String>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The key list fixes row order to the sorted map's order, so each position maps to a key
         * by index.
         */
        private val keys = sortedMap.keys.toList()

        override fun getItemCount(): Int = keys.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates EntryViewHolder.
            bindItem(holder as EntryViewHolder, position)
        }

        private fun bindItem(holder: EntryViewHolder, position: Int) {
            val key = keys[position]
            val value = sortedMap.getValue(key)

            holder.titleView.text = key
            holder.subtitleView.text = value
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryViewHolder {
            val itemView = inflater.inflate(Layouts.itemKeyValue, parent, false)
            return EntryViewHolder(itemView)
        }
    }

    companion object
}
