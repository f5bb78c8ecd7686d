package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.CheckableHolder
import com.miberen.mapapp.ui.SelectableImageView
import geo.Identifiable

/**
 * Super class for adapters that allow for multi-select.
 *
 * @param context the context.
 * @param items the items to show.
 * @param selectionListener the listener for selection changes.
 * @param initialSelection optional initial active selection. If set a rebind/remithing of the [RecyclerView] might be necessary.
 */
abstract class SelectionAdapter<T : Identifiable, VH : CheckableHolder>(
	protected val context: Context,
	items: List<T>,
	private val selectionListener: SelectionListener<T>,
	initialSelection: Set<Long>? = null
) : RecyclerView.Adapter<VH>() {

	/** The items shown, in list order. */
	val items: MutableList<T> = items.toMutableList()

	/** The ids of the selected items. */
	val selectedIds: HashSet<Long> = hashSetOf()

	// helpers
	protected val inflater: LayoutInflater = LayoutInflater.from(context)
	private var singleSelect = false
	/** Whether more than one item can be selected (with [SelectionMode.SingleClickSelect]). */
	var allowMultiple = true

	/**
	 * The selection mode. The default is [SelectionMode.LongCLickToSwitchSelectionMode].
	 * Setting selection mode [SelectionMode.SingleClickSelect] activates the selection.
	 */
	var selectionMode = SelectionMode.LongCLickToSwitchSelectionMode
		set(selMode) {
			if (selMode == SelectionMode.SingleClickSelect) selectionActive = true
			field = selMode
		}
	private var selectionActive = false

	init {
		if (initialSelection?.isNotEmpty() == true) {
			selectedIds.addAll(initialSelection)
			selectionActive = true
		}
	}

	override fun getItemCount() = items.size

	/**
	 * Bind the given id with a click/long click listener.
	 *
	 * @param view the target view.
	 * @param id the data item's id.
	 * @param position the position of the item in the list.
	 */
	private fun bindClick(view: View, id: Long, position: Int) {
		when (selectionMode) {
			SelectionMode.LongCLickToSwitchSelectionMode -> bindLongPressSelect(view, id, position)

			SelectionMode.SingleClickSelect -> bindSingleClick(view, id, position)
		}
	}

	private fun bindLongPressSelect(view: View, id: Long, position: Int) {
		val item = items[position]
		view.setOnClickListener {
			toggleItem(view, item, position)
		}

		view.setOnLongClickListener {
			return@setOnLongClickListener if (selectionActive) false
			else {
				if (!selectedIds.contains(id)) {
					if (singleSelect) {
						selectedIds.clear()
						notifyDataSetChanged()
					}
					selectedIds.add(id)
					updateSelectionState(position)
					selectionListener.onSelectionChanged(selectedIds, item)
				}
				true
			}
		}
	}

	private fun bindSingleClick(view: View, id: Long, position: Int) {
		val item = items[position]
		view.setOnClickListener {
			selectItem(view, item, position)
		}
	}

	/**
	 * Update whether the selection is active.
	 */
	private fun updateSelectionState(position: Int) {
		val active = selectedIds.isNotEmpty()
		if (active != selectionActive) {
			selectionActive = active
			notifyItemChanged(position)
		}
	}

	/**
	 * Find the positions in the data list for the given ids.
	 *
	 * @param ids the ids to check for.
	 * @return the positions in the data list matching the given ids.
	 */
	private fun positionsOf(ids: Array<Long>): List<Int> {
		val ret = mutableListOf<Int>()
		ids.forEach { id ->
			items.forEachIndexed { index, selectableItem ->
				if(selectableItem.id == id) ret.add(index)
			}
		}
		return ret
	}

	/**
	 * Find the items from the data list that match the given ids.
	 */
	private fun itemsWithIds(ids: Collection<Long>): List<T>  {
		val list = mutableListOf<T>()
		this.items.forEach { item ->
			if(ids.contains(item.id)) list.add(item)
		}
		return list
	}

	/**
	 * Toggle the selection state for the data item if the selection is active, otherwise
	 * report the click to the listener.
	 *
	 * @param view the target view.
	 * @param item the data item.
	 */
	private fun toggleItem(view: View, item: T, position: Int) {
		val id = item.id
		if (selectionActive) {
			val checked = selectedIds.contains(id)
			val newState = !checked
			if (view is Checkable) view.isChecked = newState
			if (!checked) selectedIds.add(id)
			else {
				selectedIds.remove(id)
				updateSelectionState(position)
			}
			notifyItemChanged(position)
			selectionListener.onSelectionChanged(selectedIds, item)
		} else {
			selectionListener.onItemClicked(id)
		}
	}

	/**
	 * Toggle the selection state for the data item. If multiple selection is not allowed, the
	 * previously selected items are deselected.
	 *
	 * @param view the target view.
	 * @param item the data item.
	 */
	private fun selectItem(view: View, item: T, position: Int) {
		val id = item.id
		val checked = selectedIds.contains(id)
		val newState = !checked
		if (view is Checkable) view.isChecked = newState
		if (!checked) {
			if (!allowMultiple) {
				positionsOf(selectedIds.toTypedArray()).forEach {
					notifyItemChanged(it)
				}
				selectedIds.clear()
			}
			selectedIds.add(id)

		}
		else selectedIds.remove(id)
		notifyItemChanged(position)
		selectionListener.onSelectionChanged(selectedIds, item)
	}

	/**
	 * Clear the selected items.
	 */
	fun clearSelection() {
		selectionActive = false
		positionsOf(selectedIds.toTypedArray()).forEach {
			notifyItemChanged(it)
		}
		selectedIds.clear()
	}

	/**
	 * Get the currently selected items.
	 */
	@Suppress("unused")
	fun getSelectedItems(): List<T> = itemsWithIds(this.selectedIds)

	protected fun bindViewHolder(selectableViewHolder: CheckableHolder, id: Long, position: Int, siv: SelectableImageView?) {
		val checked = selectedIds.contains(id)
		val itemView: View = selectableViewHolder.itemView
		if (itemView is Checkable) itemView.isChecked = checked
		selectableViewHolder.setChecked(checked)
		siv?.setChecked(checked)
		siv?.setOnClickListener {
			val currentPosition = selectableViewHolder.adapterPosition
			if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
			val item = this.items[currentPosition]
			val isSelectable = selectionListener.isSelectable(item)
			if (!isSelectable) {
				when (selectionMode) {
					SelectionMode.LongCLickToSwitchSelectionMode -> toggleItem(itemView, item, currentPosition)
					SelectionMode.SingleClickSelect -> selectItem(itemView, item, currentPosition)
				}
			}
		}
		bindClick(itemView, id, position)
	}

	/**
	 * Remove the items matching the given ids.
	 *
	 * @param ids the ids to check for.
	 */
	fun removeItems(ids: Array<Long>) {
		// remove from the highest position down so the remaining positions stay valid
		positionsOf(ids).sortedDescending().forEach {
			this.items.removeAt(it)
			notifyItemRemoved(it)
		}
		selectedIds.removeAll(ids.asList())
		selectionListener.onSelectionChanged(selectedIds, null)
	}

	/**
	 * The selection listener interface.
	 */
	interface SelectionListener<T> {
		/**
		 * Called when a selectable item was click and the selection is not active.
		 *
		 * @param id the item id associated with the clicked item.
		 */
		fun onItemClicked(id: Long)

		/**
		 * Called when an item changed its selection state. The item might be [Nullable] - If an item was removed.
		 *
		 * @param selectedIds the ids of selected items.
		 * @param item the selected item.
		 */
		fun onSelectionChanged(selectedIds: Set<Long>, item: T?)

		/**
		 * If true the item cannot be selected.
		 *
		 * @param item the item to check for.
		 * @return true, if the item is not selectable.
		 */
		fun isSelectable(item: T): Boolean
	}

	enum class SelectionMode {
		LongCLickToSwitchSelectionMode, SingleClickSelect
	}
}
