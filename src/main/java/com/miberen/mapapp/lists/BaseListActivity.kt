package com.miberen.mapapp.lists

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.itemlist.ItemListViewModel
import app.itemlist.SortOrder
import app.ui.ConfirmDialog
import com.miberen.mapapp.LocationTracker
import com.miberen.mapapp.SelectionAdapter
import geo.FolderItem

/**
 * Base of the screens that list items in folders (waypoints, ...) in a [RecyclerView]. The
 * list, the selection and the current folder live in [listViewModel]; [SelectionActionCallback]
 * works on the selection through this class.
 */
abstract class BaseListActivity<T : FolderItem> : AppCompatActivity(), ConfirmDialog.ConfigDialogListener {

    /** Deletes items of a list view model. */
    interface ItemRemover {
        fun deleteItems(ids: Collection<Long>)
    }

    /**
     * The selection as the action mode sees it: [selectedIds] are the selected folders,
     * [selectedItems] the selected (non-folder) items.
     */
    inner class SelectionState {
        val selectedIds: Set<Long>
            get() = listViewModel.selectedIds

        val selectedItems: List<FolderItem>
            get() = listViewModel.childSelectedIds.mapNotNull { listViewModel.findItemById(it) }

        /** The ids of all selected entries. */
        val allItems: List<Long>
            get() = listViewModel.selectedItemIds

        fun describeCount(count: Int): String = listViewModel.formatSelectionCount(count)

        fun clear() {
            listViewModel.clearSelection()
        }
    }

    /** The layout of the screen; 0 shows the list alone. The layout needs a RecyclerView with id recycler_view. */
    abstract val contentLayoutId: Int

    abstract val listViewModel: ItemListViewModel

    lateinit var recyclerView: RecyclerView
        private set

    var actionMode: ActionMode? = null

    /** Bound to the tracking service while the screen is shown. */
    var locationTracker: LocationTracker? = null
        private set

    @get:JvmName("selectionStateValue")
    private val selectionState by lazy { SelectionState() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (contentLayoutId != 0) {
            setContentView(contentLayoutId)
            recyclerView = findViewById(com.miberen.mapapp.R.id.recycler_view)
        } else {
            recyclerView = RecyclerView(this)
            setContentView(recyclerView)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        locationTracker = LocationTracker(this)
    }

    override fun onStop() {
        locationTracker?.unbindService()
        locationTracker = null
        super.onStop()
    }

    override fun onSupportNavigateUp(): Boolean {
        if (listViewModel.currentFolder != null) {
            listViewModel.currentFolder = null
        } else {
            finish()
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (listViewModel.currentFolder != null) {
            listViewModel.currentFolder = null
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    /** The sort order stored under [key] in the activity preferences, null if none is stored. */
    fun loadSortOrder(key: String): SortOrder? {
        val prefs = getPreferences(MODE_PRIVATE)
        if (!prefs.contains(key)) return null
        return SortOrder.entries.getOrNull(prefs.getInt(key, 0))
    }

    /** Finishes a running action mode before a new list is shown. */
    fun prepareSelection() {
        if (listViewModel.selectionTitleLiveData.value == null) {
            actionMode?.finish()
            actionMode = null
        }
    }

    /** Brings the action mode in line with the current selection. */
    fun updateSelectionMenu() {
        actionMode?.invalidate()
        invalidateOptionsMenu()
    }

    fun getSelectionState(): SelectionState = selectionState

    /** Selects all entries of the shown list. */
    fun selectAll() {
        val items = listViewModel.itemsLiveData.value ?: return
        val ids = items.map { it.id }.toSet()
        items.forEach { listViewModel.toggleItemSelection(ids, it) }
        (recyclerView.adapter as? SelectionAdapter<*, *>)?.let { adapter ->
            adapter.selectedIds.addAll(ids)
            adapter.notifyDataSetChanged()
        }
        updateSelectionMenu()
    }

    /** Shows the selected items (the multi-selection action). */
    fun processItems(ids: List<Long>) {
        if (ids.isNotEmpty()) openWaypointsOnMap()
    }

    /** The action for a single selected folder: opens it. */
    fun removeSelectedItem(folderId: Long) {
        actionMode?.finish()
        openFolder(folderId)
    }

    /** The action for a single selected item: opens its editor. */
    fun removeItem(item: FolderItem) {
        actionMode?.finish()
        openEditWaypoint(item.id)
    }

    /** Switches the list to select on single clicks (true) or back to plain clicks (false). */
    fun setSelectionMode(active: Boolean) {
        val adapter = recyclerView.adapter as? SelectionAdapter<*, *> ?: return
        if (active) {
            adapter.selectionMode = SelectionAdapter.SelectionMode.SingleClickSelect
        } else {
            adapter.selectionMode = SelectionAdapter.SelectionMode.LongCLickToSwitchSelectionMode
            adapter.clearSelection()
            listViewModel.clearSelection()
        }
    }

    /** Shows the selected items on the map. */
    abstract fun openWaypointsOnMap()

    /** Opens the editor of the item. */
    abstract fun openEditWaypoint(itemId: Long)

    /** Opens the folder. */
    abstract fun openFolder(folderId: Long)

    /** Deletes the selected entries once the delete dialog of [SelectionActionCallback] is confirmed. */
    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        if (actionCode != ACTION_DELETE_SELECTION) return
        val ids = listViewModel.selectedItemIds
        actionMode?.finish()
        (listViewModel as? ItemRemover)?.deleteItems(ids)
        listViewModel.clearSelection()
        listViewModel.updateItems()
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {}

    override fun onNeutralButtonClicked(actionCode: Int) {}

    override fun onDialogCancelled(actionCode: Int) {}

    companion object {
        /** The action code of the delete dialog of [SelectionActionCallback]. */
        const val ACTION_DELETE_SELECTION = 2
    }
}
