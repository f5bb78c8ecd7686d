/*
 * Edits the track style preferences and opens a color picker for the track color key. A chosen
 * color is stored, the palette preference is refreshed, and the host activity refreshes its map.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import color.ColorSelectListener
import com.miberen.mapapp.ArrayRes
import com.miberen.mapapp.ColorRes
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ColorPickerDialog
import settings.BaseSummaryPrefsFragment
import app.util.DialogHelper

class V11TrackStylePreferenceFragment : BaseSummaryPrefsFragment(), ColorSelectListener {
    override fun onColorSelected(color: Int) {
        val prefManager = preferenceManager
        prefManager.sharedPreferences?.edit()?.putInt("pref_track_style_color", color)?.apply()
        (prefManager.findPreference<ColorPalettePreference>("pref_track_style_color"))?.refreshColor()
        (activity as V11TrackStylePreferenceActivity).refreshMap()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.track_style_preferences)
        updateSummaries(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference.key == "pref_track_style_color") {
            val ctx = requireContext()
            val sp = preferenceManager.sharedPreferences
            val dialog = ColorPickerDialog()
            dialog.arguments = Bundle().apply {
                putInt("colorpalette", ArrayRes.routeColors)
                val colr = sp?.getInt(preference.key, -1) ?: -1
                if (colr != -1) {
                    putInt("selected_color", colr)
                }
                putInt("def_color", ContextCompat.getColor(ctx, ColorRes.trackDefault))
            }
            dialog.setTargetFragment(this, 0)
            DialogHelper.showDialog(this, dialog)
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
