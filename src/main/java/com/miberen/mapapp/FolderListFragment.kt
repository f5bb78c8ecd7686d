/*
 * Shows a list of folder items with a root level (folder id -1) and one open folder at a time, and
 * tracks a multi-row selection in two id-keyed sets: checked folders and checked plain items.
 * Checking a folder also puts all of its children into the item set, and unchecking removes them
 * again. Subclasses supply the data through queryItems, getChildItems, findItemsByIds,
 * getPositionOf and getItemAt. After each load, onChildrenLoaded re-checks the rows of selected
 * entries that are visible. The open folder and the selection go into the saved state as id arrays
 * and are rebuilt from ids in onActivityCreated, while the sort order is kept in the activity's
 * preferences.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import collection.SortedShapeSet
import geo.FolderItem
import app.search.ReverseGeocoder
import app.ui.ConfirmDialog
import ui.FolderPickerDialog
import app.ui.NameInputDialog
import app.util.DescendingIdComparator
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.DistDataSetA
import app.util.LocationProvider2
import app.util.WaypointComparator
import app.util.UnitFormatter
import app.util.ViewAnimations

/**
 * Implements the folder picker's two interfaces: getChildren supplies its folder contents, and
 * onFolderSelected receives the chosen target folder.
 */
abstract class FolderListFragment<T : FolderItem>(private val titleResId: Int) :
    CheckableListFragment(ResourceIdBlockA.folderList, titleResId),
    ItemClickListener, FolderPickerDialog.ChildrenProvider, FolderPickerDialog.FolderSelectedListener {

    /**
     * Passed to both selection sets so that items count as the same when their ids match, even
     * when they are different instances, for example after findItemsByIds rebuilds them.
     */
    private class FolderIdEquality : SortedShapeSet.ItemComparator {

        fun idsEqual(o0: FolderItem, o1: FolderItem): Boolean {
            return o0.id == o1.id
        }

        override fun areEqual(i1: Any?, i2: Any?): Boolean {
            // Kotlin's `as` throws if either argument is null or not a FolderItem.
            return idsEqual(i1 as FolderItem, i2 as FolderItem)
        }
    }

    interface OnCompleteCallback {
        /**
         * Gets called when the operations is done.
         */
        fun onDone()
    }

    lateinit var listRoot: View

    private lateinit var frameLayout: View
    private var folderBorderRight: View? = null
    private lateinit var folderBorderLeft: View
    protected lateinit var folderTitleTV: TextView

    protected lateinit var tvLabelLocation: TextView
    private lateinit var tvLocation: TextView
    private lateinit var locContainer: View

    /**
     * -1 means the root is shown; any other value is the id of the open folder, which queries,
     * reloads and the saved state use.
     */
    protected var folderItemId: Long = -1

    /**
     * 0, 1 or 2, mapped to a comparator in setSortOrder; 2 is only kept while a location is known
     * (see onCreate and onPrepareOptionsMenu).
     */
    var sortOrder: Int = 0
        private set
    var location: Location? = null
        private set
    /**
     * Assigned in onCreate and used only as the fallback text in showLocationText.
     */
    private lateinit var coordStringProvider: CoordProvider
    private var preferences: SharedPreferences? = null

    private val folderIdEquality = FolderIdEquality()

    /**
     * Replaced as a whole when state is restored, so callers should read it again instead of
     * keeping a reference.
     */
    var selectedFolders = SortedShapeSet<T>(folderIdEquality)
        private set
    var selectedItems = SortedShapeSet<T>(folderIdEquality)
        private set

    init {
        multiSelect = false
    }

    /**
     * Get the id's for the given list.
     * @param items the items or 'null'.
     * @return an null if the list passed was empty or `null`, otherwise an array with the item id's.
     */
    private fun toIdArray(items: List<FolderItem>?): LongArray? {
        // An empty or null list gives null rather than an empty array, so a Bundle key written
        // from it holds null. For example, items with ids 5 and 9 give [5, 9].
        if (items == null || items.size == 0) return null

        val len = items.size
        val result = LongArray(len)
        for (i in 0 until len) result[i] = items[i].id

        return result
    }

    private fun getChildIds(parentId: Long): ArrayList<Long> {
        val result = ArrayList<Long>()
        // A folder without a child list gives an empty list, so callers can add up sizes without a
        // null check.
        val children = getChildItems(parentId) ?: return result
        for (child in children) {
            result.add(child.id)
        }
        return result
    }

    /**
     * Show a waypoint folder.
     */
    private fun showFolder(item: T) {
        val appCtx = requireContext() // activity always expected to be alive here, so use require to throw exception

        // Uses a null right border as the marker for the first call, so the header views are
        // looked up and the up listeners set only once. Because the up arrows only get listeners
        // here, navigateUp is reached only after this has run, and that is also when
        // folderBorderLeft gets its value.
        if (folderBorderRight == null) {
            val onClickListener = View.OnClickListener { onUpClick(it) }
            listRoot.findViewById<ImageView>(ResourceIds.ivFolderUp).setOnClickListener(onClickListener)
            listRoot.findViewById<ImageView>(ResourceIds.ivFolderArrow).setOnClickListener(onClickListener)

            folderBorderRight = listRoot.findViewById(ResourceIds.folderBorderRight)
            folderBorderLeft = listRoot.findViewById(ResourceIds.folderBorderLeft)
            folderTitleTV = listRoot.findViewById(ResourceIds.folderTitle)
        }

        val folderEnter = ViewAnimations.loadAnimation(appCtx, AnimRes.Anim.enter)
        folderEnter.startTime = -1

        // The same animation object is attached to the frame and to both borders so that they move
        // in step.
        frameLayout.animation = folderEnter
        folderBorderLeft.animation = folderEnter
        folderBorderLeft.visibility = View.VISIBLE

        folderBorderRight?.apply {
            animation = folderEnter
            visibility = View.VISIBLE
        }

        setTitleRes(ResourceIdBlockE.folders)

        listRoot.postInvalidate()

        folderTitleTV.text = item.name
        // The id is set before the query so that the query, later reloads and onSaveInstanceState
        // all refer to the newly opened folder.
        folderItemId = item.id

        // The children load with a callback so that the check marks can be applied once the rows
        // exist.
        queryItems("parentId =?", arrayOf(folderItemId.toString()), object : OnCompleteCallback {
            override fun onDone() {
                onChildrenLoaded()
            }
        })
    }

    /**
     * Call after the child items of a folder have been loaded.
     */
    private fun onChildrenLoaded() {
        updateCheckedItems()
    }

    private fun onUpClick(v: View) {
        navigateUp()
    }

    /**
     * Remove the Item with the given id from the list.
     */
    private fun removeItemById(touples: ArrayList<T>, id: Long) {
        val l = ArrayList<Long>()
        l.add(id)
        removeItemsWithIds(touples, l)
    }

    /**
     * For all children of the currently selected folders need to be removed.
     */
    private fun removeItemsWithIds(touples: ArrayList<T>, childItemIds: ArrayList<Long>?) {
        // Null or empty means there is nothing to remove.
        if (childItemIds == null || childItemIds.size == 0) return

        // Matches are collected first and removed after the loop, because removing from an
        // ArrayList while a for loop walks over it breaks the iteration.
        val stuffToKill = ArrayList<T>()
        for (t in touples) {
            if (childItemIds.contains(t.id)) stuffToKill.add(t)
        }

        for (t in stuffToKill) {
            touples.remove(t)
        }

    }

    /**
     * Only sets check marks and never clears them. Selected entries that are not in the shown list
     * (position -1) are skipped, for example selected root folders while a folder is open. The
     * selection callback runs only when at least one row was checked.
     */
    private fun updateCheckedItems() {
        val posToCheck = ArrayList<Int>()
        if (!selectedFolders.isEmpty()) {
            for (f in selectedFolders) {
                val pos = getPositionOf(f)
                if (pos != -1) {
                    posToCheck.add(pos)
                }
            }
        }
        if (selectedItems.size > 0) {
            for (f in selectedItems) {
                val pos = getPositionOf(f)
                if (pos != -1) {
                    posToCheck.add(pos)
                }
            }
        }
        for (pos in posToCheck) {
            listView.setItemChecked(pos, true)
        }
        if (posToCheck.size > 0) {
            onSelectionChanged()
        }
    }

    /**
     * Navigate up one level.
     */
    private fun navigateUp() {
        // Does nothing while the fragment is detached, because the animations need a context.
        val a = activity ?: return

        val exit = ViewAnimations.loadAnimation(a, AnimRes.Anim.exit)
        val enterL = ViewAnimations.loadAnimation(a, AnimRes.Anim.enter)
        enterL.startTime = -1

        frameLayout.animation = enterL
        folderBorderLeft.apply {
            animation = exit
            visibility = View.GONE
        }

        folderBorderRight?.apply {
            animation = exit
            visibility = View.GONE
        }

        setTitleRes(rootTitleRes())

        listRoot.postInvalidate()

        // back to the root folder
        folderItemId = -1

        // Loads the root children (parentId -1) and then re-applies the check marks, just as
        // showFolder does for a folder.
        queryItems("parentId =?", arrayOf("-1"), object : OnCompleteCallback {
            override fun onDone() {
                onChildrenLoaded()
            }
        })
    }

    private fun requestLocationString(location: Location) {
        val context = context ?: return
        // The address arrives in a callback. A null or blank result is replaced with formatted
        // coordinates in showLocationText.
        ReverseGeocoder.lookupAddress(context, location.latitude, location.longitude) { result: String? ->
            showLocationText(context, location, result)
        }
    }

    val selectedItemIds: List<Long>
        get() = selectedItems.map {
            it.id
        }

    open fun reload() {
        // Passes no callback, so check marks are not re-applied after this load.
        queryItems("parentId =?", arrayOf(folderItemId.toString()), null)
    }

    fun hasSelectedFolders(): Boolean {
        return selectedFolders.size > 0
    }

    /**
     * Open the given folder.
     */
    open fun openFolder(folderItem: T) {
        showFolder(folderItem)
    }

    /**
     * Update the location info.
     */
    fun updateLocationInfo() {
        // Does nothing when no last location was found in onCreate or when the activity is no
        // longer alive.
        location?.apply {
            if (!DeviceUtils.isActivityAlive(activity)) return

            // The label shows the accuracy as a plus/minus value followed by a colon; the address
            // text is filled in asynchronously.
            tvLabelLocation.text = "${getString(ResourceIdBlockE.accuracy, UnitFormatter.formatPlusMinus(accuracy, null))}:"
            requestLocationString(this)
        }
    }

    override fun onSelectionChanged() {
        super.onSelectionChanged()

        val am = actionMode
        // The title counts only selectedItems, so a checked folder adds its children to the count
        // but not itself.
        am?.title = selectedItems.size.toString()
    }

    override fun onActivityCreated(inState: Bundle?) {
        super.onActivityCreated(inState)

        // Saved state wins. Only when there is none is the sort order taken from the arguments,
        // and because this runs after onCreate, that value replaces the one read from the
        // preferences.
        inState?.apply {
            folderItemId = if (containsKey("folder.item_id")) getLong("folder.item_id") else -1L
            if (containsKey("sel.folders")) {
                val selItemIds = getLongArray("sel.folders")
                // Selected entries are rebuilt from their ids by the subclass. If the lookup
                // returns null, the empty sets from construction are kept.
                val selectedByIds = findItemsByIds(selItemIds)
                if (selectedByIds != null) {
                    selectedFolders = SortedShapeSet(selectedByIds, folderIdEquality)
                }
            }
            if (containsKey("sel.items")) {
                val selItemIds = getLongArray("sel.items")
                val selectedByIds = findItemsByIds(selItemIds)
                if (selectedByIds != null) {
                    selectedItems = SortedShapeSet(selectedByIds, folderIdEquality)
                }
            }
            if (containsKey("sort.order")) {
                sortOrder = getInt("sort.order")
            }
        } ?: run {
            arguments?.apply {
                if (containsKey("sort.order")) {
                    sortOrder = getInt("sort.order")
                }
            }
        }
    }

    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)

        setHasOptionsMenu(hasMenu())

        val activity = requireActivity()
        val context = activity.applicationContext
        location = LocationProvider2.getLastKnownLocation(context)
        coordStringProvider = CoordFormatter.createFormatter(context)

        preferences = activity.getPreferences(Context.MODE_PRIVATE)
        preferences!!.apply {
            sortOrder = getInt("wp_sort_order", 0)
            // Sorting mode 2 is not allowed without a location, so it falls back to 0.
            if (sortOrder == 2 && location == null) {
                sortOrder = 0
            }
        }

        arguments?.apply {
            // An argument id of -1 is ignored, so the root remains the default.
            if (containsKey("folder.item_id")) {
                val folderId = getLong("folder.item_id")
                if (folderId != -1L) {
                    folderItemId = folderId
                }
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, inState: Bundle?): View {
        // The views are bound here, and showFolder and navigateUp rely on them. folderTitleTV is
        // looked up again in showFolder with the same id.
        listRoot = super.onCreateView(inflater, container, inState)

        frameLayout = listRoot.findViewById(ResourceIds.frameLayout)
        locContainer = listRoot.findViewById(ResourceIds.locContainer)
        tvLabelLocation = listRoot.findViewById(ResourceIds.tvLabelLocation)
        tvLocation = listRoot.findViewById(ResourceIds.tvLocation)
        folderTitleTV = listRoot.findViewById(ResourceIds.folderTitle)

        return listRoot
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = getItemAt(position) ?: return

        // Rows whose item is selectable are treated as folders. The check state is read as it is
        // when the click arrives. For example, checking folder 7 with children 11 and 12 adds 7 to
        // the folders and 11 and 12 to the items; unchecking it removes 7 and any item with id 11
        // or 12.
        val isSelectable = item.selectable
        val checked: Boolean = listView.isItemChecked(position)
        if (checked) {
            if (isSelectable) {
                selectedFolders.add(item)
                val children = getChildItems(item.id)
                if (children != null && !children.isEmpty()) {
                    selectedItems.addAll(children)
                }
            } else {
                selectedItems.add(item)
            }
        } else {
            if (isSelectable) {
                selectedFolders.remove(item)
                val childIds = getChildIds(item.id)
                if (!selectedItems.isEmpty() && !childIds.isEmpty()) {
                    removeItemsWithIds(selectedItems, childIds)
                }
            } else {
                removeItemById(selectedItems, item.id)
            }

        }

        onSelectionChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // The menu item id is also passed as the dialog's request code, so the entered name comes
        // back to this fragment under 120.
        if (itemId == 120) {
            val nameDlg = NameInputDialog()
            val args = Bundle()
            args.putString("title", getString(ResourceIdBlockE.newFolder))
            args.putString("name.hint", getString(AnimRes.ResStrings.nameHint))
            args.putString("name.sug", getString(ResourceIdBlockE.newFolder))
            nameDlg.arguments = args
            nameDlg.setTargetFragment(this, itemId)
            DialogHelper.showDialog(this, nameDlg)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // Stores the sort order under the same key that onCreate reads, so it lasts across
        // instances; apply() writes it asynchronously.
        preferences?.edit()?.apply {
            putInt("wp_sort_order", sortOrder)
            apply()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The new-folder entry is only shown at the root.
        menu.findItem(120)?.let {
            it.isVisible = folderItemId == -1L
        }

        // Entries 131, 132 and 133 match sort orders 0, 1 and 2; the current one is disabled, and
        // 133 also needs a location.
        menu.findItem(131)?.isEnabled = sortOrder != 0
        menu.findItem(132)?.isEnabled = sortOrder != 1
        menu.findItem(133)?.isEnabled = sortOrder != 2 && location != null

        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        // At the root, the root children are loaded. Otherwise the open folder is looked up by id
        // and shown again only when exactly one match comes back; if not, nothing is loaded.
        if (folderItemId == -1L) {
            queryItems("parentId =?", arrayOf(folderItemId.toString()), object : OnCompleteCallback {
                override fun onDone() {
                    onChildrenLoaded()
                }
            })
        } else {
            findItemsByIds(longArrayOf(folderItemId))?.apply {
                if (size == 1) {
                    showFolder(this[0])
                }
            }
        }

        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong("folder.item_id", folderItemId)
        // Empty sets remove their key so that no earlier array stays in the Bundle.
        if (!selectedFolders.isEmpty()) {
            outState.putLongArray("sel.folders", toIdArray(selectedFolders))
        } else {
            outState.remove("sel.folders")
        }
        if (!selectedItems.isEmpty()) {
            outState.putLongArray("sel.items", toIdArray(selectedItems))
        } else {
            outState.remove("sel.items")
        }

        super.onSaveInstanceState(outState)
    }

    fun areItemsInSelectedFolder(): Boolean {
        // True only when exactly one folder is selected and every selected item's parentId equals
        // that folder's id. With no selected items it is also true.
        if (selectedFolders.size != 1) return false
        val s = selectedFolders[0]
        for (t in selectedItems) {
            if (t.parentId != s.id) return false
        }

        return true
    }

    /**
     * Returns the item at the given position or `null`.
     */
    abstract fun getItemAt(position: Int): T?

    /**
     * Set the sort order for the given adapter.
     * @param newSortOrder 0, 1 or 2
     */
    fun setSortOrder(adapter: ArrayAdapter<*>?, newSortOrder: Int) {
        // A null adapter returns at once. The cast is unchecked, so the element type is not
        // verified.
        @Suppress("UNCHECKED_CAST")
        adapter as ArrayAdapter<FolderItem>? ?: return

        // The adapter is sorted even when the order is unchanged. A value outside 0–2 is stored
        // but sorts nothing. The options menu is rebuilt only when the value changed, and only
        // while the activity is alive.
        val changed = newSortOrder != sortOrder
        sortOrder = newSortOrder
        when (sortOrder) {
            0 -> adapter.sort(DescendingIdComparator())
            1 -> adapter.sort(WaypointComparator())
            2 -> adapter.sort(DistDataSetA("length"))
        }
        if (changed) {
            val activity = activity
            if (activity != null && DeviceUtils.isActivityAlive(activity)) {
                activity.invalidateOptionsMenu()
            }
        }
    }

    fun showDeleteConfirmation() {
        val dlg = ConfirmDialog()
        val args = Bundle()

        args.putInt("action", 16711715)
        val msg: String
        // Without selected folders, the message counts selectedItems. With folders, it gives the
        // folder count plus the sum of their children; for example, two folders with 3 and 4
        // children give an item count of 7.
        if (selectedFolders.size == 0) {
            msg = getString(ResourceIdBlockE.deleteConfirm, formatItemCount(selectedItems.size))
        } else {
            var itemCount = 0
            for (f in selectedFolders) {
                itemCount += getChildIds(f.id).size
            }
            msg = getString(
                ResourceIdBlockE.deleteConfirm,
                resources.getQuantityString(
                    ResourceIdBlockC.folderCount,
                    selectedFolders.size,
                    selectedFolders.size
                ) + " (" + formatItemCount(itemCount) + ")"
            )
        }
        args.putString("msg", msg)
        args.putString("bt.pos.txt", getString(AnimRes.ResStrings.delete))

        val rData = Intent()
        // Folder ids come first, then item ids. Children of a checked folder are also in
        // selectedItems, so they are sent too. An empty selection sends a null array.
        val selected = ArrayList<FolderItem>()
        if (!selectedFolders.isEmpty()) {
            selected.addAll(selectedFolders)
        }
        if (!selectedItems.isEmpty()) {
            selected.addAll(selectedItems)
        }
        rData.putExtra("sel.items", toIdArray(selected))
        args.putParcelable("returnData", rData)
        dlg.arguments = args
        dlg.setTargetFragment(this, 16711715)
        DialogHelper.showDialog(this, dlg)
    }

    fun showRenameDialog(folder: T) {
        val dlg = NameInputDialog()
        val args = Bundle()
        val sug = folder.name
        // The folder's id is sent as a one-element array with the current name as the suggestion;
        // the result returns under request code 201.
        args.putLongArray("itemIds", longArrayOf(folder.id))
        args.putString("name.sug", sug)
        args.putString("name.hint", getString(AnimRes.ResStrings.nameHint))
        dlg.arguments = args
        dlg.setTargetFragment(this, 201)
        DialogHelper.showDialog(this, dlg)
    }

    /**
     * Returns the number of items as display string.
     *
     * @param itemCount the number of items for which to get the string.
     * @return the formatted string.
     */
    abstract fun formatItemCount(itemCount: Int): String?

    /**
     * Opens the clicked folder.
     */
    override fun onResult(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        openFolder(result as T)
    }

    /**
     * Queries the items matching the given selection and calls the callback once they are loaded.
     */
    abstract fun queryItems(selection: String, selectionArgs: Array<String>, callback: OnCompleteCallback?)

    /**
     * Returns the items in the folder with the given id.<br />
     * Note: for the root folder, the `parentId` is ´-1´
     */
    abstract fun getChildItems(parentId: Long): List<T>?

    /**
     * Implement to query for items in the data source.
     */
    abstract fun findItemsByIds(ids: LongArray?): List<T>?

    /**
     * Get the list position of the given item or -1 if it is not in the list.
     */
    abstract fun getPositionOf(item: T): Int

    /**
     * Rename the given item, which is not a folder.
     */
    abstract fun renameItem(item: T)

    private fun showLocationText(context: Context, location: Location, locString: String?) {
        var locString = locString
        // A null or blank address falls back to formatted coordinates. The location row only
        // becomes visible once some text is set.
        if (locString == null || locString.isBlank()) {
            locString = coordStringProvider.formatLocation(context, location)
        }
        tvLocation.text = locString
        locContainer.visibility = View.VISIBLE
    }

    /**
     * Support for selection actions.
     * @property noFolderActions Cannot be applied if a folder is selected.
     * @property singleSelectionActions Can only be applied for a single selection.
     */
    abstract inner class SelectionActionCallback(
        private val noFolderActions: List<Int>,
        singleSelectionActions: List<Int>
    ) : ActionModeCallback(singleSelectionActions) {

        protected fun setMenuItemEnabled(menu: Menu, resIdItem: Int, enabled: Boolean) {
            menu.findItem(resIdItem)?.apply {
                isEnabled = enabled
            }
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val size = selectedItems.size
            // Each entry of the inherited items list is enabled only when exactly one plain item
            // is selected.
            items?.forEach {
                setMenuItemEnabled(menu, it.toInt(), size == 1)
            }
            menu.findItem(201)?.apply {
                // Rename depends on the number of checked rows, so a single checked folder also
                // qualifies.
                isEnabled = listView.checkedItemCount == 1
            }
            menu.findItem(200)?.apply {
                // Delete is allowed for plain items only, or for exactly one folder together with
                // items that all lie inside it. For example, folder 7 with items whose parentId is
                // 7 enables it; adding an item from another folder disables it.
                val isEnabled =
                    selectedFolders.size == 0 && selectedItems.size > 0 || selectedFolders.size == 1 && areItemsInSelectedFolder()
                setEnabled(isEnabled)
            }
            // This runs after the rules above, so whenever a folder is selected, the no-folder
            // actions stay disabled even if an earlier step enabled them.
            if (hasSelectedFolders()) {
                noFolderActions.forEach {
                    menu.findItem(it)?.apply {
                        isEnabled = false
                    }
                }
            }

            return true
        }

        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                200 -> {
                    showDeleteConfirmation()
                    true
                }
                201 -> {
                    // A selected folder is renamed through the dialog; otherwise a single item is
                    // passed to the subclass.
                    if (selectedFolders.size == 1) {
                        val item = selectedFolders[0]
                        showRenameDialog(item)
                    } else if (selectedItems.size == 1) {
                        val item = selectedItems[0]
                        renameItem(item)
                    }

                    // Finishing the action mode leads to onDestroyActionMode, which clears both
                    // selection sets.
                    actionMode.finish()
                    true
                }
                else -> false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            super.onDestroyActionMode(mode)

            // Only the sets are cleared here; the list's check marks are left to the superclass.
            selectedFolders.clear()
            selectedItems.clear()
        }

    }

    fun showFolderPicker(selected: List<T>, basePathName: String) {

        val f = FolderPickerDialog()
        val args = Bundle()
        // The picker starts at the root (-1). Its result arrives through onFolderSelected, which
        // passes the folder id on to moveSelectedToFolder.
        args.putLong("folderId", -1)
        args.putString("title", getString(ResourceIdBlockE.selectFolder))
        args.putString("base_path_name", basePathName)
        f.arguments = args
        f.setTargetFragment(this, 302)
        DialogHelper.showDialog(this, f)
    }

    /** True when the host shows a detail pane beside the list. */
    val isDualPane: Boolean
        get() = activity?.findViewById<View>(R.id.detail_pane) != null

    /** Unchecks all rows and forgets the selected items and folders. */
    fun clearSelection() {
        listView.clearChoices()
        selectedFolders.clear()
        selectedItems.clear()
        listView.invalidateViews()
    }

    /** The id of the folder shown, -1 for the root. */
    val currentFolderId: Long
        get() = folderItemId

    /** Text for the folder title once loading is done: the open folder's name, else the list title. */
    protected val folderTitleText: String
        get() = if (folderItemId == -1L) getString(titleResId)
        else findItemsByIds(longArrayOf(folderItemId))?.firstOrNull()?.name ?: getString(titleResId)

    /** The list's title resource (shown at the root). */
    protected fun rootTitleRes(): Int = titleResId

    /** Sets the hosting activity's title. */
    protected fun setTitleRes(resId: Int) {
        // Has no effect while the fragment is detached.
        activity?.setTitle(resId)
    }

    /** Whether the list adds its options menu. */
    protected open fun hasMenu(): Boolean = true

    /** Refreshes the action mode (title and menu) for the current selection. */
    fun invalidateActionMode() {
        onSelectionChanged()
    }

    /** Loads the items of the shown folder again. */
    fun refreshList() {
        reload()
    }

    /**
     * Gives the picker an empty list where the subclass has none.
     */
    override fun getChildren(folderId: Long): List<FolderItem> = getChildItems(folderId) ?: emptyList()

    /** The folder picker's result: move the selection there. */
    override fun onFolderSelected(folderId: Long) {
        moveSelectedToFolder(folderId)
    }

    /**
     * Moves the selected items into the folder with the given id (-1 is the root).
     */
    abstract fun moveSelectedToFolder(folderId: Long)

    companion object
}
