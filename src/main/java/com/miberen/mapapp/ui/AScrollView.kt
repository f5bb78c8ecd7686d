/*
 * Scroll view whose touch interception can be fixed from XML: when the intercept attribute is
 * present, onInterceptTouchEvent always returns its value, and otherwise ScrollView decides as
 * usual.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView
import com.miberen.mapapp.Styleables

class AScrollView(ctx: Context, attrs: AttributeSet?) : ScrollView(ctx, attrs) {

    private var interceptValue = false
    /**
     * Tells an attribute explicitly set to false apart from an absent one.
     */
    private var hasInterceptValue = false

    init {
        if (null != attrs) {
            val a = ctx.obtainStyledAttributes(
                attrs,
                Styleables.AScrollView, 0, 0
            )

            if (a.hasValue(Styleables.AScrollViewInterceptValue)) {
                interceptValue = a.getBoolean(Styleables.AScrollViewInterceptValue, false)
                hasInterceptValue = true
            }

            a.recycle()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (hasInterceptValue) return interceptValue
        return super.onInterceptTouchEvent(ev)
    }
}
