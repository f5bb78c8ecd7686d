/*
 * Lets the user edit a stored waypoint's name, description, icon and one photo, and writes the
 * changes back once exit is confirmed. onCreate loads the waypoint named by the "wpId" extra,
 * fills the fields, and shows the first stored photo both as a thumbnail and in a
 * ViewPhotoFragment. A picked image is imported by FileLoader into tempFile, photoUri and
 * photoSet; tempFile is saved to the store only in onExitConfirmed, and its path survives
 * recreation through the saved-state bundle. Text edits, icon changes and photo changes all call
 * enableExitConfirm, and the remove-photo menu item is shown only while photoSet is true.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.EdgeToEdge2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import common.CommonStrings
import app.ui.ConfirmDialog
import app.ui.IconPickerDialog
import app.ui.ListActionDialog
import geo.Waypoint
import shared.SharedStrings
import app.bulkdownload.WaypointStore
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.FileLoader
import java.io.File

/**
 * Edit a waypoint's data.
 */
class EditWaypointActivity : BaseMapActivity2(), ViewPhotoFragment.Callback, TextWatcher,
    TextView.OnEditorActionListener, ListActionDialog.ResultListener {

    /**
     * The waypoint-layout views below are assigned in onCreate only after the waypoint is found,
     * so they must not be touched on the not-found path.
     */
    private lateinit var wpMan: WaypointStore
    private lateinit var btIcon: ImageButton
    private lateinit var wpName: EditText
    private lateinit var wpDesc: EditText
    private lateinit var viewSwitcherPhoto: ViewSwitcher
    private lateinit var btPhoto: FloatingActionButton
    private lateinit var ivPhotoThumb: ImageView
    private var waypoint: Waypoint? = null
    private lateinit var mapIcons: WaypointIcons

    /**
     * Photo imported in this session and not yet stored; onExitConfirmed saves it, and clearPhoto
     * drops it.
     */
    private var tempFile: File? = null
    private var photoUri: Uri? = null
    /**
     * Drives whether the remove-photo menu item is visible in onPrepareOptionsMenu.
     */
    private var photoSet = false

    /**
     * Registered as a field initializer so that registration happens before the activity starts. A
     * null uri means nothing was picked, and it is ignored.
     */
    private val pickMediaLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            processPhotoUri(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Checked before super.onCreate so that enableEdgeToEdge runs before the content view is
        // set; the insets are applied to the content root after inflation.
        val edgeToEdgeSupported = EdgeToEdge2.isEdgeToEdgeSupported()
        if (edgeToEdgeSupported) {
            enableEdgeToEdge()
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_waypoint)

        if (edgeToEdgeSupported) {
            val rootGroup = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdge2.applyInsets(rootGroup)
        }

        findViewById<View>(R.id.blockStartPointInfo).visibility = View.GONE

        mapIcons = WaypointIcons(this)

        wpMan = WaypointStore.getInstance(this)

        // The -1 fallback applies only when there are no extras at all. If extras exist without
        // the key, Bundle.getLong yields 0.
        val wpId = intent.extras?.getLong("wpId") ?: -1L

        waypoint = wpMan.getWaypoint(wpId)

        // Leaves before any lateinit view is assigned, so nothing below runs for a missing
        // waypoint.
        if (waypoint == null) {
            Toast.makeText(
                this,
                getString(StringIds.item_not_found_x, getString(CommonStrings.waypoint)),
                Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }

        btIcon = findViewById(R.id.bt_icon)
        btIcon.setOnClickListener {
            DialogHelper.showDialog(
                this, IconPickerDialog().apply {
                    arguments = Bundle().apply {
                        putInt("action", ACTION_CHANGE_ICON)
                    }
                }
            )
        }

        waypoint?.let { wp ->
            wpName = findViewById(R.id.et_wp_name)
            wpName.setText(wp.name)
            wpName.addTextChangedListener(this)

            wpDesc = findViewById(R.id.et_wp_desc)
            wpDesc.setText(wp.description)
            wpDesc.addTextChangedListener(this)
            wpDesc.setOnEditorActionListener(this)

            viewSwitcherPhoto = findViewById(R.id.vs_photo)
            // btPhoto and ivPhotoThumb are initialised only in this branch; otherwise the whole
            // photo switcher is hidden.
            if (resources.getBoolean(BoolRes.photos_supported)) {
                btPhoto = findViewById(R.id.bt_add_photo)
                btPhoto.setOnClickListener { launchPhotoPicker() }
                if (!resources.getBoolean(BoolRes.photo_fab_use_default_icon)) {
                    btPhoto.setImageDrawable(ContextCompat.getDrawable(this, DrawableRes.ic_photo_fab_alt))
                }
                btPhoto.visibility = View.VISIBLE

                ivPhotoThumb = findViewById(R.id.iv_photo)
                ivPhotoThumb.setOnClickListener { launchPhotoPicker() }

                val photos = wpMan.getPhotos(wp.id)
                if (photos.isNotEmpty()) {
                    // Only the first stored photo is shown, even when the store holds several.
                    val photoEntry = photos.first()
                    val photoFile = File(photoEntry.fPath)
                    photoUri = FileLoader.getContentUri(this, photoFile)
                    loadThumbnail(this, photoFile)
                    photoSet = true
                }
            } else {
                viewSwitcherPhoto.visibility = View.GONE
            }

            // The rank doubles as the icon code. If no icon matches, the button keeps its layout
            // image.
            mapIcons.getIconByCode(wp.getRank())?.drawableRes?.also {
                btIcon.setImageResource(it)
            }
        }

        // On a fresh start a fragment is added only for a stored photo. After recreation the
        // fragment manager restores its own fragments, and only the temp photo path needs
        // restoring here.
        if (savedInstanceState == null) {
            val photoFrag = ViewPhotoFragment()
            if (photoUri != null) {
                photoFrag.arguments = Bundle().apply {
                    putString("photo_uri", photoUri.toString())
                    putBoolean("rounded_corners", true)
                }

                supportFragmentManager
                    .beginTransaction()
                    .add(R.id.photo_fragment_container, photoFrag, TAG_VIEW_PHOTOS)
                    .commit()
            } else {
                removePhotoFragment()
            }
        } else {
            // An imported but unsaved photo replaces the stored photo's uri, and tempFile is
            // restored so that exit still saves it.
            savedInstanceState.getString(STATE_TEMP_PATH)?.also { path ->
                val photoFile = File(path)
                photoUri = FileLoader.getContentUri(this, photoFile)
                loadThumbnail(this, photoFile)
                photoSet = true
                tempFile = photoFile
            }
        }
    }

    /**
     * Photo state is reset only when a fragment is actually found under the tag.
     */
    private fun removePhotoFragment() {
        val fm = supportFragmentManager
        fm.findFragmentByTag(TAG_VIEW_PHOTOS)?.also { frag ->
            fm.beginTransaction().remove(frag).commit()
            photoPhotoSetReset()
        }
    }

    /**
     * Reuses an existing fragment by loading the new uri into it. Otherwise it adds one, without
     * the rounded_corners flag that onCreate sets.
     */
    private fun showPhotoFragment(photoUri: Uri) {
        val fm = supportFragmentManager
        val frag = fm.findFragmentByTag(TAG_VIEW_PHOTOS)

        if (frag != null) {
            (frag as ViewPhotoFragment).loadPhoto(photoUri)
        } else {
            val photoFrag = ViewPhotoFragment()
            photoFrag.arguments = Bundle().apply {
                putString("photo_uri", photoUri.toString())
            }

            fm.beginTransaction()
                .add(R.id.photo_fragment_container, photoFrag, TAG_VIEW_PHOTOS)
                .commit()
        }
    }

    private fun launchPhotoPicker() {
        pickMediaLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Relaunches the picker only when the first result is granted and the request code is
        // 1679; every other result is ignored.
        if (grantResults.isNotEmpty()) {
            val result = grantResults.first()
            if (result == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 1679) {
                    launchPhotoPicker()
                }
            }
        }
    }

    /**
     * On success the callback's pair gives the content uri and the imported file. On failure only
     * a non-null errorMsg is shown, and the current photo state stays unchanged.
     */
    private fun processPhotoUri(uri: Uri) {
        FileLoader.importPhoto(
            this@EditWaypointActivity,
            uri,
            object : FileLoader.FileLoadCallback {
                override fun onFinish(result: Pair<Uri, File>?, errorMsg: String?) {
                    ErrorLog.log("EditWaypointDialog#onFinish result: $result")
                    if (result != null) {
                        // tempFile is set so that the import is saved on exit; handlePhotoUri also
                        // refreshes the menu to reveal the remove item.
                        photoUri = result.first
                        tempFile = result.second
                        handlePhotoUri(result.first)
                        loadThumbnail(this@EditWaypointActivity, result.second)
                        photoSet = true
                        enableExitConfirm()
                    } else {
                        errorMsg?.let {
                            Toast.makeText(this@EditWaypointActivity, it, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            },
            true
        )
    }

    private fun handlePhotoUri(photoUri: Uri) {
        showPhotoFragment(photoUri)

        photoSet = true
        this.photoUri = photoUri
        // Forces onPrepareOptionsMenu to run again with the new photoSet value.
        invalidateOptionsMenu()
    }

    private fun loadThumbnail(ctx: Context, photoFile: File) {
        // The callback result is cast to Bitmap?, so a failed thumbnail arrives as null.
        FileLoader.createThumbnail(
            ctx, photoFile, "thumb_wp_", DimensionHelper.getSpacingPx(ctx)
        ) { bm ->
            showThumbnail(bm as Bitmap?)
        }
    }

    private fun showThumbnail(bm: Bitmap?) {
        // A null bitmap leaves the switcher as it was. Child 1 shows the thumbnail, and clearPhoto
        // switches back to child 0.
        if (bm != null) {
            ivPhotoThumb.setImageBitmap(bm)
            viewSwitcherPhoto.displayedChild = 1
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        menu.findItem(MENU_ITEM_ID_REMOVE_PHOTO).isVisible = photoSet

        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // The item id 234 is also reused as the confirm dialog's action code.
        menu.add(
            Menu.NONE, MENU_ITEM_ID_REMOVE_PHOTO, Menu.NONE, StringIds.remove_photo
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_ITEM_ID_REMOVE_PHOTO) {
            // Removal is not done here; it waits for the ConfirmDialog's positive button, which
            // arrives in onPositiveButtonClicked with the same action code.
            DialogHelper.showDialogFragment(
                supportFragmentManager, ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putString("title", getString(StringIds.remove_photo))
                        putString("msg", getString(StringIds.remove_photo_confirm))
                        putString("bt.pos.txt", getString(CommonStrings.remove))
                        putInt("action", MENU_ITEM_ID_REMOVE_PHOTO)
                    }
                }
            )
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        super.onPositiveButtonClicked(actionCode, returnData)
        if (actionCode == MENU_ITEM_ID_REMOVE_PHOTO) {
            clearPhoto()
        }
    }

    /**
     * Stored photos are deleted at once rather than on exit, and clearing tempFile keeps
     * onExitConfirmed from saving the imported photo again.
     */
    private fun clearPhoto() {
        waypoint?.also { wp ->
            wpMan.deletePhotos(wp.id)
            viewSwitcherPhoto.displayedChild = 0
            removePhotoFragment()
            photoPhotoSetReset()
            tempFile = null
            invalidateOptionsMenu()
            enableExitConfirm()
        }
    }

    private fun photoPhotoSetReset() {
        photoSet = false
        photoUri = null
    }

    /**
     * Only the temp photo path is saved; the stored photo is reloaded from the store on
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        tempFile?.also {
            outState.putString(STATE_TEMP_PATH, it.absolutePath)
        }
    }

    /**
     * The photo is saved before the trimmed name and description are written and the waypoint is
     * updated and broadcast. finish() runs even if the waypoint is null.
     */
    override fun onExitConfirmed() {
        waypoint?.also { wp ->
            tempFile?.also { wpMan.savePhoto(wp.id, it) }

            wp.name = wpName.text.toString().trim()
            wp.description = wpDesc.text.toString().trim()
            wpMan.updateAndNotify(wp)
            NavigationState.onWaypointChanged(wp.id)
            Toast.makeText(this, StringIds.waypoint_updated, Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        //ignore
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        //ignore
    }

    /**
     * Any change to the name or description marks the screen as changed.
     */
    override fun afterTextChanged(s: Editable) {
        enableExitConfirm()
    }

    /**
     * Done on the description keyboard saves and closes directly, with no confirmation step.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            onExitConfirmed()
            true
        } else {
            false
        }
    }

    /**
     * rc is the chosen icon code. The photo fragment is cleared only when no photo uri is set and
     * the code matches a known icon.
     */
    override fun deliverResult(actionCode: Int, rc: Int, returnData: Intent?) {
        if (actionCode == ACTION_CHANGE_ICON) {
            waypoint?.also { wp ->
                wp.setRank(rc)
                mapIcons.getIconByCode(wp.getRank())?.also { wpIcn ->
                    btIcon.setImageResource(wpIcn.drawableRes)
                    if (this@EditWaypointActivity.photoUri == null) {
                        removePhotoFragment()
                    }
                }
                enableExitConfirm()
            }

        }
    }

    /**
     * Opens the full-screen viewer only when a photo uri is set; the image view and thumbnail
     * arguments are not used. The title falls back to the app name when the waypoint has none.
     */
    override fun onPhotoReady(imgView: ImageView, contentUri: Uri?, thumbnailFile: File?) {
        photoUri?.also {
            startActivity(Intent(this, ViewPhotoActivity::class.java).apply {
                putExtra("title", waypoint?.name ?: getString(SharedStrings.app_name))
                putExtra("photo_uri", photoUri.toString())
            })
        }
    }

    companion object {
        private const val MENU_ITEM_ID_REMOVE_PHOTO = 234

        /** Bundle key for where the temp file is stored. */
        private const val STATE_TEMP_PATH = "tpPath"

        /**
         * Passed to IconPickerDialog and matched in deliverResult to recognise the icon choice.
         */
        private const val ACTION_CHANGE_ICON = 1

        /**
         * Tag used to find, reuse or remove the single ViewPhotoFragment.
         */
        private const val TAG_VIEW_PHOTOS = "vpFrag"
    }
}
