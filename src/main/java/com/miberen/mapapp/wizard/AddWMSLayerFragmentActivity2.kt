package com.miberen.mapapp.wizard

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.caps.WmsWizardFragment

/**
 * Hosts the WMS wizard ([WmsWizardFragment]: capabilities URL, layer pick, import).
 */
class AddWMSLayerFragmentActivity2 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, WmsWizardFragment())
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
