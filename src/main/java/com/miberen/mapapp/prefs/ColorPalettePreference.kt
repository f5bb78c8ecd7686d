package com.miberen.mapapp.prefs

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.preference.DialogPreference
import androidx.preference.PreferenceViewHolder

/**
 * Preference of a color (stored as int). Shows the stored color as a swatch; a click opens the
 * preference dialog of the hosting fragment (which shows a color picker).
 */
class ColorPalettePreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.preference.R.attr.dialogPreferenceStyle
) : DialogPreference(context, attrs, defStyleAttr) {

    private var defaultColor = Color.BLACK

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        defaultColor = a.getColor(index, Color.BLACK)
        return defaultColor
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        if (defaultValue is Int) defaultColor = defaultValue
    }

    /** The stored color, else the default one. */
    val color: Int
        get() = getPersistedInt(defaultColor)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val frame = holder.findViewById(android.R.id.widget_frame) as? ViewGroup ?: return
        frame.visibility = View.VISIBLE
        val size = (24 * context.resources.displayMetrics.density).toInt()
        val swatch = frame.findViewWithTag<View>("swatch") ?: View(context).also {
            it.tag = "swatch"
            frame.addView(it, ViewGroup.LayoutParams(size, size))
        }
        swatch.setBackgroundColor(color)
    }

    /** Shows the stored color again (after it was changed). */
    fun refreshColor() {
        notifyChanged()
    }
}
