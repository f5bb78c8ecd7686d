/*
 * Shows the bundled license text by placing an AssetHtmlFragment in the content view. The asset
 * name is passed under the "asset.html" argument key. Edge-to-edge mode, with insets applied to
 * the content view, is switched on only where EdgeToEdge2 reports support.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.EdgeToEdge2

/**
 * Software licenses activity.
 */
class SoftwareLicensesFragmentActivity : BaseLayoutActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one.
        if (savedInstanceState == null) {
            val fragment = AssetHtmlFragment() as Fragment
            fragment.arguments = Bundle().apply {
                putString("asset.html", "software_licenses.html")
            }
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit()
        }

        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            findViewById<ViewGroup>(android.R.id.content)!!.also {
                EdgeToEdge2.applyInsets(it)
            }

            enableEdgeToEdge()
        }
    }
}
