/*
 * A dialog fragment shows named groups of strings in an expandable list and reports the chosen
 * entries' return values to the hosting activity through Callback. GroupData carries the groups,
 * their child labels and a parallel list of ReturnValue objects through the fragment arguments as
 * a Parcelable. ExpandableAdapter reads its flattened lists, and a click's group and child
 * positions index the same lists to find the value to report. In single-select mode a click
 * reports at once and dismisses. In multi-select mode clicks toggle checks, and the positive
 * button, enabled only once enough items are checked, reports them all.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import app.util.DeviceUtils
import app.util.LogUtil

import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds

/**
 * Dialog providing an expandable list view as content.
 *
 */
class ExpandableListViewDialogFragment : DialogFragment() {

    /**
     * Interface implemented to receive the users selection(s) of a
     * [ExpandableListViewDialogFragment].
     */
    interface Callback {
        /**
         * Called from single-select mode with the one value at the clicked group and child
         * position.
         */
        fun onItemSelected(action: Int, item: ReturnValue, rtnData: Intent?)
        /**
         * Called from multi-select mode when the positive button is pressed with at least one
         * entry selected.
         */
        fun onItemsSelected(action: Int, items: Array<ReturnValue>, rtnData: Intent?)
    }

    /**
     * Base for the values reported back to Callback; subclasses must be Parcelable because
     * GroupData parcels them inside a Bundle.
     */
    abstract class ReturnValue : Parcelable

    class StringReturnValue(val stringValue: String) : ReturnValue() {

        constructor(parcel: Parcel) : this(parcel.readString()!!)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(stringValue)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR gives the class a static CREATOR field, which is where
         * Android looks up the Parcelable creator.
         */
        companion object CREATOR : Parcelable.Creator<StringReturnValue> {
            override fun createFromParcel(parcel: Parcel): StringReturnValue {
                return StringReturnValue(parcel)
            }

            override fun newArray(size: Int): Array<StringReturnValue?> {
                return arrayOfNulls(size)
            }
        }
    }

    class IntReturnValue(val value: Int) : ReturnValue() {

        constructor(parcel: Parcel) : this(parcel.readInt())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(value)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<IntReturnValue> {
            override fun createFromParcel(parcel: Parcel): IntReturnValue {
                return IntReturnValue(parcel)
            }

            override fun newArray(size: Int): Array<IntReturnValue?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Wraps a map of group names and their children names and also the associated return values.
     */
    class GroupData() : Parcelable {

        /**
         * Any parcel written by writeToParcel is read back through CREATOR and the private Parcel
         * constructor.
         */
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<GroupData> {
                override fun createFromParcel(parcel: Parcel): GroupData {
                    return GroupData(parcel)
                }

                override fun newArray(size: Int): Array<GroupData?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * Each child label becomes its own StringReturnValue; for example {"A": ["x", "y"]}
             * gives group A with children x and y, returning "x" and "y".
             */
            fun fromMap(map: Map<String, List<String>>): GroupData {
                val result = GroupData()
                map.entries.forEach {
                    result.put(it.key, ArrayList(it.value), it.value.map { s -> StringReturnValue(s) }.toCollection(ArrayList()))
                }
                return result
            }
        }

        /**
         * Both maps are keyed by group name and keep insertion order, so groups appear in the
         * order they were put.
         */
        private val childrenMap = LinkedHashMap<String, ArrayList<String>>()
        private val retValuesMap = LinkedHashMap<String, ArrayList<ReturnValue>?>()
        /**
         * Flattened, index-aligned copies of the maps, built lazily by buildLists; they stay null
         * until the first getter call.
         */
        private var groupNames: ArrayList<String>? = null
        private var childLists: ArrayList<ArrayList<String>>? = null
        private var retValueLists: ArrayList<ArrayList<ReturnValue>?>? = null

        private constructor(parcel: Parcel) : this() {
            // The bundle holds two keys per group: the group name and its "_retvals" key (see
            // writeToParcel).
            val bundle = parcel.readBundle(GroupData::class.java.classLoader)
            if (bundle != null) {
                for (key in bundle.keySet()) {
                    val children = bundle.getStringArrayList(key)
                    // A "_retvals" key holds a parcelable list, so getStringArrayList returns null
                    // for it, and only real group keys are restored.
                    if (children != null) {
                        childrenMap[key] = children
                        retValuesMap[key] = bundle.getParcelableArrayList(retValuesKey(key))
                    }
                }
            }
        }

        /**
         * Replacing an existing group name overwrites both its children and its return values,
         * keeping the two maps aligned.
         */
        fun put(groupName: String, children: ArrayList<String>, retValues: ArrayList<ReturnValue>) {
            childrenMap[groupName] = children
            retValuesMap[groupName] = retValues
        }

        private fun buildLists() {
            // Builds only once; groups put after the first getter call are not added to the cached
            // lists.
            if (this.groupNames == null) {
                val size = childrenMap.entries.size
                groupNames = ArrayList(size)
                childLists = ArrayList(size)
                retValueLists = ArrayList(size)

                childrenMap.entries.forEachIndexed { index, entry ->
                    val groupName = entry.key
                    // Index i in all three lists refers to the same group, which is what lets a
                    // click position index the return values.
                    groupNames!!.add(index, groupName)
                    childLists!!.add(index, entry.value)
                    retValueLists!!.add(index, retValuesMap[groupName])
                }
            }
        }

        /**
         * For group "A" the return values are stored under "A_retvals".
         */
        private fun retValuesKey(key: String): String {
            return "${key}_retvals"
        }

        fun getGroupNames(): List<String>? {
            buildLists()
            return groupNames
        }

        fun getChildLists(): List<ArrayList<String>>? {
            buildLists()
            return childLists
        }

        /**
         * Unlike the other getters it does not call buildLists, so it returns null until
         * getGroupNames or getChildLists has run; constructing ExpandableAdapter does that.
         */
        fun getRetValueLists() = retValueLists

        /**
         * Writes every group as two Bundle entries, a string list under its name and the return
         * values under retValuesKey, which the Parcel constructor reads back.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            val bundle = Bundle()
            for (entry in childrenMap.entries) {
                val key = entry.key
                bundle.putStringArrayList(key, entry.value)
                bundle.putParcelableArrayList(retValuesKey(key), retValuesMap[key])
            }
            parcel.writeBundle(bundle)
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * A data class, so equal group and child pairs compare equal, which lets selectedPositions
     * remove an entry on uncheck.
     */
    private data class GroupAndChildPosition(val group: Int, val child: Int)

    /**
     * Read from the "groups" argument in onCreateDialog; null when no arguments were given, which
     * leaves the list empty.
     */
    private var groupData: GroupData? = null
    private var action = 0
    private var returnData: Intent? = null
    private var multiSelect = false
    private lateinit var listView: ExpandableListView
    private lateinit var dialog: AlertDialog
    private lateinit var okButton: Button

    private var hasBackgroundColor = false
    private var backgroundColor = 0
    /**
     * Number of checked entries required before the positive button is enabled in multi-select
     * mode.
     */
    private var minSelections = 1
    private var adapter: ExpandableAdapter? = null
    /**
     * Tracks checked entries by group and child position, since the list view's checked positions
     * are flat indices.
     */
    private val selectedPositions = HashSet<GroupAndChildPosition>()

    /**
     * Creates the adapter before the list uses it; onCreateDialog reads adapter!! right after this
     * call.
     */
    private fun createListView(inflater: LayoutInflater): ExpandableListView {
        adapter = ExpandableAdapter(inflater)
        val view = inflater.inflate(ResourceIdBlockA.expandableListView, null) as ExpandableListView
        view.setItemsCanFocus(false)
        // Single choice is the default; onCreateDialog switches it to multiple when multi-select
        // is requested.
        view.choiceMode = ExpandableListView.CHOICE_MODE_SINGLE
        view.setAdapter(adapter)
        return view
    }

    private fun setBackgroundColor(color: Int) {
        this.hasBackgroundColor = true
        this.backgroundColor = color
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = this.arguments
        // Arguments may be absent entirely, but if any are given they must include "groups".
        require(args == null || args.containsKey("groups")) { "No groups given!" }
        var posBtnTxt = getString(android.R.string.ok)
        var title: String? = null
        if (args != null) {
            if (args.containsKey("returnData")) returnData = args.getParcelable("returnData")
            if (args.containsKey("multislct")) multiSelect = args.getBoolean("multislct")
            if (args.containsKey("minsels")) minSelections = args.getInt("minsels")
            if (args.containsKey("grp0_bg_colot")) setBackgroundColor(args.getInt("grp0_bg_colot"))
            if (args.containsKey("action")) action = args.getInt("action")
            if (args.containsKey("title")) title = args.getString("title")
            // A stored null button text falls back to the platform OK label.
            if (args.containsKey("bt.pos.txt")) posBtnTxt = args.getString("bt.pos.txt") ?: getString(android.R.string.ok)

            groupData = args.getParcelable("groups")
        }

        val context = requireActivity()
        val inflater = context.layoutInflater
        listView = createListView(inflater)

        val builder = AlertDialog.Builder(context)
        builder.setView(listView)
        if (title != null) builder.setTitle(title)

        // Expands every group so that all children are visible when the dialog opens.
        for (groupPos in 0 until adapter!!.groupCount) {
            listView.expandGroup(groupPos)
        }

        listView.setOnChildClickListener { _, v, groupPosition, childPosition, _ ->

            if (multiSelect) {
                // Converts the clicked row to its flat list position, which is what the
                // checked-item methods of the list view use.
                val listViewPos = listView.getPositionForView(v)
                val b = !listView.isItemChecked(listViewPos)
                val gp = GroupAndChildPosition(groupPosition, childPosition)
                if (b)
                    selectedPositions.add(gp)
                else
                    selectedPositions.remove(gp)
                listView.setItemChecked(listViewPos, b)
                // For example, with minSelections 2, checking one entry leaves the button disabled
                // and checking a second enables it; okButton is set in the show listener before
                // any click can happen.
                okButton.isEnabled = listView.checkedItemCount >= minSelections
            } else {
                // Reports only if the hosting activity is alive and implements Callback; the
                // dialog is dismissed in either case.
                if (DeviceUtils.isActivityAlive(activity)) {
                    if (activity is Callback) {
                        // Looks up the clicked entry's return value by group and child index in
                        // the lists aligned by buildLists.
                        val retVal = groupData?.getRetValueLists()?.get(groupPosition)?.get(childPosition)
                        if (retVal != null)
                            (activity as Callback).onItemSelected(action, retVal, returnData)
                        else
                            LogUtil.logMessage("retVal is null !!")
                    }
                }
                dialog.dismiss()
            }

            // Returning true marks the click as handled by this listener.
            true
        }

        if (multiSelect) {
            // Set after createListView's single-choice default so that several rows can be checked
            // at once.
            listView.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE
            builder.setPositiveButton(posBtnTxt) { _, _ ->
                if (context is Callback && selectedPositions.isNotEmpty()) {
                    // Maps each selected position to its return value, skipping any that are
                    // missing; the array follows HashSet iteration order, not list order.
                    context.onItemsSelected(action, selectedPositions.mapNotNull { groupData?.getRetValueLists()?.get(it.group)?.get(it.child) }.toTypedArray(), returnData)
                }
            }
        }
        // Cancel has no listener, so it only closes the dialog without calling Callback.
        builder.setNegativeButton(android.R.string.cancel, null)

        dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        // The positive button exists only once the dialog is shown, so it is fetched here and
        // given its initial enabled state.
        dialog.setOnShowListener {
            okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.isEnabled = listView.checkedItemCount >= minSelections
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Relies on dialog having been assigned in onCreateDialog, since it is lateinit, and
        // applies the outside-touch cancel setting again.
        return super.onCreateView(inflater, container, savedInstanceState).also {
            dialog.setCanceledOnTouchOutside(true)
        }
    }

    /**
     * Reads the group and child lists from groupData once, at construction, which also runs
     * GroupData.buildLists.
     */
    inner class ExpandableAdapter(private val inflater: LayoutInflater) : BaseExpandableListAdapter() {
        private val groups: List<String>? = groupData?.getGroupNames()
        private val children: List<List<String>>? = groupData?.getChildLists()

        override fun getChild(groupPosition: Int, childPosition: Int) = children!![groupPosition][childPosition]

        /**
         * Ids are positions within their group; hasStableIds holds because the lists do not change
         * after construction.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ChildViewHolder
            if (convertView == null) {
                // The child layout depends on multiSelect, so single and multiple choice rows look
                // different.
                view = inflater.inflate(if (multiSelect) ResourceIdBlockA.childItemMultiChoice else ResourceIdBlockA.childItemSingleChoice, parent, false)
                holder = ChildViewHolder()
                holder.textView = view.findViewById(android.R.id.text1)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ChildViewHolder
            }

            holder.textView!!.text = children!![groupPosition][childPosition]

            return view
        }

        /**
         * The non-null assertion holds because the list asks for children only of groups counted
         * by getGroupCount.
         */
        override fun getChildrenCount(groupPosition: Int) = children!![groupPosition].size

        override fun getGroup(groupPosition: Int) = groups!![groupPosition]

        /**
         * With no groupData the count is 0, so no other adapter method dereferences the null
         * lists.
         */
        override fun getGroupCount() = groups?.size ?: 0

        override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: GroupViewHolder
            if (convertView == null) {
                view = inflater.inflate(ResourceIdBlockA.groupItem, parent, false)
                // The color is set only when a view is first inflated; reused views keep it, since
                // every group uses the same color.
                if (hasBackgroundColor)
                    view.setBackgroundColor(backgroundColor)
                holder = GroupViewHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as GroupViewHolder
            }
            holder.textView.text = getGroup(groupPosition).toString()

            return view
        }

        override fun hasStableIds() = true

        override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

        inner class GroupViewHolder(view: View) {
            val textView = view.findViewById<TextView>(ResourceIds.groupTextView)
        }

        inner class ChildViewHolder {
            var textView: TextView? = null
        }
    }
}
