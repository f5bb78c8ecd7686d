/*
 * Edits the route style preferences and opens a color picker for the route color key. A chosen
 * color is stored, the palette preference is refreshed, and the host activity is asked to refresh
 * its map. All other dialogs go to the base class.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import color.ColorSelectListener
import com.miberen.mapapp.ArrayRes
import com.miberen.mapapp.ColorRes
import com.miberen.mapapp.XmlRes
import com.miberen.mapapp.ui.ColorPickerDialog
import settings.BaseSummaryPrefsFragment
import app.util.DialogHelper

class V11RouteStylePreferenceFragment : BaseSummaryPrefsFragment(), ColorSelectListener {
    override fun onColorSelected(color: Int) {
        val prefManager = preferenceManager
        prefManager.sharedPreferences?.edit()?.putInt("pref_route_style_color", color)?.apply()
        (prefManager.findPreference<ColorPalettePreference>("pref_route_style_color"))?.refreshColor()
        (activity as V11RouteStylePreferenceActivity).refreshMap()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(XmlRes.routeStylePreferences)
        updateSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        when (preference.key) {
            "pref_route_style_color" -> {
                val ctx = requireContext()
                val sp = preferenceManager.sharedPreferences
                val dialog = ColorPickerDialog()
                val args = Bundle().apply {
                    putInt("colorpalette", ArrayRes.routeColors)
                    // -1 marks no stored color; then no selected_color is passed, and the picker
                    // gets only the resource default.
                    val colr = sp?.getInt(preference.key, -1) ?: -1
                    if (colr != -1) {
                        putInt("selected_color", colr)
                    }
                    putInt("def_color", ContextCompat.getColor(ctx, ColorRes.routeColorDefault))
                }
                dialog.arguments = args
                // Makes this fragment, which implements ColorSelectListener, the picker's target.
                dialog.setTargetFragment(this, 0)
                DialogHelper.showDialog(this, dialog)
            }

            else -> {
                super.onDisplayPreferenceDialog(preference)
            }
        }
    }

}
