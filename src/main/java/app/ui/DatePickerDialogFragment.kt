/*
 * Shows a date picker set to the epoch-millisecond "data_ts" argument, or to the current time when
 * that argument is absent. It hands the picked date back to the target fragment through
 * onActivityResult with RESULT_OK and a "data_ts" extra in epoch milliseconds.
 */
package app.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class DatePickerDialogFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The containsKey check means a stored value of 0 is still used as a real timestamp rather
        // than falling back to now.
        val ts = if (arguments?.containsKey("data_ts") == true) {
            arguments!!.getLong("data_ts")
        } else System.currentTimeMillis()

        val c = Calendar.getInstance()
        c.timeInMillis = ts

        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        return DatePickerDialog(requireContext(), this, year, month, day)
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // Without a target fragment the picked date is silently dropped.
        if (targetFragment != null) {
            // The Calendar starts at the current moment and only year, month and day are replaced,
            // so the returned timestamp keeps the current time of day; month is zero-based, as the
            // picker delivers it.
            val c = Calendar.getInstance()
            c[Calendar.YEAR] = year
            c[Calendar.MONTH] = month
            c[Calendar.DAY_OF_MONTH] = dayOfMonth
            val data = Intent().apply {
                putExtra("data_ts", c.time.time)
            }
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
        }
    }

    companion object
}
