/*
 * Builds and runs the row or column of datafield views overlaid on the map. The count comes from
 * computeLayout and the orientation from a boolean resource, both read in init. bind hands the
 * views to a GroupController through a mode-specific DefaultFieldsSet and starts a main-thread
 * handler loop that refreshes location state every second. The loop stops on pause, when the view
 * is set GONE, or from the popup menu's hide and reload items. Long-pressing a field opens a popup
 * menu whose items edit, act on, select, reload or hide the datafields.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.compose.runtime.internal.StabilityInferred
import com.miberen.mapapp.DefaultFieldsSet.GeneralFieldsSet
import com.miberen.mapapp.DefaultFieldsSet.GotoFieldsSet
import com.miberen.mapapp.DefaultFieldsSet.LocateMeFieldsSet
import com.miberen.mapapp.DefaultFieldsSet.NavigationFieldsSet
import com.miberen.mapapp.DefaultFieldsSet.P2PRouteFieldsSet
import com.miberen.mapapp.MapModes.ViewMode
import app.ui.MultiChoiceDialog
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.ViewAnimations

/**
 * `LinearLayout` container holding the datafield views shown on top of the map.
 */
@StabilityInferred(parameters = 0)
class OnMapDatafieldContainer(context: Context, attr: AttributeSet) : LinearLayout(context, attr), View.OnClickListener {

    /**
     * Result of computeLayout: how many datafield views to create, a per-field pixel size, and
     * whether they stack vertically.
     */
    class LayoutSpec {
        var count: Int = 0
        var size: Int = 0
        var vertical: Boolean = false
    }

    companion object {
        /**
         * A static function to compute layout parameters.
         *
         * @param ctx the `Context`.
         * @return a [LayoutSpec] instance.
         */
        fun computeLayout(ctx: Context): LayoutSpec {
            // Example: a 1080 px wide screen, horizontal and not large UI, gives 1080 / 4 = 270,
            // then 270 * 0.75 = 202.5, truncated to 202, with 3 fields. Vertical gives 1080 / 6 =
            // 180 with 5 fields, or 6 with large UI.
            val res = ctx.resources

            val result = LayoutSpec()

            result.vertical = res.getBoolean(AppRes.BoolResources.vertical_datafields)
            val largeUi = res.getBoolean(BoolRes.large_ui)
            val screenWidth = DeviceUtils.getScreenSize(ctx).x
            if (result.vertical) {
                result.size = (screenWidth / if (largeUi) 6f else 6f).toInt()
                result.count = if (largeUi) 6 else 5
            } else {
                result.size = (screenWidth / if (largeUi) 6f else 4f).toInt()
                result.size = (result.size * 0.75f).toInt()
                result.count = if (largeUi) 4 else 3
            }

            return result
        }

        /**
         * Forwards a tap on a datafield to its parent's click handling, so the child does not
         * consume it.
         */
        private fun performParentClick(v: View) {
            val p = v.parent as View
            p.performClick()
        }

        /**
         * Always returns true so the long press is consumed and no click follows it.
         */
        private fun onChildLongClick(od: OnMapDatafieldContainer, v: View): Boolean {
            od.showPopupMenu(v)
            return true
        }

        private fun onMenuItemSelected(
            act: AppCompatActivity,
            h: GroupController,
            od: OnMapDatafieldContainer,
            menu: PopupMenu,
            mi: MenuItem,
        ): Boolean {

            // The ids match those added in showPopupMenu; an unknown id returns false so the menu
            // leaves it unhandled.
            when (mi.itemId) {
                1 -> {
                    GroupDialogHelper.showEditDialog(act, h, od.selectedPosition, 2310)
                    return true
                }

                2 -> {
                    h.performMenuAction(od.selectedPosition)
                    return true
                }

                // Clears pending ticks before reloading and sends exactly one new tick, so only
                // one one-second refresh chain runs afterwards.
                3 -> {
                    menu.dismiss()
                    od.handler.removeMessages(1)
                    h.reloadFieldIds()
                    od.handler.sendEmptyMessage(1)
                    return true
                }

                4 -> {
                    od.showSelectionDialog()
                    return true
                }

                // Hiding also stops the refresh loop; a later bind or refresh restarts it.
                5 -> {
                    od.handler.removeMessages(1)
                    od.hidePositionInfo()
                    return true
                }
            }

            return false
        }
    }

    /**
     * Set only by showPositionInfo and hidePositionInfo, so it can differ from the actual View
     * visibility.
     */
    var shown = false
        private set

    /** Controller of the datafields. */
    var datafieldController: GroupController? = null
        private set

    /**
     * Set in bind. It stays null until then, and showPopupMenu returns early while it is null.
     */
    private var activity: AppCompatActivity? = null

    /**
     * Index of the long-pressed field in the controller, captured before the popup opens so that
     * menu actions act on that field.
     */
    private var selectedPosition = 0

    /**
     * Message 1 is a self-rescheduling tick: each handling refreshes location state and queues the
     * next one 1000 ms later. Because `and` binds tighter than `==`, any odd `what` value triggers
     * it.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what and 1 == 1) {
                datafieldController?.updateLocationState()
                sendEmptyMessageDelayed(1, 1000)
            }
        }
    }

    /**
     * The edge used for sliding the view in and out; `null` fades it instead.
     */
    internal var positionInfo: ViewAnimations.Edge? = null

    /**
     * The inflated datafield views, in on-screen order. The same list is passed to every fields
     * set that createAdapter builds.
     */
    private val datafieldViews = ArrayList<View>()

    /**
     * Mode of the current adapter. bind compares against it to decide whether the adapter must be
     * replaced.
     */
    private var mode: ViewMode = ViewMode.Undefined

    /**
     * Private helper function to create the fields set based on the given `ViewMode`.
     *
     * @param viewMode The `ViewMode` to create the fields set for.
     */
    private fun createAdapter(viewMode: ViewMode): DefaultFieldsSet {

        // Each fields set wraps this shared list rather than a copy, so all of them address the
        // same views. Undefined and unlisted modes fall back to GeneralFieldsSet.
        val datafields = datafieldViews

        return when (viewMode) {
            ViewMode.Goto -> GotoFieldsSet(context, datafields)
            ViewMode.P2PRouteNavigation -> P2PRouteFieldsSet(context, datafields)
            ViewMode.Navigation -> NavigationFieldsSet(context, datafields)
            ViewMode.LocateMe -> LocateMeFieldsSet(context, datafields)
            else -> GeneralFieldsSet(context, datafields)
        }
    }

    /**
     * Checks if the view is visible and shown.
     *
     * @return `true` if it is, `false` otherwise.
     */
    fun isShowing(): Boolean {
        // Requires both the View visibility and the shown flag, because a fade or slide can leave
        // them out of step.
        return visibility == VISIBLE && shown
    }

    /**
     * Shows the popupmenu for the clicked datafield.
     *
     * @param v a view.
     */
    private fun showPopupMenu(v: View) {
        // Without an activity or controller there is nothing to show. Returning early here also
        // guarantees both are set when a menu item later runs.
        val currentActivity = activity ?: return
        val localDatafieldController = datafieldController ?: return

        selectedPosition = localDatafieldController.indexOfView(v)
        val popupMenu = PopupMenu(context, v)
        popupMenu.setOnMenuItemClickListener { item ->
            onMenuItemSelected(
                currentActivity,
                localDatafieldController,
                this@OnMapDatafieldContainer,
                popupMenu,
                item
            )
        }

        val menu = popupMenu.menu
        menu.add(Menu.NONE, 1, 0, StringFormatter.getStringWithSuffix(context, StringIds.edit_datafield, "\u2026"))
        // The action item is offered only for optional field types; the other four items are
        // always present, in insertion order.
        if (localDatafieldController.isOptionalType(selectedPosition))
            menu.add(Menu.NONE, 2, 0, StringIds.datafield_action)
        menu.add(Menu.NONE, 4, 0, StringIds.select_datafields)
        menu.add(Menu.NONE, 3, 0, StringIds.reload_datafields)
        menu.add(Menu.NONE, 5, 0, StringIds.hide)

        popupMenu.show()
    }

    /**
     * Shows the datafield selection dialog.
     */
    private fun showSelectionDialog() {
        // Reached only from the popup menu, which exists only after the activity and controller
        // are set, so the `!!` calls hold there.
        val pfc = datafieldController!!
        val availableFields = pfc.availableFieldIds
        val fids = ArrayList<Int>()
        val descKeys = ArrayList<String>()
        // Keeps only optional field ids and builds two parallel lists: labels for display and ids
        // as return values, index for index.
        for (fid in availableFields) {
            if (pfc.isOptionalType(fid)) {
                fids.add(fid)
                descKeys.add(GroupController.labels.getLabel(context, fid))
            }
        }
        val size = fids.size
        val ca = descKeys.toTypedArray()
        val fieldIds = IntArray(size)
        for (i in 0 until size)
            fieldIds[i] = fids[i]

        val td = MultiChoiceDialog()
        val b = Bundle()
        val act = activity!!
        b.putString("title", act.getString(StringIds.datafield_selection))
        b.putString("bt.pos.txt", act.getString(StringIds.datafield_selection))
        b.putStringArray("slct.arr", ca)
        b.putIntArray("slct.retvals.arr", fieldIds)
        // The dialog's action value is 4, the same as the id of the menu item that opens it.
        b.putInt("action", 4)
        td.arguments = b
        DialogHelper.showDialog(act, td)
    }

    /**
     * Hides the view.
     */
    fun hidePositionInfo() {
        // With no edge set the view fades; otherwise it slides toward positionInfo.
        if (this.positionInfo == null) {
            ViewAnimations.fadeOut(context, this)
        } else {
            ViewAnimations.slideOut(context, this, positionInfo!!)
        }
        shown = false
    }

    fun bind(activity: AppCompatActivity, service: TrackingService.TrackingBinder, mode: ViewMode) {
        this.activity = activity

        // The first bind creates the controller. Later binds keep it and swap the adapter only
        // when the mode changes, so field state survives a rebind in the same mode.
        if (datafieldController == null) {
            val adapter = createAdapter(mode)
            val inflater = activity.layoutInflater
            datafieldController = GroupController(context, inflater, adapter, this)
        } else if (this.mode != mode) {
            datafieldController?.setAdapter(createAdapter(mode))
        }

        this.mode = mode
        datafieldController?.setService(service)

        // Listeners are reattached on every bind. A tap goes to the parent, and a long press opens
        // the menu for that field.
        for (v in datafieldViews) {
            v.isClickable = true
            v.isLongClickable = true
            v.setOnClickListener { performParentClick(it) }
            v.setOnLongClickListener { onChildLongClick(this@OnMapDatafieldContainer, it) }
        }

        // Starts the one-second refresh loop.
        handler.sendEmptyMessage(1)
    }

    /**
     * Shows the view.
     */
    fun showPositionInfo() {
        if (this.positionInfo == null) {
            ViewAnimations.fadeIn(context, this)
        }
        else {
            ViewAnimations.slideIn(context, this, positionInfo!!)
        }
        shown = true
    }

    fun refresh() {
        handler.sendEmptyMessage(1)
    }

    /**
     * Stops the refresh loop and persists the current field order through the controller.
     */
    fun pause() {
        handler.removeMessages(1)

        if (datafieldController != null) {
            datafieldController?.saveFieldOrder()
        }
    }

    /**
     * Anchors the popup to the parent of the clicked view rather than the view itself.
     */
    override fun onClick(v: View) {
        val p = v.parent as View
        showPopupMenu(p)
    }

    override fun setVisibility(visibility: Int) {
        // Only GONE stops the loop; INVISIBLE keeps ticking.
        if (visibility == GONE) {
            handler.removeMessages(1)
        }
        super.setVisibility(visibility)
    }

    init {
        val res = this.resources
        // Uses the same resource that computeLayout reads, so orientation and layout spec agree.
        if (res.getBoolean(AppRes.BoolResources.vertical_datafields)) { // vertical
            this.orientation = VERTICAL
        } else {
            this.orientation = HORIZONTAL
        }

        val lSpec = computeLayout(context)
        val datafieldCount = lSpec.count
        // weightSum equals the count and every child gets weight 1, so all fields share the length
        // equally.
        this.weightSum = datafieldCount.toFloat()

        // Spacing goes between fields only: the first field gets no leading margin. A cross-axis
        // margin on the right (vertical) or bottom (horizontal) offsets the strip.
        val size = res.getDimensionPixelOffset(DimenRes.datafield_spacing)
        for (i in 0 until datafieldCount) {
            val v = inflate(context, LayoutRes.datafield_view, null)
            val layoutParams: LinearLayout.LayoutParams
            if (orientation == VERTICAL) {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0)
                layoutParams.topMargin = if (i == 0) 0 else size
                layoutParams.bottomMargin = 0
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = size
                layoutParams.weight = 1f
            } else {
                layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT)
                layoutParams.topMargin = 0
                layoutParams.bottomMargin = size
                layoutParams.leftMargin = if (i == 0) 0 else size
                layoutParams.rightMargin = 0
                layoutParams.weight = 1f
            }

            // Each field gets a unique id so the controller and the framework can tell the
            // inflated copies apart.
            v.id = generateViewId()

            addView(v, layoutParams)
            datafieldViews.add(v)
        }
    }
}
