/*
 * Main map screen for the Australia app, adding its own coach-mark zoom, layer toggle fragment and
 * menu entries to MainActivityBase; ids not handled here go to the superclass.
 */
package com.miberen.mapapp

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import app.overlay.BoundingBoxOverlay
import app.util.DialogHelper
import ellero.ElleRoFragment

class AustraliaMapsActivity : MainActivityBase() {

    /**
     * Does nothing when no tiled layer is active; otherwise zooms to the boundsThree preset using
     * that layer's tile size and maximum zoom.
     */
    override fun showCoachMarks() {
        mapController().getTiledMapLayer()?.also {
            zoomToBounds(BoundsPresets.boundsThree, it.tileSize, it.maxZoomLevel)
        }
    }

    override fun setupMenu() {
        // The tag "elleRo" is the one onPositiveButtonClicked later removes.
        supportFragmentManager.beginTransaction().add(ViewIds.layer_toggle_container, ElleRoFragment(), "elleRo").commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menu.add(0, 2010, 0, StringIds.premium_maps).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            2010 -> {
                startActivity(Intent(this, AustraliaPremiumMapsShopActivity::class.java))
                true
            }

            // Reuses the coach-mark zoom, then draws an overlay outlining the same boundsThree
            // area.
            2007 -> {
                showCoachMarks()
                val bbox = BoundingBoxOverlay(this, BoundsPresets.boundsThree)
                mapController().addOverlay(bbox)
                true
            }

            2008 -> {
                startActivity(Intent(this@AustraliaMapsActivity, DynamicFeatureTestActivity::class.java))
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * For action 34534 the toggle fragment is removed before the shop opens; any other code goes
     * to the superclass.
     */
    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        if (actionCode == 34534) {
            DialogHelper.removeFragment(this, "elleRo")
            startActivity(Intent(this, AustraliaPremiumMapsShopActivity::class.java))
        } else super.onPositiveButtonClicked(actionCode, returnData)
    }
}
