/*
 * Shows a list of strings as checkboxes and reports the checked entries when the user confirms or,
 * in timed mode, when a countdown runs out. All configuration comes from the arguments read in
 * onCreateView, which must hold the "slct.arr" items and may hold return values, initial states, a
 * title, button text and the countdown start. Checked positions are mapped through the optional
 * return values and passed, with the action code, to onMultiSelect on the target fragment or else
 * on the activity. The countdown is a main-looper Handler that posts itself every second and holds
 * the dialog only weakly.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import AppRes.CommonStrings
import java.lang.ref.WeakReference
import kotlin.math.min

class TimedMultiChoiceDialogFragment : DialogFragment() {

    private lateinit var listView: ListView

    /**
     * Values reported in place of list positions; when set, there is exactly one entry per item.
     */
    private var returnValues: IntArray? = null

    private lateinit var tvAutoCloseHint: TextView
    private var timer: CountdownHandler? = null
    private var timed: Boolean = false
    /**
     * Seconds remaining in timed mode; CountdownHandler decrements it once per tick and it feeds
     * the hint text.
     */
    var secondsLeft = 10
    /**
     * Caller-chosen code that is passed back unchanged with the selection.
     */
    private var action: Int = 0
    private var autoCloseTextResId = R.string.on_timeout_sel_all_and_close_fmt_i

    private fun sendSelection() {
        val checkedItemPositions = listView.checkedItemPositions

        val arr = mutableListOf<Int>()
        // checkedItemPositions can also hold entries whose value is false, so only the keys with a
        // true value are collected.
        for (i in 0 until checkedItemPositions.size()) {
            val checked = checkedItemPositions.valueAt(i)
            if (checked) {
                arr.add(checkedItemPositions.keyAt(i))
            }
        }

        // Maps each checked position to its return value, or keeps the position when none were
        // given; for example, positions 0 and 2 with return values [5, 7, 9] give [5, 9].
        val _arr = IntArray(arr.size) { idx -> returnValues?.get(arr[idx]) ?: arr[idx] }

        when {
            // The target fragment takes precedence; if neither it nor the activity is an
            // SrtmElevationSource, the selection goes nowhere.
            targetFragment is MultiChoiceListener -> (targetFragment as MultiChoiceListener).onMultiSelect(action, _arr)
            activity is MultiChoiceListener -> (activity as MultiChoiceListener).onMultiSelect(action, _arr)
        }
    }

    private fun buildHintText(): String = getString(autoCloseTextResId, secondsLeft)

    private fun cancelTimer() {
        // The flag stops a tick already in progress from acting, and removing message 0 drops the
        // one still pending.
        timer?.setCancelled(true)
        timer?.removeMessages(0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = arguments ?: throw IllegalStateException("No arguments set!")

        if (!args.containsKey("slct.arr"))
            throw IllegalStateException("No selectables given!")

        timed = args.getBoolean("timed", false)
        if (args.containsKey("startTime")) {
            secondsLeft = args.getInt("startTime", secondsLeft)
        }
        if (args.containsKey("autoCloseResId")) {
            autoCloseTextResId = args.getInt("autoCloseResId")
        }
        action = args.getInt("action")

        val rootView = inflater.inflate(R.layout.dlg_multi_select, container, false)

        // title
        if (args.containsKey("title")) rootView.findViewById<TextView>(R.id.tv).text = args.getString("title")

        listView = rootView.findViewById(R.id.lv)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        tvAutoCloseHint = rootView.findViewById(R.id.tv_autoclose_hint)
        if (timed) {
            tvAutoCloseHint.text = buildHintText()
        } else {
            tvAutoCloseHint.visibility = View.GONE
        }

        val items = args.getStringArray("slct.arr")!!

        if (args.containsKey("slct.retvals.arr")) {
            val retVals = args.getIntArray("slct.retvals.arr")
            // A return value array must match the items one to one, or the view is not built.
            if (retVals == null || retVals.size != items.size) throw IllegalArgumentException("return values not valid!")

            returnValues = retVals
        }

        listView.adapter = MultiChoiceAdapter(requireContext(), items)
        if (args.containsKey("slct.states.arr")) {
            val states = args.getBooleanArray("slct.states.arr")!!
            // Only the overlapping range is applied, so a shorter states array leaves later items
            // unchecked and extra states are ignored.
            for (i in 0.until(min(items.size, states.size))) listView.setItemChecked(i, states[i])
        } else {
            // Without states, every item starts checked.
            for (i in items.indices) listView.setItemChecked(i, true)
        }
        if (!args.containsKey("slct.states.arr")) listView.setItemChecked(0, true)

        val btPos = rootView.findViewById<Button>(R.id.bt_pos)
        btPos.text = if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(CommonStrings.select)
        btPos.setOnClickListener {
            // The selection is sent before dismissing, and onDestroy then stops any pending
            // countdown.
            sendSelection()
            dismiss()
        }

        rootView.findViewById<Button>(R.id.bt_neg).setOnClickListener {
            cancelTimer()
            dismiss()
        }

        if (timed) {
            timer = CountdownHandler(this)
            // The first tick comes after one second, and each tick schedules the next.
            timer?.sendEmptyMessageDelayed(0, 1000)
        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelTimer()
    }

    private class MultiChoiceAdapter(ctx: Context, items: Array<String>) :
        ArrayAdapter<String>(ctx, -1, items) {

        private val inflater = LayoutInflater.from(ctx)

        override fun getView(pos: Int, cv: View?, parent: ViewGroup): View {
            lateinit var result: View
            val holder: ViewHolder
            // Views are recycled with a ViewHolder kept in the tag, so a reused view skips the
            // inflate and the lookup.
            if (cv == null) {
                result = inflater.inflate(R.layout.li_multi_select, parent, false)
                holder = ViewHolder()
                holder.tv = result.findViewById(android.R.id.text1)
                result.tag = holder
            } else {
                result = cv
                holder = cv.tag as ViewHolder
            }

            getItem(pos)?.also { item -> holder.tv.text = item }

            return result
        }

        private class ViewHolder {
            lateinit var tv: CheckBox
        }
    }

    private class CountdownHandler(dlg: TimedMultiChoiceDialogFragment) : Handler(Looper.getMainLooper()) {

        /**
         * Held weakly so that queued messages do not keep a closed dialog alive; once it has been
         * collected, a tick does nothing and schedules no further tick.
         */
        private val dialogRef: WeakReference<TimedMultiChoiceDialogFragment?> = WeakReference(dlg)
        private var cancelled = false

        fun setCancelled(cancelled: Boolean) {
            this.cancelled = cancelled
        }

        override fun handleMessage(msg: Message) {
            if (cancelled) return

            dialogRef.get()?.also { dlg ->
                dlg.secondsLeft--
                if (dlg.secondsLeft <= 0) {
                    removeMessages(0)
                    dlg.sendSelection()
                    dlg.dismiss()
                } else {
                    dlg.tvAutoCloseHint.text = dlg.buildHintText()
                    sendEmptyMessageDelayed(0, 1000)
                }
            }
        }
    }

    companion object
}
