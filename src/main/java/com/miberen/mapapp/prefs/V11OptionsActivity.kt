/*
 * Global options screen built on MainPrefsFragment; it also handles the menu actions and the flow
 * for changing the cache root folder. A folder comes from the file browser (request 22) or from
 * CacheRootSelectionDialogFragment via folderSelected. It is held in selectedCacheRoot and
 * confirmed with a dialog (action 23). If the folder is not writable, a warning dialog is shown
 * first, and its positive button (action 124) leads to the restart prompt. Confirming calls
 * applyCacheRoot, which stores the path and then asks for a restart (action 24). A restart
 * relaunches the process through ProcessPhoenix.
 */
package com.miberen.mapapp.prefs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import res.LibStrings
import app.ui.CacheRootSelectionDialogFragment
import app.ui.ConfirmDialog
import app.ui.ConfirmDialogFragment
import ui.NotWritableDialogFragment
import app.util.ErrorLog
import app.util.FileLoader
import app.util.FileUtils
import app.util.PermissionHelper
import com.miberen.mapapp.CoordPreferenceListener
import com.miberen.mapapp.DrawableRes
import com.miberen.mapapp.MapFileStorage
import com.miberen.mapapp.PrefsXml
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.SystemCheckActivity
import com.miberen.mapapp.util.FileBrowseActivity
import com.jakewharton.processphoenix.ProcessPhoenix
import settings.MainPrefsFragment
import java.io.File
import java.net.URI
import java.net.URISyntaxException

/**
 * Handle global options.
 *
 */
class V11OptionsActivity : PreferenceActivityBase(MainPrefsFragment()),
        CacheRootSelectionDialogFragment.FolderSelectListener, ConfirmDialog.ConfigDialogListener {

    /**
     * Shared between the folder pickers, the confirm dialog and applyCacheRoot. applyCacheRoot
     * requires it to be non-null.
     */
    private var selectedCacheRoot: File? = null
    private var coordPrefListener: CoordPreferenceListener? = null

    /**
     * Requires the fragment tagged "pref_frag" to be attached; otherwise the non-null cast throws.
     */
    private val prefs: SharedPreferences?
        get() {
            val frg = supportFragmentManager.findFragmentByTag("pref_frag") as MainPrefsFragment
            return frg.getSharedPreferences2()
        }

    override fun onDialogCancelled(actionCode: Int) {

    }

    override fun folderSelected(cacheRoot: File) {
        this.selectedCacheRoot = cacheRoot
        showCacheRootConfirm()
    }

    override fun onNeutralButtonClicked(actionCode: Int) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // The folder browser returns a URI string. It is turned into a java.io.File
                // through java.net.URI, and a malformed URI is only logged.
                22 -> {
                    val uri = intent?.data ?: return
                    try {
                        val f = File(URI(uri.toString()))
                        // The folder is kept even when it is not writable. The warning path does
                        // not store it, because only applyCacheRoot writes the preference.
                        selectedCacheRoot = f

                        val fu = FileUtils
                        if (!fu.isWritable(f)) {
                            val dlg = NotWritableDialogFragment()
                            val args = Bundle()
                            args.putString("path", f.absolutePath)
                            args.putInt("action", 124)
                            dlg.arguments = args

                            // The old "dialog" fragment is removed in the same transaction that
                            // show() commits, so only one such dialog is visible.
                            val ft = supportFragmentManager.beginTransaction()
                            val prev: Fragment? = supportFragmentManager.findFragmentByTag("dialog")
                            prev?.also { ft.remove(it) }
                            dlg.show(ft, "dialog")
                            return
                        }

                        showCacheRootConfirm()
                    } catch (e: URISyntaxException) {
                        ErrorLog.logException(e)
                    }

                }
                // Codes 23 and 24 mirror the dialog action codes handled in
                // onPositiveButtonClicked.
                23 -> applyCacheRoot()
                24 -> ProcessPhoenix.triggerRebirth(this)
            }
        }
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {

    }

    /**
     * Action codes: 23 stores the chosen folder, 24 restarts the app, and 124 (from the
     * not-writable warning) moves on to the restart prompt.
     */
    override fun onPositiveButtonClicked(actionCode: Int, data: Intent?) {
        when (actionCode) {
            23 -> applyCacheRoot()
            24 -> ProcessPhoenix.triggerRebirth(this)
            124 -> showRestartDialog()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        coordPrefListener = CoordPreferenceListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 5, 0, LibStrings.systemCheck).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 6, 0, StringIds.menuAppSettings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        // The permission request item is added only while write access is missing. onResume
        // rebuilds the menu, so the item disappears once access is granted.
        val res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (res != PackageManager.PERMISSION_GRANTED) {
            menu.add(0, 7, 0, "Request write external storage permission").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            4 -> {
                val cacheRoot = MapFileStorage.getRootStorageDir(this).absolutePath
                pickFolder(cacheRoot)
                return true
            }
            5 -> {
                val i = Intent(this, SystemCheckActivity::class.java)
                startActivity(i)
                return true
            }

            6 -> {
                PermissionHelper.openAppSettings(this)
                return true
            }

            7 -> {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 7)
                return true
            }

            8 -> { // delete thumb images
                val thumbsDir = FileLoader.getThumbDir(this)
                val files = thumbsDir.listFiles()
                // The toast counts every listed entry, whether or not its delete returned true.
                for (file in files) {
                    file.delete()
                }
                Toast.makeText(this, "${files.size} thumbs deleted", Toast.LENGTH_SHORT).show()
                return true
            }

            1 -> {
                val prefs = prefs
                if (prefs != null) {
                    // Clears all stored options. setDefaultValues is then called with readAgain
                    // set to true, so defaults are written again even if they were applied before.
                    with(prefs.edit()) {
                        this?.clear()
                        this?.apply()
                    }
                }
                PreferenceManager.setDefaultValues(this, PrefsXml.defaultPrefs, true)
                return true
            }

            else -> return false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // The system check item's icon shows whether all system checks passed, with false when the
        // flag has never been stored. It is refreshed on every menu preparation.
        val allPassed = prefs.getBoolean("all_syschecks_passed", false)

        val nearbyMenuItem = menu.findItem(5)
        nearbyMenuItem?.setIcon(if (allPassed) DrawableRes.iconPassed else DrawableRes.iconFailed)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array means the request was interrupted; only the first permission's
        // result is checked after that.
        if (grantResults.isEmpty()) {
            return
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 7) {
                Toast.makeText(this, "Write external permission granted.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Forces onCreateOptionsMenu and onPrepareOptionsMenu to run again after returning from
        // settings or the system check, so the permission item and the check icon are current.
        invalidateOptionsMenu()
    }

    private fun applyCacheRoot() {
        val prefs = prefs
        if (prefs != null) {
            with(prefs.edit()) {
                // apply() writes asynchronously. The toast and restart prompt follow at once, and
                // the new path takes effect after the restart.
                this?.putString("sdcard.cache.root", selectedCacheRoot!!.absolutePath)
                this?.apply()
            }
        }

        Toast.makeText(this, selectedCacheRoot!!.absolutePath, Toast.LENGTH_SHORT).show()
        showRestartDialog()
    }

    private fun showFragmentDialog(frg: DialogFragment) {
        val ft = supportFragmentManager.beginTransaction()
        // Any earlier "dlg" fragment is removed in its own commit before the new one is shown
        // under the same tag.
        val prev = supportFragmentManager.findFragmentByTag("dlg")
        if (prev != null) {
            ft.remove(prev).commit()
        }

        frg.show(supportFragmentManager, "dlg")
    }

    private fun showCacheRootConfirm() {
        val frg = ConfirmDialog()
        val args = Bundle()
        // Without a selected folder, the confirm dialog gets no message.
        selectedCacheRoot?.also { sel ->
            val msg = getString(StringIds.msgCacheRootSet, sel.absolutePath)
            args.putString("msg", msg)
        }
        args.putString("bt.pos.txt", getString(StringIds.btOk))
        args.putInt("action", 23)
        frg.arguments = args

        showFragmentDialog(frg)
    }

    private fun pickFolder(currentCachePath: String) {
        val browseFolderIntent = Intent(this, FileBrowseActivity::class.java)
        browseFolderIntent.action = "de.miberen.tilemapview.util.PICK_FOLDER"
        browseFolderIntent.putExtra("start.dir", currentCachePath)
        browseFolderIntent.putExtra("com.miberen.filebrowser.FILE_PICK_ATTR", 2)
        browseFolderIntent.putExtra("com.miberen.filebrowser.TITLETEXT", getString(StringIds.titleFolderPick))
        browseFolderIntent.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(StringIds.hintFolderPick))
        // The browser's result arrives in onActivityResult under request code 22.
        startActivityForResult(browseFolderIntent, 22)
    }

    fun showCacheRootSelection() {
        val dlg = CacheRootSelectionDialogFragment()
        val args = Bundle()
        args.putBoolean("cancel", true)
        args.putBoolean("show_no_automatic", true)
        args.putBoolean("allow_select_current", false)
        dlg.arguments = args
        // Shares the "dialog" tag with the not-writable warning; the chosen folder comes back
        // through folderSelected.
        dlg.show(supportFragmentManager, "dialog")
    }

    /** Called by the settings' cache root preference. */
    fun showRootStorageDirDlg() = showCacheRootSelection()

    /** Recreates the screen (after the locale setting changed). */
    fun recreate0() = recreate()

    fun showRestartDialog() {
        val frg = ConfirmDialog()
        val args = Bundle()
        args.putString("msg", getString(StringIds.msgRestart))
        args.putString("bt.pos.txt", getString(StringIds.btRestart))
        args.putString("bt.neg.txt", getString(StringIds.btCancel))
        // A positive answer reaches onPositiveButtonClicked with action 24, which restarts the
        // process.
        args.putInt("action", 24)
        frg.arguments = args

        showFragmentDialog(frg)
    }

    companion object {
        const val SUBDIR_LEVELS = 8
    }
}
