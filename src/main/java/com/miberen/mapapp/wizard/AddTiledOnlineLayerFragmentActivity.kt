/*
 * Hosts a LayerSuggestionsFragment in the content view, creating it on first launch and finding it
 * again after recreation. It then asks the MapSettings downloader about feature 1: if supported,
 * it sets screen state on and records this so onDestroy resets it; otherwise the activity
 * finishes.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.Toast
import com.miberen.mapapp.BaseMapActivity
import app.caps.LayerSuggestionsFragment
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.MapAppStrings
import com.miberen.mapapp.util.ScreenStateHelper

class AddTiledOnlineLayerFragmentActivity : BaseMapActivity() {

    private lateinit var fragment: LayerSuggestionsFragment
    /**
     * Set only after setScreenState(this, true), so onDestroy undoes only its own change.
     */
    private var screenLocked = false

    /**
     * The fragment's canFinish() decides; when false, a short toast shows and the activity stays.
     */
    override fun onFinishRequested() {
        if (fragment.canFinish()) {
            finish()
        } else {
            Toast.makeText(this, MapAppStrings.added_layer, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager

        // After recreation the fragment manager restores the fragment itself, so adding again
        // would stack a second copy.
        if (savedInstanceState == null) {
            fragment = LayerSuggestionsFragment()
            val ft = fm.beginTransaction()
            ft.add(android.R.id.content, fragment)
                .commit()
        } else {
            fragment = fm.findFragmentById(android.R.id.content) as LayerSuggestionsFragment
        }

        val fmWrapper = MapSettings.getSpecifics(this).createDownloader(application)
        // On failure it finishes with screenLocked still false, so onDestroy skips the reset.
        if (fmWrapper.supportsFeature(this, 1)) {
            ScreenStateHelper.setScreenState(this, true)
            screenLocked = true
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        if (screenLocked) {
            ScreenStateHelper.setScreenState(this, false)
        }
        super.onDestroy()
    }
}
