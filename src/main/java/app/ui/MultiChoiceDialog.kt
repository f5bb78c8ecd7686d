/*
 * Lets the user check several strings from "slct.arr" and, on the positive button, sends the
 * checked items as an int array to a MultiChoiceListener, trying the target fragment before the
 * hosting activity. Each checked position is reported as itself or, when "slct.retvals.arr" is
 * given, mapped through that array. Initial check states come from "slct.states.arr" and otherwise
 * every item starts checked.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import AppRes.CommonStrings
import kotlin.math.min

/**
 * Dialog for Multiselection.
 */
class MultiChoiceDialog : DialogFragment() {

    private var action = 0

    /**
     * When set it has the same length as the selectable array, so any checked position indexes it.
     */
    private var retvals: IntArray? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: throw IllegalStateException("No arguments set!")
        if (!args.containsKey("slct.arr")) {
            throw IllegalStateException("No selectables given!")
        }

        val cst = AlertDialog.Builder(activity)
        action = args.getInt("action")

        if (args.containsKey("title")) cst.setTitle(args.getString("title"))

        val arr = args.getStringArray("slct.arr")

        if (args.containsKey("slct.retvals.arr")) {
            val retvalArr = args.getIntArray("slct.retvals.arr")
            // A missing or wrongly sized return-value array rejects the whole dialog instead of
            // being ignored.
            if (retvalArr != null && retvalArr.size == arr!!.size) {
                retvals = retvalArr
            } else {
                throw IllegalArgumentException("return values not valid!")
            }
        }

        val len = arr!!.size
        val slctArr = BooleanArray(len)
        if (args.containsKey("slct.states.arr")) {
            val tArr = args.getBooleanArray("slct.states.arr")!!
            // Only the overlapping part is copied: with 4 items and states [true, false], the
            // result is [true, false, false, false]; extra state entries are ignored.
            val maxLen = min(len, tArr.size)
            for (i in 0 until maxLen) {
                slctArr[i] = tArr[i]
            }
        } else for (i in 0 until len) {
            slctArr[i] = true
        }

        cst.setMultiChoiceItems(arr, slctArr) { dialog, which, isChecked ->
            onMultiChoiceChanged(dialog, which, isChecked)
        }

        val pos = if (args.containsKey("bt.pos.txt")) {
            args.getString("bt.pos.txt")
        } else getString(CommonStrings.ok)
        cst.setPositiveButton(pos) { dialog, which ->
            returnResults(this, dialog, which)
        }
        cst.setNegativeButton(android.R.string.cancel, null)

        return cst.create()
    }

    companion object {

        private fun onMultiChoiceChanged(di: DialogInterface, i: Int, isChecked: Boolean) {
        }

        private fun returnResults(dialog: MultiChoiceDialog, dialogInterface: DialogInterface, which: Int) {
            val ad = dialogInterface as AlertDialog
            // checkedItemPositions can hold false entries for unchecked rows, so only true values
            // are collected, in the array's ascending key order.
            val clArr = ad.listView.checkedItemPositions
            val countLst = mutableListOf<Int>()
            for (i in 0 until clArr.size()) {
                if (clArr.valueAt(i)) {
                    countLst.add(clArr.keyAt(i))
                }
            }
            val retArr = IntArray(countLst.size)
            val retvals = dialog.retvals
            // Example: items 0 to 3 with 1 and 3 checked give [1, 3], or [20, 40] with return
            // values [10, 20, 30, 40].
            for (i in retArr.indices) {
                if (retvals == null) {
                    retArr[i] = countLst[i]
                } else {
                    retArr[i] = retvals[countLst[i]]
                }
            }
            // If neither host implements MultiChoiceListener the result is dropped.
            if (dialog.targetFragment != null && dialog.targetFragment is MultiChoiceListener) {
                (dialog.targetFragment as MultiChoiceListener).onMultiChoiceResult(dialog.action, retArr)
            } else if (dialog.activity is MultiChoiceListener) {
                (dialog.activity as MultiChoiceListener).onMultiChoiceResult(dialog.action, retArr)
            }
        }

        /**
         * Linear search over the array; a null array counts as not containing the value.
         */
        fun contains(ints: IntArray?, value: Int): Boolean {
            if (ints == null) {
                return false
            }
            for (i in ints) {
                if (i == value) return true
            }
            return false
        }
    }
}
