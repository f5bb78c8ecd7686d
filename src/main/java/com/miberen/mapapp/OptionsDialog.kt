/*
 * Shows a dialog that lists options picked from the tracking service's state flags, with an icon
 * and text on each row. onCreateDialog calls buildOptions first, which fills the list and may set
 * okOnly. okOnly then chooses the buttons, so buildOptions must run before that check. With okOnly
 * set, the dialog shows only OK plus the info view. Otherwise Cancel dismisses the dialog and the
 * positive button asks the hosting TileMapActivity to stop tracking and exit.
 */
package com.miberen.mapapp

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.util.BitFlags
import app.util.DeviceUtils
import app.util.logExceptionWithTag

class OptionsDialog : DialogFragment() {

    /**
     * Basically, a simple implementation of [ListAdapter] so we are able to use custom layout
     * for each entry in the list.
     */
    private class OptionAdapter(context: Context, private val inflater: LayoutInflater, items: ArrayList<Int>) : ArrayAdapter<Int>(context, -1, items) {

        /**
         * Each call inflates a new row and sets its icon and text from the option value. Only 128,
         * 512, 1024 and 4096 have branches; any other value, such as the 16 that buildOptions can
         * add, keeps the layout's own content.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val ll = inflater.inflate(R.layout.options_list_item, parent, false)

            val ivIcon = ll.findViewById<ImageView>(R.id.iv_icon)
            val tvOption = ll.findViewById<TextView>(R.id.tv_option)

            when (getItem(position)!!) {
                128 -> {
                    ivIcon.setImageResource(R.drawable.ic_find_places)
                    tvOption.setText(R.string.find_places)
                }
                512 -> {
                    ivIcon.setImageResource(R.drawable.ic_ntrip_info)
                    tvOption.setText(R.string.ntripsource_info_range_request)
                }
                1024 -> {
                    ivIcon.setImageResource(R.drawable.ic_checkpoint)
                    tvOption.setText(R.string.get_next_checkpoint)
                }
                4096 -> {
                    ivIcon.setImageResource(R.drawable.ic_route_start)
                    tvOption.setText(R.string.btn_start_name)
                }
            }

            return ll
        }
    }

    companion object {
        /**
         * True when hasFlags matches 384; otherwise the result for 5632, which is the sum of 512,
         * 1024 and 4096, the values buildOptions tests in its second branch.
         */
        fun isValidFlags(flags: Int): Boolean {
            return if (BitFlags.hasFlags(flags, 384)) {
                true
            } else BitFlags.hasFlags(flags, 5632)
        }
    }

    /**
     * Written by buildOptions and read straight after it in onCreateDialog; nothing here resets it
     * to false.
     */
    private var okOnly: Boolean = false

    private fun buildOptions(): ArrayList<Int> {
        val options = ArrayList<Int>()
        try {
            // A host activity of another type makes this cast throw, and the catch then logs it,
            // leaving the list empty. A missing activity or service is treated as state 0.
            val act = activity as TileMapActivity?
            val state = act?.getTrackingService()?.state ?: 0

            // Example: a state matching 384 gives just [128] and sets okOnly. Otherwise 512, 1024
            // and 4096 are added in that order when matched, then 16 when the state matches 54.
            if (BitFlags.hasFlags(state, 384)) {
                options.add(128)
                okOnly = true
            } else {
                if (BitFlags.hasFlags(state, 512)) {
                    options.add(512)
                }
                if (BitFlags.hasFlags(state, 1024)) {
                    options.add(1024)
                }
                if (BitFlags.hasFlags(state, 4096)) {
                    options.add(4096)
                }
                if (BitFlags.hasFlags(state, 54)) {
                    options.add(16)
                }
            }
        } catch (e: Exception) {
            logExceptionWithTag(e)
        }
        return options
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val ctx = requireContext()

        val builder = AlertDialog.Builder(ctx)
        val layoutInflater = act.layoutInflater
        val ll = layoutInflater.inflate(R.layout.opts_list, null)

        builder.setView(ll)

        val lv = ll.findViewById<ListView>(R.id.lv)
        lv.adapter = OptionAdapter(builder.context, layoutInflater, buildOptions())

        if (okOnly) {
            builder.setPositiveButton(android.R.string.ok, null)
            ll.findViewById<View>(R.id.tv_info).visibility = View.VISIBLE
        } else {
            builder.setNegativeButton(getString(android.R.string.cancel), null)
            builder.setPositiveButton(getString(R.string.stop_and_exit)) { _, _ ->
                onPositiveClick(this@OptionsDialog)
            }
        }
        return builder.create()
    }

    /**
     * Stops only when the activity exists, is not finishing or destroyed, and is a
     * TileMapActivity; in any other case the click just dismisses.
     */
    private fun onPositiveClick(owner: OptionsDialog) {
        val ais = owner.activity
        if (ais != null) {
            if (!ais.isFinishing && !DeviceUtils.isActivityDestroyed(ais)) {
                if (ais is TileMapActivity) {
                    ais.stopTrackingAndExit()
                }
            }
        }
    }
}
