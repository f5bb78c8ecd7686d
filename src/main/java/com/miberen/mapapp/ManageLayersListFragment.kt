/*
 * Shows the map layers stored in LayerDatabase as a selectable RecyclerView list, optionally
 * narrowed by a FilterConfig. onViewCreated takes the filter from saved instance state, or else
 * from activity preferences as JSON, and then shows its description. onResume runs reloadLayers,
 * which builds a SQL selection from the filter, queries on the IO dispatcher and puts a new
 * LayerAdapter in place on the main thread. A click stores selectedLayerId, notifies the hosting
 * activity through Callbacks and redraws the highlight. On the next resume that selection is
 * cleared after a short delay by refetching only that layer, and onDestroy saves the filter to
 * preferences or removes it.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.LayerDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import res.ColorRes
import res.DimenRes
import res.DrawableRes
import com.miberen.mapapp.StringHelper
import app.util.logExceptionWithTag
import app.util.setStringOrHide

/**
 * Show and manage all the (maps) layers.
 */
@StabilityInferred(parameters = 0)
class ManageLayersListFragment : Fragment() {

    /**
     * The hosting activity must implement this, because onAttach throws if it does not; onDetach
     * puts a no-op back in its place.
     */
    interface Callbacks {
        fun onLayerSelected(layerId: Long)
    }

    /**
     * Holds three independent filter flags and converts them into a SQL selection, a readable
     * label, a Parcel and a JSON string; the flags change only through the setters.
     */
    class FilterConfig() : Parcelable {

        var filterHiddenLayers = false
            private set
        var filterBuiltinLayers = false
            private set
        var filterOverlays = false
            private set
        /**
         * Filled only as a side effect of buildSelection, so getSelectionArgs shows whatever the
         * last buildSelection or isFilterActive call produced.
         */
        private var whereArgs: ArrayList<String>? = null

        /**
         * Must read the ints in the same order writeToParcel writes them: overlays, hidden,
         * builtin; any nonzero int counts as true.
         */
        private constructor(parcel: Parcel) : this() {
            filterOverlays = parcel.readInt() > 0
            filterHiddenLayers = parcel.readInt() > 0
            filterBuiltinLayers = parcel.readInt() > 0
        }

        /**
         * Returns null when no flag is set; otherwise it joins the clauses with AND in a fixed
         * order and refills whereArgs alongside them. Example: overlays and builtin set gives
         * "overlay=? AND user_defined=?" with args ["0", "1"].
         */
        fun buildSelection(): String? {
            if (!filterOverlays && !filterHiddenLayers && !filterBuiltinLayers) {
                return null
            }
            whereArgs = arrayListOf()
            val selection = StringBuilder()
            if (filterOverlays) {
                selection.append("overlay=?")
                whereArgs!!.add("0")
            }
            if (filterHiddenLayers) {
                if (selection.isNotEmpty()) {
                    selection.append(" AND ")
                }
                selection.append("hidden=?")
                whereArgs!!.add("0")
            }
            if (filterBuiltinLayers) {
                if (selection.isNotEmpty()) {
                    selection.append(" AND ")
                }
                selection.append("user_defined=?")
                whereArgs!!.add("1")
            }

            return selection.toString()
        }

        /**
         * Gives null if buildSelection never ran or produced no args; reloadLayers calls
         * buildSelection first so the args line up with the selection.
         */
        fun getSelectionArgs(): Array<String>? {
            return if (whereArgs != null && whereArgs!!.isEmpty()) {
                null
            } else {
                whereArgs?.toTypedArray()
            }
        }

        /**
         * Joins one label per active flag with "/" and prefixes the cb_filter string plus ": ".
         * Example: hidden and builtin set gives "<cb_filter>: <cb_hidden_layers>/<no>". ctx must
         * be non-null, or the !! throws a NullPointerException.
         */
        fun getDescription(ctx: Context?): String {
            return if (isFilterActive()) {
                val sb = StringBuilder()
                if (filterOverlays) {
                    if (sb.isNotEmpty()) {
                        sb.append(("/"))
                    }
                    sb.append(ctx!!.getString(R.string.cb_overlays))
                }
                if (filterHiddenLayers) {
                    if (sb.isNotEmpty()) {
                        sb.append(("/"))
                    }
                    sb.append(ctx!!.getString(R.string.cb_hidden_layers))
                }
                if (filterBuiltinLayers) {
                    if (sb.isNotEmpty()) {
                        sb.append(("/"))
                    }
                    sb.append(ctx!!.getString(R.string.no))
                }
                if (sb.isNotEmpty()) {
                    sb.insert(0, StringHelper.getStringWithSuffix(ctx, R.string.cb_filter, ": "))
                }
                sb.toString()
            } else {
                ctx!!.getString(R.string.dont_filter)
            }
        }

        /**
         * Runs buildSelection, so every call also rebuilds whereArgs.
         */
        fun isFilterActive(): Boolean {
            return buildSelection() != null
        }

        fun setHiddenLayersFilter(filter: Boolean) {
            this.filterHiddenLayers = filter
        }

        fun setBuiltinLayersFilter(filter: Boolean) {
            this.filterBuiltinLayers = filter
        }

        fun setOverlaysFilter(filter: Boolean) {
            this.filterOverlays = filter
        }

        /**
         * Writes the same three keys that fromJson reads; the result is what onDestroy stores
         * under "mglrs_fc".
         */
        @Throws(JSONException::class)
        fun toJson(): String {
            val json = JSONObject()
            json.put(JSON_FILTER_1, filterOverlays)
            json.put(JSON_FILTER_2, filterHiddenLayers)
            json.put(JSON_FILTER_3, filterBuiltinLayers)
            return json.toString()
        }

        /**
         * Writes each flag as 1 or 0 in the order the private Parcel constructor reads them back.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (filterOverlays) 1 else 0)
            dest.writeInt(if (filterHiddenLayers) 1 else 0)
            dest.writeInt(if (filterBuiltinLayers) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            private const val JSON_FILTER_1 = "filteroverlays"
            private const val JSON_FILTER_2 = "filterhiddenlayers"
            private const val JSON_FILTER_3 = "filterBuiltinLayers"

            @JvmField
            val CREATOR: Parcelable.Creator<FilterConfig> = object : Parcelable.Creator<FilterConfig> {
                override fun createFromParcel(`in`: Parcel): FilterConfig {
                    return FilterConfig(`in`)
                }

                override fun newArray(size: Int): Array<FilterConfig?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * Gives null for null input; a key that is missing leaves that flag false, and
             * malformed JSON or a value that is not a boolean throws JSONException to the caller.
             */
            @Throws(JSONException::class)
            fun fromJson(jsonStr: String?): FilterConfig? {
                if (jsonStr == null) {
                    return null
                }
                val json = JSONObject(jsonStr)

                val fc = FilterConfig()

                if (json.has(JSON_FILTER_1)) {
                    fc.setOverlaysFilter(json.getBoolean(JSON_FILTER_1))
                }
                if (json.has(JSON_FILTER_2)) {
                    fc.setHiddenLayersFilter(json.getBoolean(JSON_FILTER_2))
                }
                if (json.has(JSON_FILTER_3)) {
                    fc.setBuiltinLayersFilter(json.getBoolean(JSON_FILTER_3))
                }

                return fc
            }
        }

    }

    /**
     * Caches the four text views of a list row so that binding does not repeat findViewById.
     */
    private class LayerViewHolder(
        view: View
    ) :
        RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.available_layer_name)
        val indicatorView: TextView = view.findViewById(R.id.available_layer_short)
        val visibilityView: TextView = view.findViewById(R.id.layer_type)
        val typeView: TextView = view.findViewById(R.id.layer_provider)
    }

    /**
     * Inner class so that binding can read the fragment's selectedLayerId; a new adapter is
     * created on every full reload.
     */
    private inner class LayerAdapter(
        private val ctx: Context,
        private val mapLayers: ArrayList<LayerDatabase.LayerRecord>,
        private val clickCB: (layerInfo: LayerDatabase.LayerRecord) -> Unit
    ) : RecyclerView.Adapter<LayerViewHolder>() {

        private val inflater = LayoutInflater.from(ctx)
        private val visibleIcon = ContextCompat.getDrawable(ctx, DrawableRes.VISIBLE_ICON)
        private val cBG = ContextCompat.getColor(ctx, ColorRes.BACKGROUND)
        private val cSelectedBG = ContextCompat.getColor(ctx, ColorRes.SELECTED_BACKGROUND)
        private val cText = ContextCompat.getColor(ctx, ColorRes.TEXT)
        private val cSelectedText = ContextCompat.getColor(ctx, ColorRes.SELECTED_TEXT)

        /**
         * Maps layer id to adapter position, but only for rows that have been bound at least once,
         * so rows that were never shown are not in it.
         */
        private val layerPositions = HashMap<Long, Int>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayerViewHolder {
            val layout = inflater.inflate(R.layout.manage_layers_list_item, parent, false)
            return LayerViewHolder(layout)
        }

        override fun onBindViewHolder(holder: LayerViewHolder, position: Int) {
            val layerInfo = mapLayers[position]
            layerPositions[layerInfo.id] = position

            // The selected row gets the selected text colour on every text view and the selected
            // background.
            val selected = selectedLayerId == layerInfo.id
            val textColor = if (selected) cSelectedText else cText

            holder.nameView.text = layerInfo.label
            holder.nameView.setTextColor(textColor)

            // Hidden layers get the drawable at the start of the name view, spaced by
            // DRAWABLE_PADDING.
            if (layerInfo.hidden) {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(
                    visibleIcon,
                    null,
                    null,
                    null
                )
                holder.nameView.compoundDrawablePadding =
                    ctx.resources.getDimensionPixelSize(DimenRes.DRAWABLE_PADDING)
            } else {
                // Clearing is needed because a recycled holder may still carry the icon from a
                // hidden layer it showed before.
                holder.nameView.setCompoundDrawables(null, null, null, null)
            }

            holder.indicatorView.setStringOrHide(layerInfo.desc)
            holder.indicatorView.setTextColor(textColor)

            // The when covers all three LayerType values; the combined type shows both labels
            // joined by " & ".
            val visibilityStr = when (layerInfo.layerType) {
                TiledMapLayer.LayerType.BaseLayer -> ctx.getString(R.string.layer_type_baselayer)
                TiledMapLayer.LayerType.Overlay -> ctx.getString(R.string.layer_type_overlay)
                TiledMapLayer.LayerType.BaseLayerAndOverlay ->
                    "${ctx.getString(R.string.layer_type_baselayer)} & ${ctx.getString(R.string.layer_type_overlay)}"
            }

            holder.visibilityView.text = visibilityStr
            holder.visibilityView.setTextColor(textColor)

            val typeStr = if (layerInfo.userDefined) R.string.yes else R.string.no
            holder.typeView.setText(typeStr)
            holder.typeView.setTextColor(textColor)

            holder.itemView.setBackgroundColor(if (selected) cSelectedBG else cBG)

            // Set again on each bind so that the listener captures the record now shown in the
            // reused holder.
            holder.itemView.setOnClickListener { clickCB(layerInfo) }
        }

        /**
         * Returns -1 for any layer not yet bound, which callers treat as "no known position".
         */
        fun getPositionForLayer(layerId: Long): Int {
            return if (layerPositions.containsKey(layerId)) {
                layerPositions[layerId] ?: -1
            } else -1
        }

        override fun getItemCount() = mapLayers.size

        /**
         * Update a layer with new data. Only works if the layer is already tracked.
         */
        fun updateLayer(layerInfo: LayerDatabase.LayerRecord) {
            // Both lookups must succeed: a layer that is in the list but was never bound is not
            // replaced and gets no notify.
            val indexOfLayer = indexOfLayer(layerInfo.id)
            val layerPosition = getPositionForLayer(layerInfo.id)

            if (indexOfLayer != -1 && layerPosition != -1) {
                mapLayers[indexOfLayer] = layerInfo
                notifyItemChanged(layerPosition)
            }
        }

        /**
         * Linear scan by id over the backing list; returns -1 when absent.
         */
        private fun indexOfLayer(layerId: Long): Int {
            for ((idx, l) in mapLayers.withIndex()) {
                if (l.id == layerId) {
                    return idx
                }
            }
            return -1
        }

    }


    private lateinit var layerStore: LayerDatabase

    private lateinit var recyclerView: RecyclerView
    private lateinit var filterTV: TextView
    private lateinit var tvEmpty: TextView

    /**
     * -1L means nothing is selected; a click sets it and clearSelectionAndReload resets it.
     */
    private var selectedLayerId = -1L

    /**
     * the currently set filter.
     */
    private var filter: FilterConfig? = null

    /**
     * Default no-op so that selection events while detached go nowhere instead of needing null
     * checks.
     */
    private var callbacks: Callbacks = NO_OP_CALLBACKS

    /**
     * Bound to the main dispatcher; onDestroyView cancels only its children, so the same scope can
     * serve a recreated view.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Applies the new filter right away; reloadLayers does nothing while the fragment has no
     * context.
     */
    fun setFilterConfig(filterConfig: FilterConfig) {
        filter = filterConfig
        reloadLayers()
    }

    fun getFilterConfig(): FilterConfig? {
        return filter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.manage_layers_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = requireContext()

        filterTV = view.findViewById(R.id.tv_filter)
        tvEmpty = view.findViewById(R.id.tv_empty)
        recyclerView = view.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL))


        // get the (optional) filter config from instance state
        if (savedInstanceState?.containsKey("filter") == true) {
            // The Parcelable is rebuilt through FilterConfig.CREATOR, so the cast matches what
            // onSaveInstanceState stored.
            filter = savedInstanceState.getParcelable<Parcelable>("filter") as FilterConfig
        }

        // check if we have a saved filter config
        if (filter == null) {
            // Preferences are used only when the saved state gave no filter, and they are private
            // to the activity.
            val prefs = activity?.getPreferences(Context.MODE_PRIVATE)
            if (prefs != null) {
                if (prefs.contains("mglrs_fc")) {
                    try {
                        // Bad JSON is logged and leaves filter null, which shows all layers.
                        filter = FilterConfig.fromJson(prefs.getString("mglrs_fc", null))
                    } catch (e: JSONException) {
                        logExceptionWithTag(e)
                    }
                }
            }
        }

        filter?.let {
            // initially apply the filter
            filterTV.visibility = if (it.isFilterActive()) View.VISIBLE else View.GONE
            // When filter is null this block is skipped and filterTV keeps the visibility set in
            // the layout.
            filterTV.text = it.getDescription(activity)
        }

        // reloadLayers depends on this assignment, and onResume, its regular caller, runs after
        // onViewCreated.
        layerStore = LayerDatabase.getInstance(ctx)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        filter?.let {
            outState.putParcelable("filter", it)
        }
    }

    /**
     * A full reload runs first so the selected row is drawn highlighted, and then the highlight is
     * removed after the delay.
     */
    override fun onResume() {
        super.onResume()
        reloadLayers()
        // Copied before the delayed task runs, because clearSelectionAndReload resets the field.
        val layerId = selectedLayerId
        if (layerId != -1L) {
            // clear the previous selection after a short delay
            recyclerView.postDelayed({
                clearSelectionAndReload(layerId)
            }, 300L)
        }
    }

    /**
     * The field must be reset before the reload so the refetched row binds with normal colours.
     */
    private fun clearSelectionAndReload(layerId: Long) {
        selectedLayerId = -1L
        reloadLayers(layerId)
    }

    override fun onDestroyView() {
        // Cancels queries still running so that they do not set an adapter on a view that is being
        // destroyed.
        scope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /**
     * An active filter is saved as JSON; an inactive one removes the saved key; a null filter
     * leaves preferences as they are.
     */
    override fun onDestroy() {
        // check if the filter is set and save it to shared prefs.
        filter?.let {
            if (it.isFilterActive()) {
                try {
                    val prefs = requireActivity().getPreferences(Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putString("mglrs_fc", it.toJson())
                    editor.apply()
                } catch (e: JSONException) {
                    logExceptionWithTag(e)
                }
            } else {
                requireActivity().getPreferences(Context.MODE_PRIVATE).edit().remove("mglrs_fc").apply()
            }
        }
        super.onDestroy()
    }

    /**
     * With -1L it requeries the whole filtered list; with a real id it refetches that one layer
     * and updates only its row.
     */
    fun reloadLayers(layerId: Long = -1L) {
        val ctx = context ?: return
        if (layerId == -1L) {
            // check if we need to load from database and apply sorting / filter / query
            val selection = filter?.buildSelection()
            val selectionArgs = filter?.getSelectionArgs()
            // Orders by user_defined ascending, then by _id, so layers with user_defined 0 appear
            // before user-defined ones.
            val sortOrder = "user_defined ASC, _id ASC"

            // The query runs on IO, and the adapter and empty view are set back on the main
            // dispatcher after it returns.
            scope.launch {
                val list = withContext(Dispatchers.IO) {
                    layerStore.queryLayerInfos(selection, selectionArgs, sortOrder)
                }
                recyclerView.adapter = LayerAdapter(ctx, list) {
                    selectedLayerId = it.id
                    callbacks.onLayerSelected(it.id)
                    // In this branch layerId is -1, so the position lookup normally returns -1 and
                    // the whole list is redrawn to move the highlight.
                    val adapter = recyclerView.adapter as LayerAdapter?
                    val layerPosition = adapter?.getPositionForLayer(layerId) ?: -1
                    if (adapter != null) {
                        if (layerPosition != -1) {
                            adapter.notifyItemChanged(layerPosition)
                        } else {
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
                // Shows the empty-state text only when the filtered query returned no layers.
                tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
        } else {
            // load single layer and only update this item in the recycler view
            scope.launch {
                val layerInfo = withContext(Dispatchers.IO) {
                    // Wraps the raw id in the repository's LayerId type for the lookup.
                    layerStore.getLayerInfo(app.bulkdownload.LayerRepository.LayerId(layerId))
                }
                // A null result leaves the list as it is, and updateLayer itself ignores layers
                // the adapter is not tracking.
                layerInfo?.let {
                    val adapter = recyclerView.adapter as LayerAdapter?
                    adapter?.updateLayer(layerInfo)
                }
            }
        }
    }


    /**
     * Throws IllegalStateException when the activity does not implement Callbacks, so a wrong host
     * fails at attach time.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is Callbacks) {
            callbacks = activity
        } else {
            throw IllegalStateException("Activity must implement fragment's callbacks.")
        }
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = NO_OP_CALLBACKS
    }

    companion object {

        /**
         * Shared listener that ignores every selection; used before attach and after detach.
         */
        private val NO_OP_CALLBACKS: Callbacks = object : Callbacks {
            override fun onLayerSelected(layerId: Long) {}
        }
    }
}
