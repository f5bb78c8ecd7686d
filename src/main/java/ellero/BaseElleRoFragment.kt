/*
 * Builds an expandable list of map layers in the background, shows it, and keeps each list's
 * collapsed groups and scroll position across pauses. onCreateView starts a main-thread coroutine
 * that runs the subclass's buildAdapter on a background dispatcher. It then re-collapses the saved
 * root indices, installs the adapter, switches the empty and progress views, scrolls to the saved
 * position and calls onListReady. onPause writes the collapsed root indices and first visible
 * position back under the two keys given to the constructor, so subclasses with different keys
 * keep separate state in one preferences file. onCreate must run first, since it sets the
 * activity, callback and preferences used everywhere else.
 */
package ellero

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.MapController
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ui.MultiLevelRecyclerViewAdapter
import com.miberen.mapapp.ui.GroupItem
import com.miberen.mapapp.ui.TreeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.PreferenceHelper

/**
 * A fragment which builds a hierarchical list of map layers.
 */
abstract class BaseElleRoFragment(
    private val pkeyScrollPosition: String,
    private val pkeyCollapsedStates: String,
) : Fragment() {

    protected lateinit var tvLayersDesc: TextView

    private lateinit var progressContainer: View
    private lateinit var tvEmpty: TextView

    protected lateinit var mapActivity: TileMapActivity
    protected lateinit var callback: MapController
    private lateinit var preferences: SharedPreferences
    protected lateinit var recyclerView: RecyclerView

    /**
     * Stays null until the load coroutine finishes; onPause skips saving collapsed groups while it
     * is null.
     */
    protected var layerAdapter: MultiLevelRecyclerViewAdapter? = null

    /**
     * The running list build, cancelled when the view is rebuilt or destroyed so a late result
     * never touches a stale view.
     */
    private var loadJob: Job? = null

    /**
     * Moves every record that matches the criteria out of layers and into new leaf nodes, keeping
     * list order. For example, with [A, B, C] and only B matching, it returns [leaf(B)] and leaves
     * [A, C].
     */
    protected fun extractMatchingItems(
        layers: MutableList<LayerDatabase.LayerRecord>,
        criteriaFun: (item: LayerDatabase.LayerRecord) -> Boolean,
    ): List<TreeNode> {
        val removeList = mutableListOf<LayerDatabase.LayerRecord>()
        val newList = mutableListOf<TreeNode>()
        layers.forEach { item ->
            if (criteriaFun(item)) {
                removeList.add(item)
                newList.add(createLeafItem(item))
            }
        }
        // Removal waits until the walk is over so the list is not changed while forEach iterates
        // it; removeAll also drops any equal duplicates of a matched record.
        layers.removeAll(removeList)
        return newList
    }

    /**
     * Keeps only the top-level GroupItems, so any bare leaf nodes in topGroups are not passed to
     * the list adapter by this default.
     */
    protected open fun createAdapter(
        ctx: Context,
        inflater: LayoutInflater,
        topGroups: MutableList<TreeNode>,
        isProVersion: Boolean,
    ): LayersListAdapter = createListAdapter(ctx, inflater, topGroups.filterIsInstance<GroupItem>(), isProVersion)

    /**
     * Creates the list adapter for the given top groups.
     */
    protected open fun createListAdapter(
        ctx: Context,
        inflater: LayoutInflater,
        topGroups: List<GroupItem>,
        isProVersion: Boolean,
    ): LayersListAdapter = LayersListAdapter(ctx, inflater, topGroups, isProVersion)

    /**
     * Gets the mutable record list so an implementation can take records out of it before the
     * remaining ones are grouped.
     */
    protected abstract fun createExtraItems(
        context: Context,
        layers: MutableList<LayerDatabase.LayerRecord>,
    ): List<TreeNode>

    /**
     * Create a leaf item representing a layer.
     */
    protected abstract fun createLeafItem(layerInfo: LayerDatabase.LayerRecord): TreeNode

    /**
     * Builds the adapter and returns it.
     *
     * *Note:* This will be run in a worker thread.
     *
     * @return a [MultiLevelRecyclerViewAdapter] instance.
     */
    protected abstract fun buildAdapter(
        context: Context,
        isProVersion: Boolean,
    ): MultiLevelRecyclerViewAdapter

    /**
     * Called when the list is created.
     */
    protected open fun onListReady() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireActivity()
        // The host activity must be a TileMapActivity or this cast throws; the same object also
        // serves as the MapController callback.
        mapActivity = ctx as TileMapActivity
        callback = mapActivity

        // All subclasses share this preferences file and differ only by their two keys.
        preferences = ctx.getSharedPreferences("dlg_toggle_layers", Context.MODE_PRIVATE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(ResourceIdBlockA.dlg_toggle_layers, container, false)
        val ctx: Context = requireContext()

        tvLayersDesc = view.findViewById(ResourceIds.toggle_layers_desc)

        recyclerView = view.findViewById(android.R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(ctx)

        progressContainer = view.findViewById(ResourceIds.progress_container)
        tvEmpty = view.findViewById(android.R.id.empty)

        val app = requireActivity().application
        // Read on the main thread before the build starts, then handed to the worker.
        val isProVersion = AppUtils.isProVersion(app)

        // onCreateView can run again for the same fragment, so a build still running for an
        // earlier view is dropped first.
        loadJob?.cancel()
        // This scope is not tied to the fragment lifecycle, which is why the job is cancelled by
        // hand here and in onDestroyView.
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val adapter = withContext(Dispatchers.Default) {
                buildAdapter(ctx, isProVersion)
            }
            // Collapsed state is stored by root index, not by group; saved {1} collapses whichever
            // group is second in this build.
            val collapsedStates = PreferenceHelper.getIntSet(preferences, pkeyCollapsedStates)
            val rootItems = adapter.rootItems
            var idx = 0
            val cnt = rootItems.size
            while (idx < cnt) {
                if (collapsedStates.contains(idx)) {
                    rootItems[idx].setExpanded(false)
                }
                idx++
            }
            // The adapter is attached only after collapse flags are set, so the first layout
            // already shows them.
            recyclerView.adapter = adapter
            layerAdapter = adapter
            tvEmpty.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
            progressContainer.visibility = View.GONE
            // -1 means nothing saved; findFirstVisibleItemPosition also returns -1 for an empty
            // list, and that case skips scrolling too.
            val position = preferences.getInt(pkeyScrollPosition, -1)
            if (position != -1) {
                recyclerView.scrollToPosition(position)
            }
            // Runs on the main thread after the adapter, empty view and scroll position are in
            // place.
            onListReady()
        }

        return view
    }

    override fun onDestroyView() {
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    override fun onPause() {
        val edit = preferences.edit()

        // If the list never finished loading, the collapsed set saved earlier is left unchanged.
        layerAdapter?.also { adapter ->
            val rootItems = adapter.rootItems
            val cnt = rootItems.size

            val collapsedStates = HashSet<Int>()

            var idx = 0
            while (idx < cnt) {
                if (!rootItems[idx].isExpanded) {
                    collapsedStates.add(idx)
                }
                idx++
            }
            PreferenceHelper.putIntSet(edit, pkeyCollapsedStates, collapsedStates)
        }

        val position = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        edit.putInt(pkeyScrollPosition, position)
        // apply writes in the background, so onPause does not wait on disk.
        edit.apply()

        super.onPause()
    }
}
