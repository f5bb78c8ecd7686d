package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout

/**
 * A custom view that implements the `Checkable` interface and
 * `delegates` all methods to a another checkable view that should be
 * a child of this view and has the tag `checker`.
 *
 */
class CheckableDelegateView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), Checkable {

    private var checkable: Checkable? = null

    private fun resolveCheckable(): Checkable {
        if (checkable == null) {
            checkable = (findViewWithTag<View>("checker")).apply {
                isFocusable = false
                isClickable = false
            } as Checkable
        }
        return checkable!!
    }

    override fun isChecked(): Boolean = resolveCheckable().isChecked

    override fun setChecked(checked: Boolean) = resolveCheckable().setChecked(checked)

    override fun toggle() = resolveCheckable().toggle()

    companion object
}
