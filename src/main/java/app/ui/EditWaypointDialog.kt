/*
 * Shows a dialog for creating or editing a waypoint's name, description, icon, folder and photo,
 * and writes the result to the waypoint store. onCreate reads the fragment arguments into the
 * waypoint field and the isNew flag. onCreateDialog then builds a ViewFlipper with the details
 * page as child 0 and the icon grid as child 1. Edits go straight into the waypoint object and
 * enable the save button, which is only known after onDialogShown runs, so earlier enable calls do
 * nothing. saveWaypoint either inserts the waypoint and adds it to the map overlay, or updates it,
 * and stores any photo picked through the launcher.
 */
package app.ui

import app.bulkdownload.WaypointStore
import app.util.ErrorLog
import app.util.FileLoader
import app.util.ScreenUtils
import app.util.ViewAnimations
import app.waypoints.WaypointOverlay
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.BoolIds
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.DimensionHelper
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapController
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.WaypointIcons
import com.miberen.mapapp.WaypointIcons.IconCategory
import com.miberen.mapapp.WaypointIcons.MapIcon
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.ui.ItemListAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import geo.FolderItem
import geo.Waypoint
import res.AnimIds
import java.io.File
import java.util.ArrayList
import kotlin.math.max

/**
 * Modal dialog to edit a waypoint's data.
 */
class EditWaypointDialog : DialogFragment(), OnEditorActionListener, TextWatcher {

    companion object

    // data
    private lateinit var wpMan: WaypointStore

    /**
     * Stays null when no argument supplies a waypoint; onCreateDialog then shows only an error
     * message.
     */
    private var waypoint: Waypoint? = null
    /**
     * Decides between insert and update in saveWaypoint and whether the save button starts
     * enabled.
     */
    private var isNew = false

    // view root
    private lateinit var viewFlipper: ViewFlipper

    // details page
    private var saveButton: Button? = null

    private lateinit var wpName: EditText
    private lateinit var wpDesc: EditText
    private lateinit var folderGroup: View
    private lateinit var spFolder: AppCompatSpinner
    private lateinit var btIcon: ImageButton

    // icon grid page
    private lateinit var mapIcons: WaypointIcons

    // photo page
    private lateinit var viewSwitcherPhoto: ViewSwitcher
    private lateinit var btPhoto: FloatingActionButton
    private lateinit var ivPhotoThumb: ImageView
    /**
     * Photo copied in by FileLoader but written to the store only on save; its path survives
     * recreation through onSaveInstanceState.
     */
    private var photoFile: File? = null

    /**
     * Registered while the fragment is constructed, because the Activity Result API requires
     * registration before the fragment is created; a cancelled pick delivers a null uri.
     */
    private val photoLauncher: ActivityResultLauncher<PickVisualMediaRequest> =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> onPhotoPicked(uri) }

    /**
     * Stores the selected folder in the waypoint when another folder is picked.
     *
     * @property waypoint The [Waypoint] data
     * @property dialog The [EditWaypointDialog] instance
     */
    private class FolderSelectListener(
        private val waypoint: Waypoint,
        private val dialog: EditWaypointDialog
    ) : OnItemSelectedListener {
        /**
         * Reselecting the folder the waypoint already has changes nothing and leaves the save
         * button as it is.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (id != waypoint.parentId) {
                waypoint.parentId = id
                dialog.setSaveEnabled()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            // Another interface callback
        }
    }


    /**
     * Only the Done action saves; returning false for other actions leaves them to the default
     * handling.
     */
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                saveWaypoint()
                return true
            }

            else -> return false
        }
    }

    /**
     * Shared by the positive button and the keyboard Done action; the text fields are copied into
     * the waypoint only here, trimmed.
     */
    private fun saveWaypoint() {
        // nothing to save without a waypoint
        val dbWp = waypoint ?: return

        dbWp.name = wpName.text.toString().trim()
        dbWp.description = wpDesc.text.toString().trim()

        val ctx = requireActivity()
        if (isNew) {
            // The id returned by the insert, not the waypoint's own id, is used to attach the
            // photo.
            val wpId = wpMan.insertWaypoint(dbWp)
            photoFile?.let {
                wpMan.savePhoto(wpId, it)
            }

            // The map overlays are updated only when the host is a TileMapActivity, and only if an
            // overlay manager is returned.
            if (ctx is TileMapActivity) {
                val mapCon = (ctx as MapController).getOverlayManager(-1)
                if (mapCon != null) {
                    // overlay 2 is the waypoint overlay
                    val wpOverlay = mapCon.getOverlay(2) as WaypointOverlay
                    wpOverlay.addWaypoint(dbWp)
                    val marker = mapCon.getMarkerOverlay()
                    // A visible marker overlay is removed (id 24) once the new waypoint is on the
                    // waypoint overlay, and the redraw below shows both changes at once.
                    if (marker != null && marker.isVisible) {
                        mapCon.removeOverlay(24)
                    }
                    ctx.getMapView()?.redraw()
                }
            }

            Toast.makeText(
                ctx,
                ctx.getString(StringIds.waypointSaved, waypoint?.name ?: ""),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // An existing waypoint keeps its id, so the photo is saved under dbWp.id.
            wpMan.updateAndNotify(dbWp)
            photoFile?.let {
                wpMan.savePhoto(dbWp.id, it)
            }

            Toast.makeText(
                ctx,
                StringIds.changesSaved,
                Toast.LENGTH_SHORT
            ).show()
        }

        // Dismissal follows the toast, so the message still appears after the dialog closes.
        dialog?.dismiss()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // TextWatcher
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // TextWatcher
    }

    /**
     * Any edit enables saving, even one that restores the original text, because no comparison
     * with the old values is made.
     */
    override fun afterTextChanged(s: Editable) {
        setSaveEnabled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments isNew stays true but waypoint stays null, which leads to the
        // message-only dialog.
        isNew = true // default

        wpMan = WaypointStore.getOrCreate(requireContext())

        val b = arguments
        if (b != null) {
            // The parcelled waypoint takes precedence over an id when both keys are present.
            if (b.containsKey("wp_parc")) {
                @Suppress("DEPRECATION")
                waypoint = b.getParcelable("wp_parc") as Waypoint?
                isNew = waypoint != null && waypoint!!.id == -1L
            } else if (b.containsKey("wpId")) {
                val id = b.getLong("wpId")
                waypoint = wpMan.getWaypoint(id)
                // Loading by id always means editing an existing entry.
                isNew = false
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        val dialog: Dialog
        val dbWp = waypoint

        // without a waypoint only a message is shown
        if (dbWp == null) {
            // This dialog has no show listener or save button, so saveButton stays null.
            builder.setMessage(StringIds.errorNoWaypoint)
            dialog = builder.create()
            return dialog
        }

        val ctx: Context = requireContext()
        val activity: FragmentActivity = requireActivity()

        // Restores the picked but unsaved photo so that a recreated dialog still shows its
        // thumbnail and saves it.
        if (savedInstanceState != null && savedInstanceState.containsKey("photo_fpath")) {
            photoFile = File(savedInstanceState.getString("photo_fpath")!!)
        }

        val inflater: LayoutInflater = activity.layoutInflater
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        val view: View = inflater.inflate(LayoutIds.dialogEditWaypoint, null)

        // custom title layout
        if (isNew) {
            val tv: TextView = view.findViewById(ViewIds.tvTitle)
            tv.setText(StringIds.newWaypoint)
        }

        viewFlipper = view.findViewById(ViewIds.viewFlipper)

        // location
        val locationView: TextView = view.findViewById(ViewIds.tvLocation)
        val formatter: CoordFormatter = CoordFormatter
        // The formatted coordinate parts are joined with a line break, so each appears on its own
        // line.
        val locStrs = formatter.createFormatter(requireContext()).formatPoint(dbWp.point, "\n")
        locationView.text = locStrs

        // the icon page
        val iconRV = view.findViewById<RecyclerView>(ViewIds.rvIcons)
        mapIcons = WaypointIcons(activity)

        // the icon button switches to the icon grid
        btIcon = view.findViewById(ViewIds.btIcon)
        btIcon.setOnClickListener { showIconGrid(activity) }

        // add the photo handling
        viewSwitcherPhoto = view.findViewById(ViewIds.viewSwitcherPhoto)
        // When this resource is false, btPhoto and ivPhotoThumb are never assigned; every path
        // that uses them starts inside this branch or from the photo controls it sets up.
        if (resources.getBoolean(BoolIds.photoSupport)) {
            btPhoto = view.findViewById(ViewIds.btPhoto)
            btPhoto.setImageDrawable(ContextCompat.getDrawable(ctx, DrawableIds.icPhoto))
            btPhoto.setOnClickListener { onPhotoButtonClicked(it) }
            btPhoto.visibility = View.VISIBLE
            ivPhotoThumb = view.findViewById(ViewIds.ivPhotoThumb)
            ivPhotoThumb.setOnClickListener { onThumbnailClicked(it) }

            // A photo picked in this session takes precedence; otherwise an existing waypoint
            // shows the first stored photo, if any.
            if (photoFile != null) {
                createThumbnail(ctx, photoFile!!)
            } else if (!isNew) {
                // show thumbnail of the waypoint's first photo
                wpMan.getPhotos(dbWp.id).let { fileList ->
                    if (fileList.isNotEmpty()) {
                        val f = fileList.first()
                        createThumbnail(ctx, File(f.fPath))
                    }
                }
            }
        } else {
            viewSwitcherPhoto.visibility = View.GONE
        }

        // back navigation from the icon grid
        view.findViewById<View>(ViewIds.btBack).setOnClickListener { onBackClicked(it) }

        // name and optional description
        wpName = view.findViewById(ViewIds.etName)
        wpDesc = view.findViewById(ViewIds.etDesc)

        // set values to controls we just got
        val icon = mapIcons.getIconByCode(dbWp.rank)
        // Without a matching icon code, the button keeps the image from the layout.
        if (icon != null) btIcon.setImageResource(icon.drawableRes)
        wpName.setText(dbWp.name)
        wpDesc.setText(dbWp.description)

        wpDesc.setOnEditorActionListener(this)
        // The watchers are attached after setText, so filling in the initial values does not count
        // as an edit.
        wpName.addTextChangedListener(this)
        wpDesc.addTextChangedListener(this)

        // check if the argument to focus on the waypoint description is set or not
        val focusOnDesc = arguments?.getBoolean("desc_focused") == true
        if (focusOnDesc) {
            wpDesc.selectAll()
            wpDesc.requestFocus()
        } else {
            wpName.selectAll()
        }

        /* Show existing folders in a Spinner */
        spFolder = view.findViewById(ViewIds.spFolder)
        folderGroup = view.findViewById(ViewIds.folderGroup)

        val showFolders = arguments?.getBoolean("show_folders") == true
        // The folder row is made visible only when it is requested and folders exist; otherwise
        // its visibility is left as inflated.
        if (showFolders) {
            val folders: List<FolderItem> = wpMan.getItems()
            if (folders.isNotEmpty()) {
                spFolder.adapter = ItemListAdapter(
                    ctx,
                    folders,
                    android.R.layout.simple_spinner_item
                )
                val folderId = dbWp.parentId // old folder id.
                // A parentId of -1 leaves the spinner on its default first item.
                if (folderId != -1L) {
                    val selectIdx = folders.indexOfFirst { it.id == folderId }
                    // An unknown folder id gives index -1, which max turns into position 0; for
                    // example, parentId 7 missing from the list selects the first folder. Passing
                    // false skips the animation.
                    spFolder.setSelection(max(0, selectIdx), false)
                }
                // The listener is set after the initial selection so that choosing the current
                // folder does not count as a change.
                spFolder.onItemSelectedListener = FolderSelectListener(dbWp, this)
                folderGroup.visibility = View.VISIBLE
            }
        }

        // icons
        val list = ArrayList<MapIcon>()
        // Only codes in the Waypoint category that resolve to an icon are offered.
        for (code in WaypointIcons.getTypes(IconCategory.Waypoint)) {
            val iconObj = mapIcons.getIcon(code)
            if (iconObj != null) list.add(iconObj)
        }

        // Set the icon grid adapter and the click listener for single icons
        iconRV.layoutManager = GridLayoutManager(ctx, 5)
        iconRV.adapter = IconAdapter(ctx, list, object : IconAdapter.OnIconClickListener {
            // Choosing an icon stores its code as the waypoint's rank and flips back to the
            // details page.
            override fun onIconSelected(code: Int) {
                setIconIndex(code)
                showDetailsPage()
            }
        })

        builder.setView(view)
        // positive button saves the waypoint
        builder.setPositiveButton(StringIds.save) { dialog, which ->
            onPositiveClicked(dialog, which)
        }

        dialog = builder.create()
        // The positive button exists only once the dialog is shown, so it is fetched in the show
        // listener.
        dialog.setOnShowListener { di -> onDialogShown(dialog as AlertDialog, di) }

        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the photo path is kept; the waypoint is read again from the arguments in onCreate.
        photoFile?.let {
            outState.putString("photo_fpath", it.absolutePath)
        }
    }

    /**
     * Changes the view to 'icon-grid-page'
     */
    private fun showIconGrid(activity: FragmentActivity) {
        viewFlipper.setInAnimation(activity, AnimIds.IN)
        viewFlipper.setOutAnimation(activity, AnimIds.OUT)
        // Child 1 is the icon grid; the save button fades out so that saving is not offered while
        // an icon is being chosen.
        viewFlipper.displayedChild = 1

        ViewAnimations.fadeOut(context, saveButton)
    }

    private fun onPhotoButtonClicked(view: View) {
        launchPhotoPicker()
    }

    private fun onThumbnailClicked(view: View) {
        launchPhotoPicker()
    }

    /**
     * Launch the action to pick an image file from local storage
     */
    private fun launchPhotoPicker() {
        // ImageOnly limits the system picker to images.
        photoLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    /**
     * Called on return from "photo picker". See [photoLauncher] for details
     */
    private fun onPhotoPicked(uri: Uri?) {
        // A cancelled pick gives a null uri and changes nothing.
        uri?.let { importPhoto(it) }
    }

    /**
     * Imports the photo behind the given uri and shows its thumbnail
     */
    private fun importPhoto(uri: Uri) {
        val ctx = requireContext()
        // storeFile = true has the loader keep a local copy, whose File is later handed to
        // savePhoto.
        FileLoader.load(
            context = ctx,
            uri = uri,
            callback = object : FileLoader.FileLoadCallback {
                override fun onFinish(result: Pair<Uri, File>?, errMsg: String?) {
                    ErrorLog.logMessage("EditWaypointDialog#onFinish result: $result")
                    result?.let {
                        // A successful load replaces any earlier picked photo and enables saving.
                        photoFile = it.second
                        createThumbnail(ctx, it.second)
                        setSaveEnabled(true)
                        // Returning here skips the error toast; if both result and errMsg are
                        // null, nothing happens.
                        return
                    }
                    errMsg?.let {
                        Toast.makeText(ctx, it, Toast.LENGTH_LONG).show()
                    }
                }

            },
            storeFile = true
        )
    }

    private fun createThumbnail(ctx: Context, photoFile: File) {
        FileLoader.loadThumbnail(
            context = ctx,
            file = photoFile,
            filePrefix = "thumb_wp_",
            targetSize = DimensionHelper.getSpacingPx(ctx)
        ) { thumb ->
            thumb?.let {
                ivPhotoThumb.setImageBitmap(it)
                // Child 1 of the switcher holds the thumbnail image.
                viewSwitcherPhoto.displayedChild = 1
            }
        }

    }

    /**
     * Called when clicking on the back-button to leave the 'icon-grid'-page.
     *
     * @param v the back-button view
     */
    private fun onBackClicked(v: View) {
        showDetailsPage()
    }

    /**
     * Change the view to 'details-page'
     */
    private fun showDetailsPage() {
        viewFlipper.setInAnimation(activity, AnimIds.IN)
        viewFlipper.setOutAnimation(activity, AnimIds.OUT)
        // Child 0 is the details page.
        viewFlipper.displayedChild = 0

        val btSave = saveButton

        // saveButton is still null if the dialog has not been shown yet.
        if (btSave != null) {
            ViewAnimations.fadeIn(context, btSave)
        }
    }

    /**
     * Enables/disables the save-button
     *
     * @param enable true to enable the button, false to disable it
     */
    private fun setSaveEnabled(enable: Boolean = true) {
        // Every caller in this class enables the button; only onDialogShown disables it.
        saveButton?.isEnabled = enable
    }

    /**
     * Sets the icon index of the internal [Waypoint] and change the icon of the button accordingly
     *
     * @param selected The selected index.
     */
    private fun setIconIndex(selected: Int) {
        // The rank field holds the icon code that mapIcons resolves back to a drawable.
        waypoint?.rank = selected
        val icon = mapIcons.getIconByCode(selected)

        if (icon != null) btIcon.setImageResource(icon.drawableRes)

        setSaveEnabled()
    }

    /**
     * Generated by the OK-button click.
     *
     * @param dialog The dialog being showed (unused).
     * @param which Which button was clicked (namely POSITIVE, NEUTRAL or NEGATIVE) (unused).
     */
    private fun onPositiveClicked(dialog: DialogInterface, which: Int) {
        // The keyboard is hidden before saving so that it does not remain open after the dialog
        // closes.
        ScreenUtils.hideSoftKeyboard(requireContext(), wpName)

        saveWaypoint()
    }

    /**
     * Called when the dialog is becoming visible.
     *
     * @param dialog The dialog being shown.
     */
    private fun onDialogShown(dialog: AlertDialog, dialogInterface: DialogInterface) {
        saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

        // If the "new waypoint"-dialog is shown, save button has to be enabled first, otherwise (edit waypoint) not
        if (!isNew) {
            // An existing waypoint starts unsaveable until something is edited, while a new one
            // can be saved unchanged.
            saveButton?.isEnabled = false
        }
    }

}
