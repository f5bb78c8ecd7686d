package com.miberen.mapapp.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Custom implementation of an ViewHolder that supports a check-state.
 */
abstract class CheckableHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var checked = false
    fun setChecked(checked: Boolean) {
        onCheckedChanged(checked)
        this.checked = checked
    }

    protected abstract fun onCheckedChanged(checked: Boolean)
}
