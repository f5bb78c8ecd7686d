package com.miberen.mapapp.wizard

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.caps.WmsWizardFragment
import app.ui.WMSServerSelectionListener

/**
 * Hosts the WMS wizard ([WmsWizardFragment]: capabilities URL, layer pick, import); a server picked among
 * the suggestions goes into the wizard's capabilities field.
 */
class AddWMSLayerFragmentActivity2 : AppCompatActivity(), WMSServerSelectionListener {

    override fun onServerSelected(url: String) {
        (supportFragmentManager.findFragmentById(android.R.id.content) as WmsWizardFragment).setWmsUrl(url)
    }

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
