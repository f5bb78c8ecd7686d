/*
 * Shows a color palette as circles in a dialog, configured from optional fragment arguments. The
 * dialog registers itself as the palette's listener, so each selection goes through
 * onColorSelected, which passes the chosen color to the target fragment and then closes the
 * dialog.
 */
package com.miberen.mapapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import color.ColorSelectListener

import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds

/**
 * Show a quick color pickup dialog.
 */
class ColorPickerDialog : DialogFragment(), ColorSelectListener {

    override fun onColorSelected(color: Int) {
        // The color is forwarded only when a target fragment is set and implements
        // ColorSelectListener; the dialog is dismissed either way.
        targetFragment?.run {
            if (this is ColorSelectListener) {
                this.onColorSelected(color)
            }
        }
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(LayoutIds.dialog_color_picker, container, false)
        val cpv = rootView.findViewById<ColorPaletteView>(ResourceIds.color_palette_view).apply {
            displayMode = ColorPaletteView.DisplayMode.Circles
            colorSelectListener = this@ColorPickerDialog
        }

        // Each key is optional; a missing key leaves the palette view's own setting untouched.
        arguments?.also { args ->
            if (args.containsKey("colorpalette")) {
                cpv.setColorPalette(args.getInt("colorpalette"))
            }
            if (args.containsKey("selected_color")) {
                cpv.setSelectedColor(args.getInt("selected_color"))
            }
            if (args.containsKey("def_color")) {
                cpv.defaultColor = args.getInt("def_color")
            }
        }

        return rootView
    }

    companion object {
    }


}
