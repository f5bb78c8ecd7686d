/*
 * Hosts a CacheCoverageFragment as the whole content view and forwards zoom levels picked in the
 * tile map preview to it. The fragment is created once with the intent's id and optional type, and
 * found again by tag after recreation.
 */
package com.miberen.mapapp

import android.os.Bundle

/**
 * Hosts the [CacheCoverageFragment].
 */
class CacheCoverageFragmentActivity : BaseFragmentActivity2(), TileMapPreviewFragment.PreviewCallback {

    private lateinit var frg: CacheCoverageFragment

    /**
     * Passes the selected zoom level on to the fragment.
     */
    override fun onPreviewSelected(zoom: Int) {
        frg.setZoomLevel(zoom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fm = supportFragmentManager
        if (savedInstanceState == null) {
            frg = CacheCoverageFragment()
            val args = Bundle()
            // A missing id extra is passed on as -1.
            val id = intent.getLongExtra("_id", -1)
            args.putLong("_id", id)
            if (intent.hasExtra("type")) {
                args.putString("type", intent.getStringExtra("type"))
            }
            frg.arguments = args
            fm.beginTransaction().add(android.R.id.content, frg, "frg").commit()
        } else {
            // After a restore the fragment has already been re-added, so it is fetched by tag
            // rather than created a second time.
            frg = fm.findFragmentByTag("frg") as CacheCoverageFragment
        }
    }
}
