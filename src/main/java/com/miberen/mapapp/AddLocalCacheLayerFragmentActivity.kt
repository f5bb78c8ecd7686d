/*
 * Hosts a LocalCacheFragment (the page that adds a local tile folder) and forwards two events to it: a confirmed exit saves the
 * cache layer, and a folder picked with request code 1 goes to the fragment's onFolderPicked.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle

@Suppress("MemberVisibilityCanBePrivate")
class AddLocalCacheLayerFragmentActivity : BaseMapActivity2() {

    companion object {}

    /**
     * Set in onCreate, either to a new fragment or to the one restored by its tag. The callbacks
     * below rely on that having happened.
     */
    private lateinit var frg: LocalCacheFragment

    override fun onExitConfirmed() {
        frg.saveCacheLayer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for request code 1 that carries a Uri is forwarded; any other
        // result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            data?.data?.apply {
                frg.onFolderPicked(this)
            }
        }
    }

    /**
     * @see Activity.onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fm = supportFragmentManager

        // set up the fragment
        if (savedInstanceState == null) {
            val f = LocalCacheFragment()
            frg = f
            fm.beginTransaction().apply {
                add(android.R.id.content, f, "tag")
                commit()
            }
        } else {
            // After a restore the fragment manager has already brought back the fragment, so it is
            // looked up by the same tag instead of adding a second one.
            frg = fm.findFragmentByTag("tag") as LocalCacheFragment
        }
    }
}
