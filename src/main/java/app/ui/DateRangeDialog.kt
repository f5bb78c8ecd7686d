/*
 * Shows a dialog with two tappable dates, a start and an end, each opening a date picker seeded
 * from the timestamps passed as "start_ts" and "end_ts" arguments. The picker reports back through
 * onActivityResult, where request code 169 or 170 decides which text view gets the formatted date.
 * On OK the range is read back by parsing both text views, then sent to the target fragment as
 * "start_ts" and "end_ts" extras under its request code. onCreate must run before onCreateDialog,
 * because the formatter it creates fills the views.
 */
package app.ui

import app.util.DateFormatter

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.DialogFragment

import com.miberen.mapapp.AppLayouts
import com.miberen.mapapp.ResourceIds

@StabilityInferred(parameters = 0)
class DateRangeDialog: DialogFragment() {

    private lateinit var tvDateStart: TextView
    private lateinit var tvDateEnd: TextView

    /**
     * These are the initial timestamps from the arguments, or 0 when absent. Only onCreate sets
     * them, so a picked date changes the text view but not these fields.
     */
    private var startTs = 0L
    private var endTs = 0L

    private lateinit var dateUtils: DateFormatter

    private fun openStartDatePicker(view: View) {
        val df = DatePickerDialogFragment()

        val args = Bundle()
        args.putLong("data_ts", this.startTs)
        df.arguments = args

        // Request code 169 marks the start picker, and onActivityResult uses it to route the
        // picked date to tvDateStart.
        df.setTargetFragment(this, 169)
        df.show(parentFragmentManager, "datepicker")
    }

    private fun openEndDatePicker(view: View) {
        val df = DatePickerDialogFragment()

        val args = Bundle()
        args.putLong("data_ts", this.endTs)
        df.arguments = args

        // Request code 170 routes the picked date to tvDateEnd.
        df.setTargetFragment(this, 170)
        df.show(parentFragmentManager, "datepicker")

    }

    /**
     * Does nothing when no target fragment is set. The sent values come from the displayed text,
     * so they depend on the formatter parsing back what it formatted.
     */
    private fun submitRange(di: DialogInterface, i: Int) {
        targetFragment?.let {
            val intent = Intent()
            intent.putExtra("start_ts", parseTimestamp(tvDateStart))
            intent.putExtra("end_ts", parseTimestamp(tvDateEnd))
            it.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
        }
    }

    private fun parseTimestamp(tv: TextView): Long {
        return dateUtils.parseDate(tv.text.toString())
    }

    private fun showTimestamp(tv: TextView, ts: Long) {
        tv.text = dateUtils.formatDate(ts)
    }

    /**
     * Get the response back from the date picker...
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // Falls back to 0 when the picker sends no "data_ts". Request codes other than 169 and
            // 170 are ignored.
            val ts: Long = data!!.getLongExtra("data_ts", 0L)
            when (requestCode) {
                169 -> { showTimestamp(tvDateStart, ts)}
                170 -> { showTimestamp(tvDateEnd, ts) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startTs = arguments?.getLong("start_ts") ?: 0L
        endTs = arguments?.getLong("end_ts") ?: 0L

        dateUtils = DateFormatter(requireContext())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = this.requireActivity()
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater

        // The text views must be looked up here, before showTimestamp or any click handler uses
        // them.
        val view = inflater.inflate(AppLayouts.dateRangeDialog, null, false)

        tvDateStart = view.findViewById(ResourceIds.tvDateStart)
        tvDateEnd = view.findViewById(ResourceIds.tvDateEnd)


        showTimestamp(tvDateStart, startTs)
        tvDateStart.setOnClickListener { openStartDatePicker(it) }

        showTimestamp(tvDateEnd, endTs)
        tvDateEnd.setOnClickListener { openEndDatePicker(it) }

        builder.setView(view)

        builder.setTitle("Specify a range")

        builder.setPositiveButton(
            android.R.string.ok
        ) { di: DialogInterface, i: Int ->
            submitRange(di, i)
        }

        return builder.create()
    }

}
