/*
 * Hosts the folder picker dialog fragment for choosing the cache root. Once a folder is picked, it
 * stores the folder's absolute path in the default shared preferences, records that it came from
 * the list, closes itself and starts MapAppStartActivity2.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.EdgeToEdge2
import app.ui.CacheRootSelectionDialogFragment
import java.io.File

/**
 * Lets the user select the cache root folder.
 */
class CacheRootSelectionActivity : AppCompatActivity(), CacheRootSelectionDialogFragment.FolderSelectListener {

    override fun folderSelected(cacheRoot: File) {
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            putString("sdcard.cache.root", cacheRoot.absolutePath)
            putBoolean("cache_selected_from_list", true)
        }
        // The edit block applies by default, which updates the in-memory preferences at once, so
        // the started activity already reads the new root.
        finish()
        startActivity(Intent(this, MapAppStartActivity2::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIdBlockA.cache_root_selection)

        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            val contentRoot = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdge2.applyInsets(contentRoot)
        }

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = CacheRootSelectionDialogFragment()
            val args = Bundle()
            args.putBoolean("show_no_automatic", true)
            fragment.arguments = args

            supportFragmentManager.beginTransaction().add(ResourceIds.fl_content, fragment, "dialog").commit()
        }
    }

}
