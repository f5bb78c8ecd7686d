/*
 * Drives the contextual action mode of a list screen. onCreateActionMode builds the menu once,
 * onPrepareActionMode shows or hides the two single-item entries from the current selection
 * counts, and onActionItemClicked turns each menu id into a call on listActivity. Counts come from
 * listActivity.getSelectionState(), read fresh in each callback rather than kept here. When the
 * mode ends, onDestroyActionMode clears both that state and the RecyclerView adapter's selection.
 * A subclass may supply customItems, which moves the single-item entries into a submenu together
 * with the extra items.
 */
package com.miberen.mapapp.lists

import app.util.DialogHelper
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.StringRes
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.SelectionAdapter
import com.miberen.mapapp.PluralIds
import com.miberen.mapapp.StringIds
import v.CommonStrings
import app.ui.ConfirmDialog

/**
 * When title is non-null it replaces the action mode title in onCreateActionMode; a subclass
 * extends the menu by overriding customItems.
 */
abstract class SelectionActionCallback(
    private val listActivity: BaseListActivity<*>,
    private val recyclerView: RecyclerView,
    private val title: String?
) : ActionMode.Callback {

    class MenuItemSpec(val menuId: Int, @StringRes val titleResId: Int)

    /**
     * Always empty, so the default customItems keeps onCreateActionMode on its flat-menu branch.
     */
    private val items = emptyList<MenuItemSpec>()

    /**
     * Hook to add custom menu items.
     */
    open val customItems: List<MenuItemSpec>
        get() = items

    /**
     * Returns true for every built-in id, even when a single-item action finds nothing to act on;
     * any other id, including ids from customItems, yields false, so the event is not consumed
     * here.
     */
    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem) = when (menuItem.itemId) {
        MI_SELECT_ALL -> {
            listActivity.selectAll()
            true
        }

        MI_DELETE_MULTI -> {
            val context = listActivity.applicationContext
            val state = listActivity.getSelectionState()
            val selectedItems = state.selectedItems
            val selectedIds = state.selectedIds

            // Nothing is deleted here: a ConfirmDialog is shown carrying the action id under
            // "action", the prompt under "msg" and the delete label for its positive button.
            val dlg = ConfirmDialog()
            dlg.arguments = Bundle().apply {
                putInt("action", MI_DELETE_MULTI)
                // With no selected items the prompt uses the id count alone; otherwise it joins
                // the plural item count with the id count, e.g. 3 items and 2 ids give the plural
                // phrase for 3, then " (", describeCount(2) and ")".
                if (selectedItems.size == 0) {
                    putString(
                        "msg",
                        context.getString(
                            StringIds.confirmSelectionMsg,
                            state.describeCount(selectedIds.size)
                        )
                    )
                } else {
                    val selected = selectedItems.size
                    putString(
                        "msg",
                        context.getString(
                            StringIds.confirmSelectionMsg,
                            context.resources.getQuantityString(
                                PluralIds.selectedCount,
                                selected,
                                selected
                            ) + " (${state.describeCount(selectedIds.size)})"
                        )
                    )
                }
                putString("bt.pos.txt", context.getString(CommonStrings.delete))
            }
            DialogHelper.showDialog(listActivity, dlg)
            true
        }

        MI_PROCESS_MULTI -> {
            listActivity.processItems(listActivity.getSelectionState().allItems)
            true
        }

        MI_DELETE_PRIMARY -> {
            // singleOrNull yields null unless exactly one id is selected, so nothing is removed
            // for zero or several ids; this matches the visibility rule in onPrepareActionMode.
            listActivity.getSelectionState().selectedIds.singleOrNull()
                ?.let { listActivity.removeSelectedItem(it) }
            true
        }

        MI_DELETE_SECONDARY -> {
            // Same exactly-one rule, applied to selectedItems instead of ids.
            listActivity.getSelectionState().selectedItems.singleOrNull()
                ?.let { listActivity.removeItem(it) }
            true
        }

        MI_START_SELECTION -> {
            listActivity.setSelectionMode(true)
            true
        }

        MI_STOP_SELECTION -> {
            listActivity.setSelectionMode(false)
            true
        }

        else -> false
    }


    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        // The third argument is the order value, so entries sort by 0, 2, 6, 8, 10 and 12 rather
        // than by the order they are added.
        menu.add(0, MI_SELECT_ALL, 0, StringIds.selectAll)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(0, MI_PROCESS_MULTI, 2, StringIds.processSelection)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // Without custom items both single-item actions sit at the top level; with them, they and
        // the custom entries share one submenu placed at order 6.
        if (customItems.isEmpty()) {
            menu.add(0, MI_DELETE_PRIMARY, 6, StringIds.singleItemMenu)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, MI_DELETE_SECONDARY, 0, StringIds.singleItemAction)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        } else {

            with(menu.addSubMenu(0, 42, 6, StringIds.singleItemMenu)) {
                add(0, MI_DELETE_PRIMARY, 0, StringIds.singleItemAction)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

                add(0, MI_DELETE_SECONDARY, 0, StringIds.singleItemAction)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

                customItems.forEach {
                    add(0, it.menuId, 0, it.titleResId)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

                }
            }
        }

        menu.add(0, MI_START_SELECTION, 8, StringIds.startSelection)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(0, MI_STOP_SELECTION, 10, StringIds.stopSelection)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(0, MI_DELETE_MULTI, 12, CommonStrings.delete)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        title?.let { actionMode.title = title }

        return true
    }


    /**
     * Selection state is cleared at once, while the adapter's clear is posted to the
     * RecyclerView's message queue and so runs after this callback returns.
     */
    override fun onDestroyActionMode(actionMode: ActionMode) {
        val adapter = recyclerView.adapter as SelectionAdapter<*, *>
        recyclerView.post { clearAdapterSelection(adapter) }
        listActivity.getSelectionState().clear()
    }

    /**
     * Example: one selected id and two selected items make MI_DELETE_PRIMARY visible and
     * MI_DELETE_SECONDARY hidden. Returning true tells the framework the menu may have changed.
     */
    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        val state = listActivity.getSelectionState()
        menu.findItem(MI_DELETE_PRIMARY)?.isVisible = state.selectedIds.size == 1
        menu.findItem(MI_DELETE_SECONDARY).isVisible = state.selectedItems.size == 1
        return true
    }

    /**
     * Ids from customItems must not reuse these values, because onActionItemClicked matches the
     * built-in ids first.
     */
    companion object {
        private const val MI_SELECT_ALL = 1
        private const val MI_DELETE_MULTI = 2
        private const val MI_PROCESS_MULTI = 3
        private const val MI_DELETE_PRIMARY = 4
        private const val MI_DELETE_SECONDARY = 5
        private const val MI_START_SELECTION = 10
        private const val MI_STOP_SELECTION = 11

        private fun clearAdapterSelection(adapter: SelectionAdapter<*, *>) {
            adapter.clearSelection()
        }
    }
}
