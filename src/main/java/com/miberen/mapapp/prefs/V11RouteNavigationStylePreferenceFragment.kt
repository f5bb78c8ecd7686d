/*
 * Edits the route navigation style preferences and supplies a color picker for the color key. A
 * picked color is saved, the palette preference's swatch is refreshed, and the host activity is
 * told so that its preview overlay repaints. Every other preference uses the base dialog handling.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.Preference
import color.ColorSelectListener
import com.miberen.mapapp.ArrayRes
import com.miberen.mapapp.XmlRes
import com.miberen.mapapp.ui.ColorPickerDialog
import navigation.NavigableRouteOverlay
import settings.BaseSummaryPrefsFragment
import app.util.DialogHelper

class V11RouteNavigationStylePreferenceFragment : BaseSummaryPrefsFragment(), ColorSelectListener {
    override fun onColorSelected(color: Int) {
        val prefManager = preferenceManager
        prefManager.sharedPreferences?.edit()?.putInt("pref_route_nav_style_color", color)?.apply()
        (prefManager.findPreference<ColorPalettePreference>("pref_route_nav_style_color"))?.refreshColor()
        (activity as V11RouteNavigationStylePreferenceActivity).applyColor(color)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(XmlRes.routeNavigationStylePreferences)
        updateSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        when (preference.key) {
            "pref_route_nav_style_color" -> {
                val ctx = requireContext()
                val sp = preferenceManager.sharedPreferences
                val dialog = ColorPickerDialog()
                val args = Bundle().apply {
                    putInt("colorpalette", ArrayRes.routeNavigationColors)
                    val defColor = NavigableRouteOverlay.getDefaultColor(ctx)
                    // Falls back to the overlay default when nothing is stored, so selected_color
                    // is set unless that value is -1.
                    val selColor = sp?.getInt(preference.key, defColor) ?: defColor
                    if (selColor != -1) {
                        putInt("selected_color", selColor)
                    }
                    putInt("def_color", defColor)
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
