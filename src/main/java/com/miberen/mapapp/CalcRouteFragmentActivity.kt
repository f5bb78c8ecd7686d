/*
 * Shows a CalcRouteFragment full screen under an action bar with up navigation, and starts its
 * route calculation when the base map activity calls onCalculate. The fragment receives all intent
 * extras as its arguments.
 */
package com.miberen.mapapp

import android.os.Bundle

/**
 * Fragment Activity to show the [CalcRouteFragment].
 */
class CalcRouteFragmentActivity : BaseMapActivity() {

    private lateinit var frg: CalcRouteFragment

    /**
     * Tells the fragment to calculate the route.
     */
    override fun onCalculate() {
        frg.calculateRoute()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ab = supportActionBar
        if (ab != null) {
            // The mask 1 clears only display option bit 1 and leaves the other options unchanged,
            // before title and home-as-up are enabled.
            ab.setDisplayOptions(0, 1)
            ab.setDisplayShowTitleEnabled(true)
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
        }

        if (savedInstanceState == null) {
            frg = CalcRouteFragment()
            val frgMgr = supportFragmentManager
            frg.arguments = intent.extras
            val ft = frgMgr.beginTransaction()
            ft.add(android.R.id.content, frg, "frag_calc_route").commit()
        } else {
            frg = supportFragmentManager.findFragmentByTag("frag_calc_route") as CalcRouteFragment
        }
    }
}
