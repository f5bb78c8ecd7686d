/*
 * Routes drawer events from a layout that holds a navigation drawer and a legend drawer, telling
 * the two apart by view id. Navigation drawer events go to the ActionBarDrawerToggle and the
 * navigation fragment, and legend events open or close the legend fragment. On the first legend
 * opening, the legend fragment is subscribed to the waypoint, track and route stores, guarded by
 * the activity's legendListenersAdded flag.
 */
package com.miberen.mapapp

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout

class DrawerStateListener internal constructor(
    private val toggle: ActionBarDrawerToggle,
    private val activity: TileMapActivity
) : DrawerLayout.DrawerListener {

    override fun onDrawerClosed(drawerView: View) {
        val id = drawerView.id
        if (id == R.id.navigation_drawer) {
            toggle.onDrawerClosed(drawerView)
            // Runs the pending one-shot action queued for after the drawer closes, then clears it
            // so a later close does not repeat it.
            activity.afterNavDrawerClosed?.run()
            activity.afterNavDrawerClosed = null
        } else if (id == R.id.legend_drawer) {
            activity.mapLegendFragment?.onLegendClosed()
        }
    }

    override fun onDrawerOpened(drawerView: View) {
        // Open events are ignored while the activity is finishing.
        if (!activity.isFinishing) {
            val id = drawerView.id
            if (id == R.id.navigation_drawer) {
                toggle.onDrawerOpened(drawerView)
                activity.navigationDrawerFragment?.onDrawerOpened()
            } else if (id == R.id.legend_drawer && activity.mapLegendFragment != null) {
                // register the legend as listener only once
                if (!activity.legendListenersAdded) {
                    activity.waypointStore.addListener(activity.mapLegendFragment!!)
                    activity.trackStore.addListener(activity.mapLegendFragment!!)
                    activity.routeStore.addListener(activity.mapLegendFragment!!)
                    activity.legendListenersAdded = true
                }
                activity.mapLegendFragment!!.onLegendOpened()
            }
        }
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // Only navigation drawer slides move the toggle, and legend slides are dropped.
        if (drawerView.id != R.id.navigation_drawer) {
            return
        }
        toggle.onDrawerSlide(drawerView, slideOffset)
    }

    override fun onDrawerStateChanged(newState: Int) {
        toggle.onDrawerStateChanged(newState)
    }
}
