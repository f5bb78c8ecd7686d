/*
 * A labeled value view whose value part is an ElevationProfileView, recolored to match this view's
 * label and value colors.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import com.miberen.mapapp.views.LabeledValueView

@Suppress("MemberVisibilityCanBePrivate")
class ElevationValueView(context: Context, attrs: AttributeSet?) :
    LabeledValueView(context, attrs, false) {

    override fun createImageView(ctx: Context, attrs: AttributeSet?, style: Int): ImageView? =
        createDefaultImageView(ctx, attrs, style)

    override fun createValueView(ctx: Context, attrs: AttributeSet?) =
        ElevationProfileView(ctx, attrs).apply {
            // The title takes the value color, while lines, grid and labels take the label text
            // color; wide layout is turned off so labels use the narrow size.
            avRes.titlePaint.color = valueColor
            avRes.linePaint.color = labelTextColor
            avRes.gridPaint.color = labelTextColor
            avRes.labelPaint.color = labelTextColor
            avRes.isWideLayout = false
        }

    override fun copyValueFrom(other: View) {
        super.copyValueFrom(other)
        // Profile data is copied only from another ElevationValueView; the cast relies on
        // createValueView having made the value view.
        if (other is ElevationValueView) {
            (valueView as ElevationProfileView).copyDataFrom(other.valueView)
        }
    }
}
