/*
 * Loads the list adapter off the main thread, then expands each group that was not saved as
 * collapsed and restores the scroll position. On pause it writes both back to the activity's
 * private preferences. onCreate must run first, because it sets up the preferences that
 * onCreateView reads. onCreateView launches a coroutine that calls the subclass's createAdapter on
 * the IO dispatcher, then fills payload and the list on the main thread. onPause and
 * findGroupAndIndex rely on payload, so they skip their work while it is null.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import app.bulkdownload.LayerDatabase
import app.util.PreferenceHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base class to share logic for fragments with ExpandableListView controls.
 *
 */
abstract class ExpandableGroupFragment(
    private val pkeyCollapsedGroups: String, private val pkeyScrollPosition: String
) : BaseMapFragment<ExpandableListAdapter>(), ExpandableListView.OnChildClickListener {

    lateinit var listView: ExpandableListView

    private lateinit var preferences: SharedPreferences

    protected lateinit var tvEmpty: TextView

    /**
     * Kept so onDestroyView can cancel a load that is still running after the view is gone.
     */
    private var loadJob: Job? = null

    /**
     * Set only when the hosting activity implements MapController, otherwise it stays null.
     */
    protected var callbacks: MapController? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val act = requireActivity()
        hostActivity = activity

        if (act is MapController) {
            callbacks = act
        }
        // Both constructor keys are stored in this activity-scoped file, so saved state is kept
        // per activity.
        preferences = act.getPreferences(Context.MODE_PRIVATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(LayoutIds.fragmentExpandableList, container, false)
        tvEmpty = root.findViewById(android.R.id.empty)
        val list = root.findViewById<ExpandableListView>(android.R.id.list)
        list.setItemsCanFocus(false)
        list.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE
        listView = list

        val progressBar = root.findViewById<View>(ViewIds.progress)

        // Read before loading starts. It holds the zero-based positions of the groups the user
        // collapsed, so any group not in the set opens expanded.
        val collapsedGroups = PreferenceHelper.getIntSet(preferences, pkeyCollapsedGroups)

        // The coroutine runs on the main thread, and only createAdapter moves to IO. If the
        // fragment is detached or createAdapter returns null, it returns early and the progress
        // bar stays visible.
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val ctx = context ?: return@launch
            val expandableListAdapter = withContext(Dispatchers.IO) {
                createAdapter(ctx, inflater)
            } ?: return@launch

            // Set before the listener is attached, so that onPause and findGroupAndIndex can read
            // the loaded adapter.
            payload = expandableListAdapter

            listView.setAdapter(expandableListAdapter)
            listView.emptyView = tvEmpty

            if (!expandableListAdapter.isEmpty) {
                val groupCount = expandableListAdapter.groupCount
                // Example: with groupCount 3 and saved collapsed set {1}, groups 0 and 2 are
                // expanded.
                for (groupId in 0 until groupCount) {
                    if (!collapsedGroups.contains(groupId)) {
                        listView.expandGroup(groupId)
                    }
                }
                initContent()

                // This is the flat first visible position saved by onPause, which defaults to 0,
                // the top of the list.
                listView.setSelectionFromTop(preferences.getInt(pkeyScrollPosition, 0), 0)
                listView.setOnChildClickListener(this@ExpandableGroupFragment)
            }
            progressBar.visibility = View.GONE
        }

        return root
    }

    override fun onDestroyView() {
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    override fun onPause() {
        // This is null when loading never finished, and then nothing is saved.
        val elA = payload as ExpandableListAdapter?
        val list = listView
        if (elA != null) {
            val editor = preferences.edit()
            val groupCount = elA.groupCount
            val collapsedGroupIds = HashSet<Int>()
            for (i in 0 until groupCount) {
                if (!list.isGroupExpanded(i)) {
                    collapsedGroupIds.add(i)
                }
            }
            PreferenceHelper.putIntSet(editor, pkeyCollapsedGroups, collapsedGroupIds)
            editor.putInt(pkeyScrollPosition, list.firstVisiblePosition)
            editor.apply()
        }

        super.onPause()
    }

    abstract fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter?

    protected open fun buildGroups(builtInLayersLabel: String, layerInfosBuiltin: ArrayList<*>, customLayers: ArrayList<*>?): ExpandableData {
        // The two lists are parallel, so children at index i holds the items under label i.
        val groups = ArrayList<String>()
        val children = ArrayList<List<*>>()

        groups.add(builtInLayersLabel)
        children.add(layerInfosBuiltin)

        // The built-in group is always group 0, and the custom group is added only when it has
        // items.
        if (customLayers != null && !customLayers.isEmpty()) {
            groups.add(getString(ResourceIds.txtCustomLayers))
            children.add(customLayers)
        }

        return ExpandableData(groups, children)
    }

    protected fun addGroupIfNotEmpty(groupLabelId: Int, groupsList: ArrayList<String>, childrensList: ArrayList<List<*>>, childList: List<*>?) {
        if (childList != null && !childList.isEmpty()) {
            groupsList.add(getString(groupLabelId))
            childrensList.add(childList)
        }
    }

    /**
     * Counts flat positions the way the list lays them out: each group header takes one slot, and
     * children count only in expanded groups. It returns -1 for a null id, a null payload, or no
     * match. Example: group 0 is expanded with 2 children (flat positions 1 and 2), so group 1's
     * header is at 3 and its first child is at 4, giving a return of 4 with group 1.
     */
    fun findGroupAndIndex(layerId: Long?, groupAndIndexReuse: PositionHolder): Int {
        if (layerId == null) return -1

        (payload as ExpandableListAdapter?)?.let { elA ->
            var flatIdx = 0
            val groupCount = elA.groupCount

            for (groupIdx in 0 until groupCount) {
                flatIdx++
                if (listView.isGroupExpanded(groupIdx)) {
                    val childCount = elA.getChildrenCount(groupIdx)
                    for (childIdx in 0 until childCount) {
                        val info = elA.getChild(groupIdx, childIdx)
                        if (info is LayerDatabase.LayerRecord && info.id == layerId) {
                            groupAndIndexReuse.apply {
                                group = groupIdx
                                index = flatIdx
                            }
                            return flatIdx
                        }
                        flatIdx++
                    }
                }
            }
        }
        return -1
    }

    class ExpandableData(val groups: List<String>, val children: List<List<*>>)

    class PositionHolder(var group: Int = 0, var index: Int = 0)
}
