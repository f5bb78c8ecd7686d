package com.miberen.mapapp.prefs

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceFragmentCompat

/**
 * Activity that shows one preference screen: either the given fragment or the preferences of an
 * XML resource. The fragment is added under the tag "pref_frag"; the home button finishes.
 */
open class PreferenceActivityBase private constructor(
    private val prefsFragment: Fragment?,
    private val prefsXmlRes: Int
) : AppCompatActivity() {

    constructor(prefsFragment: Fragment) : this(prefsFragment, 0)

    constructor(prefsXmlRes: Int) : this(null, prefsXmlRes)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (supportFragmentManager.findFragmentByTag("pref_frag") == null) {
            val frg = prefsFragment ?: XmlPreferencesFragment().apply {
                arguments = Bundle().apply { putInt("xml", prefsXmlRes) }
            }
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, frg, "pref_frag")
                .commitNow()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Shows the preferences of the XML resource passed as argument "xml". */
    class XmlPreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(requireArguments().getInt("xml"), rootKey)
        }
    }
}
