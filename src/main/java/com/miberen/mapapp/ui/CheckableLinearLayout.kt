/*
 * Keeps its own checked flag on a LinearLayout so the whole row can act as a Checkable. The only
 * writers of the flag are setChecked and toggle. Each real change refreshes the drawable state,
 * which lets onCreateDrawableState add state_checked for state-list backgrounds. The new value is
 * then copied to the optional checker button and reported to the listener.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.CompoundButton
import android.widget.LinearLayout

/**
 * A LinearLayout that implements the Checkable-Interface. It keeps its own checked
 * state and passes changes on to an optional [checker] button and listener.
 *
 */
class CheckableLinearLayout(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs), Checkable {

    private var checked = false
    var checker: CompoundButton? = null

    var onCheckedChangedListener: OnCheckedChangedListener? = null

    override fun isChecked(): Boolean {
        return checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for one spare slot so mergeDrawableStates has room to append state_checked without
        // overflowing the array.
        val drawableState: IntArray = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, checkedStateSet)
        }
        return drawableState
    }

    override fun setChecked(checked: Boolean) {
        // Only a real change does any work, so repeating the current value neither redraws nor
        // updates checker nor calls the listener again.
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
            checker?.isChecked = checked
            onCheckedChangedListener?.onCheckedChanged(checked)
        }

    }

    override fun toggle() {
        // Goes through setChecked so a toggle gets the same refresh, checker update and listener
        // call.
        this.isChecked = !this.checked
    }

    interface OnCheckedChangedListener {
        fun onCheckedChanged(checked: Boolean)
    }

    companion object {
        private val checkedStateSet: IntArray = intArrayOf(android.R.attr.state_checked)
    }
}
