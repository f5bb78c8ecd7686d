/*
 * Shows strings from "slct.arr" as a list and reports the tapped position to a ResultListener,
 * preferring the hosting activity over the target fragment, together with the "action" id and an
 * optional "returnData" intent. Further arguments set the title, a negative button, an info text,
 * a custom theme and whether a tap closes the dialog.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIds

class ListActionDialog : DialogFragment() {

    /**
     * Also the callback type IconPickerDialog reports to; here result is the tapped list position.
     */
    interface ResultListener {
        fun deliverResult(action: Int, result: Int, data: Intent?)
    }

    private var actionId = 0
    private var returnData: Intent? = null
    private var closeAfterClick = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are required; a dialog created without them fails here.
        val args = arguments!!
        if (args.containsKey("action")) {
            actionId = args.getInt("action")
        }
        if (args.containsKey("returnData")) {
            returnData = args.getParcelable("returnData")
        }

        if (args.containsKey("close_after_click")) {
            closeAfterClick = args.getBoolean("close_after_click")
        }

        // -1 means no custom theme, in which case the fragment's own context is used.
        val theme = if (args.containsKey("cst.thm")) {
            args.getInt("cst.thm")
        } else -1

        val context = if (theme == -1) {
            this.context
        } else {
            ContextThemeWrapper(activity, theme)
        }

        val d = AlertDialog.Builder(context)

        if (args.containsKey("title")) d.setTitle(args.getString("title"))
        if (args.containsKey("bt.neg.txt")) d.setNegativeButton(args.getString("bt.neg.txt"), null)

        // Inflating through a cloned inflater applies the themed context to the layout as well.
        val listView = layoutInflater.cloneInContext(context).inflate(ResourceIdBlockA.listActionLayout, null)
        if (args.containsKey("info_text")) {
            val infoText = listView.findViewById<TextView>(ResourceIds.infoText)
            infoText.text = args.getString("info_text")
            infoText.isVisible = true
        }
        // The custom view is attached only when "slct.arr" is given, so without it the info text
        // is not shown either.
        if (args.containsKey("slct.arr")) {
            val lv = listView.findViewById<ListView>(ResourceIds.listView)
            val arr = args.getStringArray("slct.arr")!!
            val adapter = ArrayAdapter(context!!, android.R.layout.simple_list_item_1, arr)
            lv.adapter = adapter
            d.setView(listView)
            // The fragment and activity are captured now and read again inside the click handler.
            val self = this
            val act = activity
            lv.setOnItemClickListener { parent, view, position, id ->
                onListItemClicked(act, self, parent, view, position, id)
            }
        }

        return d.create()
    }

    companion object {

        private fun onListItemClicked(activity: FragmentActivity?, dialog: ListActionDialog, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val listener = when {
                activity is ResultListener -> activity
                dialog.targetFragment is ResultListener -> dialog.targetFragment!! as ResultListener
                else -> null
            }
            // Nothing happens on tap when no listener is found, including no dismiss.
            listener?.let {
                it.deliverResult(dialog.actionId, position, dialog.returnData)
                // With "close_after_click" false the dialog stays open for further taps.
                if (dialog.closeAfterClick) {
                    dialog.dialog?.dismiss()
                }
            }
        }
    }
}
