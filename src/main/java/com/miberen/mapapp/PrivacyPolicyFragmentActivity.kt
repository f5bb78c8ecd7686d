/*
 * Shows the bundled privacy policy by placing an AssetHtmlFragment, given an asset file name and a
 * boolean flag, as the activity's whole content view, then passes that content view to
 * EdgeToEdge2.applyInsets when edge-to-edge is supported.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.ui.EdgeToEdge2

class PrivacyPolicyFragmentActivity : BaseLayoutActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs only on first creation; after a configuration change the fragment manager
        // restores the existing fragment, and the inset setup is also skipped then.
        if (savedInstanceState == null) {
            val f = AssetHtmlFragment()

            val b = Bundle()
            b.putString("asset.html", "privacy_policy.html")
            b.putBoolean("chk_loc", true)
            f.arguments = b

            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, f)
                .commit()
            if (EdgeToEdge2.isEdgeToEdgeSupported()) {
                val group = findViewById<ViewGroup>(android.R.id.content)
                EdgeToEdge2.applyInsets(group)
                enableEdgeToEdge()
            }

        }
    }


}
