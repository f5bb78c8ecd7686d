/*
 * Downloads a JSON index of WMS servers on a background coroutine, lists the entries that have a
 * non-blank title, and lets the user pick one. Tapping a row fills a detail page in the
 * ViewSwitcher and zooms an embedded preview map to that server's bounding box. The back button
 * returns to the list, and the add button hands the chosen server's url to the host activity if it
 * implements WMSServerSelectionListener, then dismisses. All views are bound in onCreateView
 * before loading starts, so the Main-thread callback and the click handlers can rely on them.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerRepository
import app.util.HttpUtils
import app.util.LogUtil
import com.miberen.mapapp.Messages
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteWebClient
import com.miberen.mapapp.TileMapPreviewFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import geo.BoundingBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A dialog-fragment to select a WMS-server from a list of suggestions.
 */
class WMSServerSuggestionsDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    /**
     * Holds the server rows and is set up as single-choice, with this fragment as its click
     * listener.
     */
    private lateinit var listView: ListView
    /**
     * Child 0 is the server list and child 1 is the detail page for the tapped server.
     */
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var tvCRS: TextView
    private lateinit var tvFormats: TextView
    private lateinit var map: TileMapPreviewFragment

    /**
     * Set by onItemClick. It stays null until a row is tapped, and while it is null the add button
     * does nothing.
     */
    private var selectedServer: WMSServerInfo? = null

    /**
     * Fetches the list of WMS-servers.
     * Must be called from a background context.
     * @return An instance of [SearchResult] containing the results of the search.
     */
    private fun fetchServerList(): SearchResult {
        // Any failure, such as a network error, a missing "wmsindex" key or an element of the
        // wrong type, is caught below. It is returned as a result with null servers plus the
        // error, so callers never receive an exception.
        try {
            val httpUtils = HttpUtils()
            val url = RouteWebClient.getBackupServiceUrl(requireContext())
            val resp = httpUtils.fetch(url)

            val serverList = ArrayList<WMSServerInfo>()
            // A response without a result rethrows its stored exception, which ends up in the
            // catch below.
            val json = resp.result ?: throw resp.exception!!

            val searchRoot = JSONObject(json)

            // The expected shape is {"wmsindex": [{"server": {fields}}, ...]}, and null array
            // entries are skipped.
            val wmsindex = searchRoot.getJSONArray("wmsindex")
            val entryCount = wmsindex.length()
            for (i in 0 until entryCount) {
                if (wmsindex.isNull(i)) continue
                val wmsObj = wmsindex[i] as JSONObject
                val info = wmsObj["server"] as JSONObject

                val wmsInfo = WMSServerInfo()
                wmsInfo.url = getJsonString(info, "gcurl")
                wmsInfo.region = getJsonString(info, "region")
                wmsInfo.area = getJsonString(info, "area")
                wmsInfo.title = getJsonString(info, "title")
                wmsInfo.abstract = getJsonString(info, "abstract")
                wmsInfo.crs = getJsonString(info, "crs")
                wmsInfo.bbox = getJsonString(info, "bbox")
                wmsInfo.formats = getJsonString(info, "formats")

                val title = wmsInfo.title
                // Entries with a missing or blank title are dropped, so five entries with one
                // blank title yield four rows.
                if (!title.isNullOrBlank()) {
                    serverList.add(wmsInfo)
                }
            }

            return SearchResult(serverList)
        } catch (e: Exception) {
            LogUtil.logExceptionWithTag(e)

            val result = SearchResult(null)
            result.error = e
            return result
        }
    }

    /**
     * Returns null instead of throwing when the key is absent, so optional fields simply stay
     * null.
     */
    private fun getJsonString(json: JSONObject, name: String): String? {
        return if (json.has(name)) json.getString(name) else null
    }

    private fun showServerList(view: View) {
        // Shows the list page again without clearing the current selection.
        viewSwitcher.displayedChild = 0
    }

    private fun selectServer(view: View) {
        // Returns early when no server has been chosen or when the chosen server has no url.
        val serverInfo = selectedServer?.url ?: return

        (activity as? WMSServerSelectionListener)?.let {
            it.onServerSelected(serverInfo)
            dialog?.dismiss()
        }
    }

    private fun loadServersAsync() {
        // Runs the blocking fetch on the IO dispatcher, then switches to Main before touching any
        // views.
        CoroutineScope(Dispatchers.IO).launch {
            val result = fetchServerList()

            withContext(Dispatchers.Main) {
                // The fragment may have been detached, or its view destroyed, while the request
                // ran. Touching views at that point would fail, so the result is dropped.
                if (!isAdded || view == null) return@withContext
                val servers = result.servers
                if (servers != null) {
                    val adapter = WMSServerListAdapter(requireContext(), layoutInflater, servers)
                    listView.adapter = adapter
                } else {
                    // Falls back to a generic string when the error carries no message.
                    val msg = result.error?.message ?: getString(R.string.error_occurred)
                    Snackbar.make(viewSwitcher, msg, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requested here because a window feature has to be set before the dialog's content view
        // is attached.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        val root = inflater.inflate(R.layout.dlg_select_web_layer, container, false)
        listView = root.findViewById(R.id.l_list)
        viewSwitcher = root.findViewById(R.id.view_switcher)
        root.findViewById<ImageView>(R.id.btn_back).setOnClickListener { v -> showServerList(v) }
        tvTitle = root.findViewById(R.id.tv_title)
        tvAbstract = root.findViewById(R.id.tv_abstract)
        tvCRS = root.findViewById(R.id.tv_crs)
        tvFormats = root.findViewById(R.id.tv_formats)
        root.findViewById<FloatingActionButton>(R.id.btn_add_server).setOnClickListener { v -> selectServer(v) }
        // The preview map is a child fragment declared in the layout and looked up by its id.
        map = childFragmentManager.findFragmentById(R.id.fragment_preview_map) as TileMapPreviewFragment

        // setup the map
        val ctx = requireContext()
        // The layer opened here backs the preview map, and its tile size feeds the init config
        // below.
        val tml = LayerDatabase.getInstance(ctx).openTiledMapLayer(ctx, LayerRepository.LayerId(-1L), true, null)

        val initConfig = TileMapPreviewFragment.InitConfig(tml!!, 0.0, 0.0, tml.tileSize, false, false, false)
        // Both controls are switched off before the config is applied to the map.
        initConfig.showToggleButton = false
        initConfig.showZoomControls = false
        map.applyInitConfig(ctx, initConfig)
        // END OF MAP SETUP

        listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        listView.onItemClickListener = this
        // Started only after every view is bound, since the Main-thread callback writes to
        // listView and viewSwitcher.
        loadServersAsync()

        return root
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The cast holds because the adapter's items are all WMSServerInfo.
        val item = listView.getItemAtPosition(position) as WMSServerInfo
        selectedServer = item

        tvTitle.text = item.title
        tvAbstract.text = item.abstract
        tvCRS.text = item.crs
        tvFormats.text = item.formats
        // Zooms only when bbox is present and BoundingBox.parse returns a value. Otherwise the map
        // keeps its current view.
        item.bbox?.let { bboxStr -> BoundingBox.parse(bboxStr)?.let { map.zoomToBoundingBox(it) } }
        viewSwitcher.displayedChild = 1
    }

    /**
     * Represents a result for a server-search
     */
    private class SearchResult {
        /**
         * A list of servers wrapped by this searchresult.
         */
        val servers: ArrayList<WMSServerInfo>?

        /**
         * An optional error
         */
        var error: Throwable? = null

        /**
         * A null servers list signals failure, and error then carries the cause.
         */
        constructor(servers: ArrayList<WMSServerInfo>?) {
            this.servers = servers
        }
    }

    /**
     * A model for a single WMS-server from the list of WMS-index server.
     */
    private class WMSServerInfo {
        var url: String? = null
        var region: String? = null
        var area: String? = null
        var title: String? = null
        var abstract: String? = null
        var crs: String? = null
        var bbox: String? = null
        var formats: String? = null

        /**
         * Yields an empty string for a missing title, although untitled entries are already
         * filtered out during the fetch.
         */
        override fun toString(): String {
            return this.title ?: ""
        }
    }

    /**
     * A list-adapter for a list of [WMSServerInfo] items.
     * @param context The context
     * @param inflater An inflater used to inflate the views for each server-item in the list
     * @param servers The data to be represented by this list-adapter
     */
    private class WMSServerListAdapter(context: Context, private val inflater: LayoutInflater, servers: ArrayList<WMSServerInfo>)
        : ArrayAdapter<WMSServerInfo>(context, R.layout.list_row_wmsserverlist, servers) {

        /**
         * Caches the row's text views in the view tag, so recycled rows skip findViewById.
         */
        private class ViewHolder(view: View) {
            val tvAreaAndRegion: TextView = view.findViewById(R.id.tv_area_and_region)
            val tvTitle: TextView = view.findViewById(R.id.tv_title)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val viewHolder: ViewHolder
            val view: View

            // A new row is inflated only when no recycled view is supplied.
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_row_wmsserverlist, parent, false)
                viewHolder = ViewHolder(view)
                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = view.tag as ViewHolder
            }

            (getItem(position))?.let {
                // Builds "region, area": a region text "X" with area "Y" gives "X, Y", and with no
                // area only the region text remains.
                viewHolder.tvAreaAndRegion.text  = buildString {
                    append(Messages.getString(it.region))
                    it.area?.let { area ->
                        append(", ")
                        append(area)
                    }
                }
                viewHolder.tvTitle.text = it.title
            }

            return view
        }
    }
}
