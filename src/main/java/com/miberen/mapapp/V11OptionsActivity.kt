/*
 * Hosts the preference screen and drives the choice of a new cache root folder. A folder comes
 * either from CacheRootDialog or from FileBrowseActivity (request 22) and is kept in cacheRoot. A
 * confirm dialog with action 23 then stores it, and a restart dialog with action 24 restarts the
 * process via ProcessPhoenix. On KitKat or later, a folder that cannot be written to opens a
 * StorageDialog instead, whose action 124 leads straight to the restart dialog.
 */
package com.miberen.mapapp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import com.miberen.mapapp.dlg.CacheRootDialog
import com.miberen.mapapp.dlg.MessageDialog
import com.miberen.mapapp.dlg.MessageDialog2
import com.miberen.mapapp.dlg.StorageDialog
import com.miberen.mapapp.prefs.BasePreferenceActivity
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.util.Logger
import com.jakewharton.processphoenix.ProcessPhoenix
import com.miberen.mapapp.util.ShareHelper
import com.miberen.mapapp.util.StorageUtils
import com.miberen.mapapp.util.ThumbCache

import java.io.File
import java.net.URI
import java.net.URISyntaxException

class V11OptionsActivity : BasePreferenceActivity(V11OptionsFragment()), CacheRootDialog.Listener, MessageDialog.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getString("cache.root")?.let { cacheRoot = File(it) }
        // Constructed only for what its constructor does with this activity; the instance is not
        // kept.
        StartupChecker(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        cacheRoot?.let { outState.putString("cache.root", it.absolutePath) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 5, 6 and 7 are handled in onOptionsItemSelected.
        val item = menu.add(Menu.NONE, 5, Menu.NONE, MapAppStrings.system_check)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(Menu.NONE, 6, Menu.NONE, MapAppStrings.send_link_to_friend).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission item appears only on Marshmallow or later while write access is still
            // missing. Because onResume invalidates the menu, the item disappears once access is
            // granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                menu.add(Menu.NONE, 7, Menu.NONE, "Request write external storage permission").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            // cache root pick
            22 -> {
                val tmLocUri: Uri = data?.data ?: return
                try {
                    // The uri string is turned into a File through java.net.URI. A malformed
                    // string is logged and no dialog is shown.
                    val uri = URI(tmLocUri.toString())
                    cacheRoot = File(uri)

                    var dialogShown = false
                    // On KitKat or later, an unwritable folder gets the storage dialog instead of
                    // the confirm dialog. Its action 124 comes back through onDialogAccepted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !StorageUtils.canWriteTo(cacheRoot!!)) {
                        dialogShown = true
                        val dlgFrg = StorageDialog()
                        val aBundle = Bundle()
                        aBundle.putString("path", cacheRoot!!.absolutePath)
                        aBundle.putInt("action", 124)
                        dlgFrg.arguments = aBundle

                        val fm = supportFragmentManager
                        val ft = fm.beginTransaction()
                        fm.findFragmentByTag("dialog")?.let {
                            ft.remove(it)
                        }
                        dlgFrg.show(ft, "dialog")
                    }
                    if (!dialogShown) {
                        showCacheRootConfirm()
                    }
                } catch (e: URISyntaxException) {
                    Logger.logException(e)
                }
            }
            // Codes 23 and 24 mirror the dialog actions handled in onDialogAccepted.
            23 -> {
                saveCacheRoot()
            }
            24 -> {
                ProcessPhoenix.triggerRebirth(this)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            1 -> {
                // Wipes every stored preference, then rewrites the defaults from preferences_11.
                // Passing true rereads the defaults even though they were set before.
                val editor = getPrefs().edit()
                editor.clear()
                editor.apply()
                PreferenceManager.setDefaultValues(this, R.xml.preferences_11, true)
                true
            }
            4 -> {
                val cacheRoot = CacheDirsCompanion.cacheDir(this)
                // Opens the file browser at the current cache directory; the pick comes back as
                // request 22.
                browseCacheFolder(cacheRoot.absolutePath)

                true
            }
            6 -> {
                ShareHelper.shareApp(this)
                true
            }
            7 -> {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 7)
                true
            }
            8 -> {
                // The toast count is the number of entries listed, whether or not each delete
                // succeeded.
                val thumbs = ThumbCache.getThumbDir(this).listFiles()
                for (td in thumbs) {
                    td.delete()
                }
                Toast.makeText(this, "${thumbs.size} thumbs deleted", Toast.LENGTH_SHORT).show()
                true
            }

            5 -> {
                startActivity(Intent(this, SystemCheckActivity::class.java))
                true
            }
            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        // Without a stored flag, the failed icon is shown.
        val checksPassed = prefs.getBoolean("all_syschecks_passed", false)

        val syscheckItem = menu.findItem(5)
        if (syscheckItem != null) {
            syscheckItem.setIcon(if (checksPassed) DrawableRes.ic_syscheck_passed else DrawableRes.ic_syscheck_failed)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first result is checked, and only request 7 gives feedback.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 7) {
                Toast.makeText(this, "Write external permission granted.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the menu on every return so that the system check icon and the permission item
        // match the current state.
        invalidateOptionsMenu()
    }

    /**
     * Implemented by the cache root dialog.
     */
    override fun onCacheRootSelected(cacheRoot: File) {
        // The chosen folder is kept for saveCacheRoot and shown in the confirm dialog.
        this.cacheRoot = cacheRoot
        showCacheRootConfirm()
    }

    override fun onDialogAccepted(requestCode: Int, data: Intent?) {
        when (requestCode) {
            23 -> {
                saveCacheRoot()
            }

            24 -> {
                ProcessPhoenix.triggerRebirth(this)
            }

            // This is the storage dialog's action; it skips saving and only asks for a restart.
            124 -> {
                showRestartDialog()
            }
        }
    }

    override fun onDialogNegative(requestCode: Int, data: Intent?) {
        // nop
    }

    override fun onDialogCancelled(requestCode: Int) {
        // nop
    }

    override fun onDialogNeutral(requestCode: Int) {
        // nop
    }

    /**
     * Shows the folder chooser.
     */
    @SuppressLint("NewApi")
    fun showCacheRootPicker() {
        val dlg = CacheRootDialog()
        val args = Bundle()
        args.putBoolean("cancel", true)
        args.putBoolean("show_no_automatic", true)
        args.putBoolean("allow_select_current", false)
        dlg.arguments = args

        // The dialog reports its choice through onCacheRootSelected, since this activity
        // implements its listener.
        dlg.show(supportFragmentManager, "dialog")
    }

    /**
     * Null until a folder is chosen. saveCacheRoot dereferences it with !!, so action 23 must
     * follow a selection.
     */
    private var cacheRoot: File? = null

    /**
     * Saves the selected cache root.
     */
    private fun saveCacheRoot() {
        val prefs = getPrefs()
        val editor = prefs.edit()
        // The path is stored under sdcard.cache.root and shown as a toast before the restart
        // dialog.
        editor.putString("sdcard.cache.root", cacheRoot!!.absolutePath)
        editor.apply()

        Toast.makeText(this, cacheRoot!!.absolutePath, Toast.LENGTH_SHORT).show()

        // ask the user to restart the app
        showRestartDialog()
    }

    private fun getPrefs(): SharedPreferences {
        // Preferences come from the fragment tagged pref_frag; the cast throws if that fragment is
        // not attached.
        val f = supportFragmentManager.findFragmentByTag("pref_frag") as V11OptionsFragment
        return f.prefs
    }

    /**
     * Shows the restart dialog.
     */
    fun showRestartDialog() {
        val msgDlg = MessageDialog2()
        val args = Bundle()
        args.putString("msg", getString(MapAppStrings.restart_required))
        args.putString("bt.pos.txt", getString(MapAppStrings.restart_now))
        args.putString("bt.neg.txt", getString(MapAppStrings.later))
        // Accepting returns action 24 through onDialogAccepted, which restarts the process.
        args.putInt("action", 24)
        msgDlg.arguments = args

        showDialog(msgDlg)
    }

    fun browseCacheFolder(currentCachePath: String) {
        val intent = Intent(this, FileBrowseActivity::class.java)
        // set startup folder
        intent.action = "de.miberen.tilemapview.util.PICK_FOLDER"
        intent.putExtra("start.dir", currentCachePath)
        // Asks the browser for a folder pick with a title and a hint; the result arrives in
        // onActivityResult as request 22.
        intent.putExtra("com.miberen.filebrowser.FILE_PICK_ATTR", 2)
        intent.putExtra("com.miberen.filebrowser.TITLETEXT", getString(MapAppStrings.select_cache_root))
        // give the user a useful hint
        intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(MapAppStrings.cache_root_hint))
        startActivityForResult(intent, 22)
    }

    /**
     * Shows the confirmation dialog.
     */
    private fun showCacheRootConfirm() {
        val msgDlg = MessageDialog2()
        val args = Bundle()
        // Without a chosen folder, the dialog carries no message text.
        if (cacheRoot != null) {
            args.putString("msg", getString(MapAppStrings.cache_root_confirm, cacheRoot!!.absolutePath))

        }
        args.putString("bt.pos.txt", getString(MapAppStrings.set_cache_root))
        // Accepting returns action 23, which saves the folder.
        args.putInt("action", 23)
        msgDlg.arguments = args

        showDialog(msgDlg)
    }

    /**
     * Shows a dialog fragment.
     */
    private fun showDialog(fragment: DialogFragment) {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        // Removes any dialog tagged dlg first, so at most one such dialog is shown at a time.
        fm.findFragmentByTag("dlg")?.let {
            ft.remove(it).commit()
        }
        fragment.show(fm, "dlg")

    }
}
