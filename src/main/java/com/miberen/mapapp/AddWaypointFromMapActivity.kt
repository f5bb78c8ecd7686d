/*
 * Lets the user complete a waypoint passed in through the intent (name, description, icon, folder
 * and an optional photo) and store it. The waypoint and the picked photo's file and URI live in
 * AddWaypointViewModel, so they outlive activity recreation. onCreate fills the views from that
 * waypoint, and saveWaypoint copies the text fields back before handing it to WaypointStore.
 * Saving can start from the floating button, menu item 1, the Done key on the description field,
 * or the confirmed discard dialog. A picked image is imported by FileLoader and then shown as a
 * fragment and a thumbnail, while icon choices come back through deliverResult.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat

import com.miberen.mapapp.ui.EdgeToEdge2
import com.miberen.mapapp.ui.ItemListAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import app.ui.ConfirmDialog
import app.ui.IconPickerDialog
import app.ui.ListActionDialog
import geo.FolderItem
import geo.Waypoint
import app.bulkdownload.WaypointStore
import app.util.DialogHelper
import app.util.FileLoader

import java.io.File

/**
 * Activity to display the add waypoint UI.
 */
class AddWaypointFromMapActivity :
    BaseLayoutActivity(),
    TextView.OnEditorActionListener,
    ListActionDialog.ResultListener,
    ConfirmDialog.ConfigDialogListener {

    /**
     * Maps a waypoint's rank code to an icon; rank doubles as the icon code here and in
     * deliverResult.
     */
    private lateinit var mapIcons: WaypointIcons
    private lateinit var wpMan: WaypointStore
    private lateinit var btSave: FloatingActionButton
    private lateinit var etName: TextInputEditText
    private lateinit var etDesc: TextInputEditText
    private lateinit var tvCoords: TextView
    private lateinit var ivPhotoThumb: ImageView
    private lateinit var btIcon: ImageButton
    private lateinit var btPhoto: FloatingActionButton
    private lateinit var viewSwitcherPhoto: ViewSwitcher
    private lateinit var folderParent: View
    private lateinit var folderSpinner: Spinner

    /**
     * Holds the waypoint and photo state across configuration changes, so onCreate reads it back
     * instead of the intent after recreation.
     */
    private val viewModel: AddWaypointViewModel by viewModels()

    /**
     * Registered at construction, as the activity-result API requires before the activity starts;
     * a cancelled pick yields a null uri and is ignored.
     */
    private val photoPickerLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { loadPhoto(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the first creation reads the intent; after recreation the view model already has
        // the waypoint and the extra is not read again. A missing "wp" extra ends the activity
        // with an exception.
        if (savedInstanceState == null) {
            val wp = intent.getParcelableExtra<Waypoint>("wp") ?: throw IllegalStateException("")
            viewModel.waypoint = wp
        }

        wpMan = WaypointStore.getInstance(this)

        setContentView(R.layout.activity_add_waypoint_from_map)

        /* enable edge-to-edge display */
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            // Insets are applied to the content root before edge-to-edge drawing is switched on,
            // so views are padded clear of the system bars.
            EdgeToEdge2.applyInsets(findViewById<ViewGroup>(android.R.id.content))
            enableEdgeToEdge()
        }

        /* hide the in-map visibility button */
        findViewById<View>(R.id.bt_in_map_visible_off).visibility = View.GONE

        mapIcons = WaypointIcons(this)

        btIcon = findViewById(R.id.bt_wp_icon)
        btIcon.setOnClickListener { v -> openIconPicker(this, v) }

        btPhoto = findViewById(R.id.bt_add_photo)
        // On every layout except tablet landscape the button's image is replaced with the camera
        // drawable.
        if (!resources.getBoolean(R.bool.is_tablet_landscape)) btPhoto.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_photo_camera))
        btPhoto.setOnClickListener { v -> onPhotoButtonClick(this, v) }
        btPhoto.visibility = View.VISIBLE


        tvCoords = findViewById(R.id.tv_coords)
        ivPhotoThumb = findViewById(R.id.iv_photo_thumb)
        ivPhotoThumb.setOnClickListener { v -> onThumbnailClick(this, v) }

        viewSwitcherPhoto = findViewById(R.id.view_switcher_photo)

        etName = findViewById(R.id.et_name)
        etDesc = findViewById(R.id.et_desc)
        etDesc.setOnEditorActionListener(this)

        // Coordinates, name, description and icon are shown from the view model's waypoint; when
        // it is null these views keep their layout defaults.
        viewModel.waypoint?.let { wp ->
            val formatter = CoordFormatter.createFormatter(this)
            tvCoords.text = formatter.formatPoint(wp)

            etName.setText(wp.getName())
            etDesc.setText(wp.description)

            val icon = mapIcons.getIconByCode(wp.rank)
            icon?.let { btIcon.setImageResource(it.drawableRes) }
        }

        folderParent = findViewById(R.id.ll_folder_row)
        folderSpinner = findViewById(R.id.spinner_folder)
        // The folder row is filled and made visible here only when at least one folder exists.
        val folders = FolderItem.getFolders(wpMan)
        if (folders.isNotEmpty()) {
            folderSpinner.adapter = ItemListAdapter(this, folders, android.R.layout.simple_spinner_dropdown_item)
            folderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The adapter's item id becomes the waypoint's parent id; the listener also
                    // fires for the initial selection, so the first folder is assigned without
                    // user action.
                    viewModel.waypoint?.parentId = id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // nop
                }
            }
            folderParent.visibility = View.VISIBLE
        }

        btSave = findViewById(R.id.bt_save)
        btSave.visibility = View.VISIBLE
        btSave.setOnClickListener { v -> onSaveClick(this, v) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is the only custom item and is matched in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.save).setIcon(R.drawable.ic_action_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                saveWaypoint()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only the Done action saves; returning false for other actions lets the field handle them
     * normally.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveWaypoint()
            return true
        }
        return false
    }

    /**
     * The activity finishes even when the view model has no waypoint, in which case nothing is
     * stored and no toast is shown.
     */
    private fun saveWaypoint() {
        viewModel.waypoint?.let { wp ->
            with(wp) {
                setName(etName.text.toString().trim())
                description = etDesc.text.toString().trim()
            }
            // The photo is stored only after the waypoint, because it is keyed by the id that
            // saveWaypoint returns.
            val id = wpMan.saveWaypoint(wp).also {
                viewModel.photoFile?.apply {
                    wpMan.savePhoto(it, this)
                }
            }
            NavigationState.endTime = id
            Toast.makeText(this, getString(R.string.added_waypoint, wp.getName()), Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Opens the picker only when request code 234 comes back with its first permission
        // granted; other results are ignored.
        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED && requestCode == 234) {
            launchPhotoPicker()
        }
    }

    /**
     * The trailing true argument is passed through to FileLoader.importPhoto as given.
     */
    private fun loadPhoto(uri: Uri) {
        FileLoader.importPhoto(this, uri, object : FileLoader.FileLoadCallback {
            override fun onFinish(result: Pair<Uri, File>?, errorMsg: String?) {
                // On success the URI and file are kept in the view model, so saveWaypoint can
                // attach the file later and the state survives recreation. A null result with no
                // message does nothing.
                if (result != null) {
                    viewModel.photoUri = result.first
                    viewModel.photoFile = result.second
                    this@AddWaypointFromMapActivity.showPhotoUri(result.first)
                    this@AddWaypointFromMapActivity.loadThumbnail(this@AddWaypointFromMapActivity, result.second)

                    viewModel.photoAttached = true
                } else if (errorMsg != null) {
                    Toast.makeText(this@AddWaypointFromMapActivity, errorMsg, Toast.LENGTH_LONG).show()
                }
            }

        }, true)
    }

    /**
     * The Save button leads to onDialogConfirmed and saveWaypoint, and Discard leads to
     * onDialogDeclined and finish.
     */
    override fun showExitConfirmation() {
        val dlg = ConfirmDialog()
        val args = Bundle()
        args.putString(
            "title",
            getString(R.string.discard_waypoint_header)
        )
        args.putString("msg", getString(R.string.discard_waypoint_message))
        args.putString("bt.pos.txt", getString(R.string.save))
        args.putString("bt.neg.txt", getString(R.string.discard))
        dlg.arguments = args
        DialogHelper.showOrDie(this, dlg)
    }

    /**
     * Every exit path (saving, discarding, back) goes through here, so the view model's state is
     * cleared before the activity closes.
     */
    override fun finish() {
        viewModel.clear()
        super.finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        showExitConfirmation()
    }

    /**
     * Code 453 matches the "action" argument set in openIconPicker; selected is stored as the
     * waypoint's rank, and the button image changes only when an icon exists for it.
     */
    override fun deliverResult(actionCode: Int, selected: Int, returnData: Intent?) {
        when (actionCode) {
            453 -> {
                viewModel.waypoint?.let { wp ->
                    wp.rank = selected
                    mapIcons.getIconByCode(wp.rank)?.apply {
                        btIcon.setImageResource(drawableRes)
                    }
                }
            }
        }
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        saveWaypoint()
    }

    override fun onDialogCancelled(actionCode: Int) {
        /* nop */
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
        finish()
    }

    override fun onNeutralButtonClicked(actionCode: Int) {
        /* nop */
    }

    companion object {

        /**
         * The fragment is found by the "vpFrag" tag, so a second pick reloads the existing
         * fragment instead of adding another one to the container.
         */
        private fun AddWaypointFromMapActivity.showPhotoFragment(photoUri: Uri) {
            val fm = supportFragmentManager
            val fragment = fm.findFragmentByTag("vpFrag")
            if (fragment != null) {
                (fragment as ViewPhotoFragment).loadPhoto(photoUri)
            } else {
                with(fm.beginTransaction()) {
                    val newFragment = ViewPhotoFragment().apply {
                        arguments = Bundle().apply {
                            putString("photo_uri", photoUri.toString())
                            putBoolean("rounded_corners", true)
                        }
                    }
                    add(R.id.photo_container, newFragment, "vpFrag")
                    commit()
                }
            }
        }

        /**
         * The view argument is unused; the dialog learns its action code only through the "action"
         * argument.
         */
        private fun openIconPicker(activity: AddWaypointFromMapActivity, v: View) {
            val dialog = IconPickerDialog()
            dialog.arguments = Bundle().apply { putInt("action", 453) }
            DialogHelper.showOrDie(activity, dialog)
        }

        private fun onPhotoButtonClick(activity: AddWaypointFromMapActivity, view: View) {
            activity.launchPhotoPicker()
        }

        private fun onThumbnailClick(activity: AddWaypointFromMapActivity, view: View) {
            activity.launchPhotoPicker()
        }

        private fun onSaveClick(activity: AddWaypointFromMapActivity, view: View) {
            activity.saveWaypoint()
        }

        /**
         * Restricts the system picker to images.
         */
        private fun AddWaypointFromMapActivity.launchPhotoPicker() {
            photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

        /**
         * Besides showing the fragment, this sets photoAttached and photoUri in the view model.
         */
        private fun AddWaypointFromMapActivity.showPhotoUri(photoUri: Uri) {
            showPhotoFragment(photoUri)

            viewModel.photoAttached = true
            viewModel.photoUri = photoUri
        }

        /**
         * Child 1 of the switcher holds the thumbnail; a null bitmap leaves the switcher on its
         * current child.
         */
        private fun AddWaypointFromMapActivity.showThumbnail(bm: Bitmap?) {
            bm?.apply {
                ivPhotoThumb.setImageBitmap(this)
                viewSwitcherPhoto.displayedChild = 1
            }
        }

        /**
         * The thumbnail is built from the imported copy of the photo, not from the picker URI,
         * with the spacing from DimensionHelper passed as the size argument.
         */
        private fun AddWaypointFromMapActivity.loadThumbnail(ctx: Context, photoFile: File) {
            FileLoader.createThumbnail(
                ctx,
                photoFile,
                "thumb_wp_",
                DimensionHelper.getSpacingPx(ctx)
            ) { bm -> showThumbnail(bm) }

        }
    }
}
