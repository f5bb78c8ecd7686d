package com.miberen.mapapp.ui

import android.content.Context

/**
 * A callout background whose content is a laid out text ([layoutText] runs whenever the text
 * changes). [contentPadding] is the gap between the text and the bubble's edge.
 */
abstract class LabelLayout(context: Context, color: Int, hAlign: HAlign, vAlign: VAlign, padding: Float) :
    CalloutBackground(context, color, hAlign, vAlign, padding) {

    /** Gap between the text and the outline of the bubble. */
    var contentPadding: Float = padding
}
