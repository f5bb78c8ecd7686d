/*
 * Base fragment that inflates a layout with a multi-choice ListView and empty text and keeps a
 * contextual action mode in step with the checked rows. onSaveInstanceState stores the checked
 * positions and onActivityCreated reads them back. onResume then rechecks them and restarts the
 * mode. Subclasses supply the callback through createActionModeCallback, and non-pro installs get
 * a banner added in onCreateView and destroyed in onDestroyView.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment

/**
 * Base class for fragments showing checkable list items with a contextual action menu.
 */
abstract class CheckableListFragment protected constructor(
    private val layoutResId: Int,
    protected var emptyTextResId: Int
) : Fragment(), AdapterView.OnItemClickListener {

    /**
     * get the listview's checked item IDs
     */
    val checkedItemIds: LongArray
        get() = listView.checkedItemIds

    /**
     * Abstract method to get the concrete sub-classe's ActionMode.Callback instance.
     */
    abstract fun createActionModeCallback(): ActionMode.Callback?

    /**
     * Both views are set in onCreateView; reading them, or checkedItemIds, before that throws.
     */
    lateinit var listView: ListView
    lateinit var tvEmpty: TextView

    /**
     * Positions restored from the saved bundle; null when nothing was saved, which makes onResume
     * finish the action mode.
     */
    private var checkedPositions: IntArray? = null

    private var adManager: AdController? = null

    protected var actionMode: ActionMode? = null
    protected var finishActionModeOnDestroy: Boolean = true
        private set

    /**
     * Snapshot of the constructor value, so it keeps the original id even if emptyTextResId is
     * reassigned later.
     */
    protected val defaultEmptyTextResId: Int = emptyTextResId

    protected var multiSelect: Boolean = true

    /**
     * When false, onResume neither rechecks saved positions nor touches the action mode.
     */
    var restoreCheckedOnResume: Boolean = true
    
    protected fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    /**
     * Starts the action mode if items are checked and updates its title, or finishes it if none are checked.
     */
    protected open fun updateActionMode() {
        val checkedIds = checkedItemIds
        if (checkedIds.isNotEmpty()) {
            // An existing mode is reused, so repeated checks only refresh it. For example, three
            // checked rows set the title to 3 and invalidate the menu, which re-runs
            // onPrepareActionMode.
            if (actionMode == null)
                actionMode = createActionModeCallback()?.let {
                    (activity as AppCompatActivity).startSupportActionMode(it)
                }
            actionMode?.let {
                val count = checkedIds.size
                it.title = count.toString()
                it.invalidate()
            }
        } else
            finishActionMode()
    }

    /** Called when the checked rows change; keeps the action mode in step. */
    protected open fun onSelectionChanged() {
        updateActionMode()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        savedInstanceState?.let { bundle ->
            if (bundle.containsKey("bkey.checked.pos"))
                checkedPositions = bundle.getIntArray("bkey.checked.pos")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(layoutResId, container, false)
        listView = view.findViewById(android.R.id.list)
        listView.setOnItemClickListener(this)
        // Multiple choice mode keeps a per-row checked state, which checkedItemIds and
        // onSaveInstanceState read.
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        tvEmpty = view.findViewById(android.R.id.empty)
        tvEmpty.setText(emptyTextResId)
        listView.emptyView = tvEmpty

        activity?.let { ctx ->
            if (!AppUtils.isProVersion(ctx.application)) {
                val appContext = ctx.applicationContext
                // A banner is added only when a helper is created and the layout holds the
                // container view.
                adManager = MapSettings.getSpecifics(appContext).createConfigHelper(appContext)
                adManager?.let { aMan ->
                    view.findViewById<LinearLayout>(ResourceIds.resIdd)?.let { adContainer ->
                        aMan.addBanner(ctx, adContainer, null)
                    }

                }
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        if (finishActionModeOnDestroy)
            finishActionMode()

        val ctx = activity
        if (ctx != null) adManager?.let { it.onDestroy(ctx) }
    }

    override fun onResume() {
        super.onResume()
        if (!restoreCheckedOnResume) return

        // Positions are rechecked before updateActionMode so the mode sees the restored selection.
        // An empty saved array rechecks nothing and leaves the mode as it is.
        checkedPositions.let { checkedPositionsInternal ->
            if (checkedPositionsInternal != null) {
                for (checkPos in checkedPositionsInternal) {
                    listView.setItemChecked(checkPos, true)
                }
                if (checkedPositionsInternal.isNotEmpty()) {
                    updateActionMode()
                }
                checkedPositions = IntArray(0)
            } else {
                finishActionMode()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val checked = listView.checkedItemPositions
        val cnt = checked.size()
        if (cnt <= 0) {
            outState.remove("bkey.checked.pos")

        } else {
            val checkedPositions = ArrayList<Int>()
            for (i in 0 until cnt) {
                // The sparse array may hold false entries, so only true ones are kept; for
                // example, {2:true, 5:false} saves [2].
                if (checked.valueAt(i)) {
                    val checkedPos = checked.keyAt(i)
                    checkedPositions.add(checkedPos)
                }
            }
            outState.putIntArray("bkey.checked.pos", checkedPositions.toIntArray())
        }
    }

    companion object {}

    /**
     * Generic action mode base class.
     * @param items Optional list of menu item IDs.
     */
    abstract inner class ActionModeCallback(protected val items: List<Number>? = null) :
        ActionMode.Callback {

        /**
         * Unchecking every row keeps the list in agreement with the null actionMode, so the next
         * check starts a new mode.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            val cnt = listView.count

            for (i in 0 until cnt) {
                listView.setItemChecked(i, false)
            }

            actionMode = null
        }

        /**
         * The menu items given by [items] are only enabled if exactly one list item is checked.
         * This can be used to restrict the usage of these items to single items.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the framework the menu was not changed.
            if (items == null)
                return false

            val checkedItemsCnt = checkedItemIds.size

            for (mid in items) {
                // Ids not in the menu are skipped; for example, two checked rows disable every
                // listed item.
                menu.findItem(mid.toInt())?.let { minfo ->
                    minfo.isEnabled = checkedItemsCnt == 1
                }
            }

            return true
        }
    }
}
