/*
 * Shows one stored waypoint: a header with its icon, name, description, coordinates and altitude,
 * a content slot holding either its first photo, an animated map or a progress overlay, and a
 * small preview map. The waypoint id comes from the launching intent and is loaded once from
 * WaypointStore. The activity registers itself as a store listener so edits made through the
 * dialogs refresh the header, and unregisters in onDestroy. Menu item ids double as ConfirmDialog
 * action codes, so onCreateOptionsMenu, onOptionsItemSelected, onPrepareOptionsMenu and
 * onConfirmResult must stay in step.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.miberen.mapapp.ui.EdgeToEdge2
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import app.ui.ConfirmDialog
import app.ui.EditWaypointDialog
import app.ui.ItemPickerFragment
import app.ui.ListActionDialog
import app.ui.WaypointDialog
import geo.Waypoint
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import limits.LimitDialog
import app.bulkdownload.WaypointStore
import app.util.DialogHelper
import app.util.DistanceFormatter
import app.util.ErrorLog
import app.util.FileLoader
import app.util.TextUtils2
import app.util.UnitFormatter
import app.util.openInGeoApp
import app.util.openInGoogleNavigation

class WaypointDetailsActivity : AppCompatActivity(),
    AnimatedMapViewFragment.WaypointActionListener,
    RouteChangeListener,
    ListActionDialog.ResultListener,
    ConfirmDialog.ConfigDialogListener,
    ViewPhotoFragment.Callback, TileMapPreviewFragment.TapHandler {

    /**
     * Set only after a successful altitude fetch; onPrepareOptionsMenu reads it to disable the
     * fetch item, so a second fetch is offered only until one succeeds.
     */
    private var altitudeFetched = false
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private var headerView: View? = null
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvAlt: TextView
    private lateinit var ivBg: ImageView
    internal lateinit var wpMan: WaypointStore
    private lateinit var mapIcons: WaypointIcons

    /**
     * Null when the intent carried no id or the store had no such waypoint; every action that
     * needs it checks for null first.
     */
    private var currentWaypoint: Waypoint? = null
    private val useViewerActivity = true

    /**
     * Asks RouteWebClient for the height at the waypoint's position, then stores it on the object
     * and in the store with hasAlt set to 1, so later loads report an altitude. The flipper's
     * child 1 holds the fetch button and child 0 the altitude text: the first success flips to 0,
     * while a refetch from the menu, with 0 already shown, gets a toast instead. An empty result
     * array makes getJSONObject(0) throw, which is logged and leaves the display unchanged.
     */
    private fun fetchAltitude(wp: Waypoint) {
        RouteWebClient.fetchAtPoint(
            this,
            wp,
            { response ->
                try {
                    val obj = response.getJSONArray("result").getJSONObject(0)
                    if (obj != null && obj.has("height")) {
                        val height = obj.getDouble("height")
                        wp.setAltitude(height.toFloat())
                        val values = ContentValues().apply {
                            put("alt", height)
                            put("hasAlt", 1)
                        }

                        wpMan.updateValues(wp.id, values)

                        tvAlt.text = DistanceFormatter.formatLabel(
                            UnitFormatter.formatElevation(wp.altitude, null),
                            this
                        )
                        if (viewFlipper.displayedChild != 0) {
                            viewFlipper.setDisplayedChild(0)
                        } else {
                            Toast.makeText(this, R.string.app_done, Toast.LENGTH_SHORT).show()
                        }

                        altitudeFetched = true
                    }
                } catch (e: Exception) {
                    ErrorLog.e(e)
                }
            },
            object : ErrorListener {
                override fun onError(errorCode: ErrorListener.ErrorCode, msg: String?) {
                    Toast.makeText(this@WaypointDetailsActivity, msg, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    /**
     * Registered as a property initializer because the Activity Result API needs registration
     * before the activity is started; a cancelled pick delivers null and is ignored.
     */
    private val photoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
            if (uri != null) onPhotoSelected(uri)
        }

    /**
     * Returns the currently displayed content-area fragment (map, photo, or progress),
     * regardless of which container slot it currently occupies.
     */
    private fun findContentFragment(fm: androidx.fragment.app.FragmentManager): androidx.fragment.app.Fragment? =
        fm.findFragmentByTag("frag_map")
            ?: fm.findFragmentByTag("frag_photo")
            ?: fm.findFragmentByTag("frag_progress")

    /**
     * Only the first entry is checked; if its file is missing or zero bytes the result is null
     * even when later entries exist, and the caller then falls back to the map.
     */
    private fun getFirstPhotoFile(wpPhotoInfos: List<WaypointStore.PhotoEntry>?): File? {
        if (!wpPhotoInfos.isNullOrEmpty()) {
            val entry = wpPhotoInfos.first()
            val f = File(entry.fPath)
            if (f.exists() && f.length() > 0) {
                return f
            }
        }

        return null
    }

    /**
     * The intent's default of -1 means no id, so no store lookup is made for it.
     */
    private fun loadWaypoint(id: Long) = if (id != -1L) wpMan.getWaypoint(id) else null

    /**
     * An existing photo fragment just loads the new uri, avoiding a second enter animation;
     * otherwise the current map, photo or progress fragment is removed in the same transaction, so
     * the container only ever holds one content fragment.
     */
    private fun showPhotoFragment(photoUri: Uri): ViewPhotoFragment {
        val existing = supportFragmentManager.findFragmentByTag("frag_photo")
        if (existing is ViewPhotoFragment) {
            existing.loadPhoto(photoUri)
            return existing
        }
        val newFrag = ViewPhotoFragment().apply {
            arguments = Bundle().apply { putString("photo_uri", photoUri.toString()) }
        }

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter, R.anim.exit)
            .apply { findContentFragment(supportFragmentManager)?.let { remove(it) } }
            .add(R.id.frag_container, newFrag, "frag_photo")
            .commit()
        return newFrag
    }

    /**
     * The progress overlay replaces the content first; FileLoader copies the picked uri and
     * reports a pair whose first part is the uri to display and whose second part is the file
     * saved for the waypoint.
     */
    private fun onPhotoSelected(data: Uri) {
        showProgress()

        ErrorLog.d("WayPointDetailsActivity: onActivityResult data: $data")

        FileLoader.loadUri(
            this,
            data,
            object : FileLoader.FileLoadCallback {
                override fun onFinish(result: Pair<Uri, File>?, error: String?) {
                    ErrorLog.d("WayPointDetailsActivity: onFinish result: $result")

                    // Runs before the result checks so the overlay is gone on both success and
                    // failure.
                    removeProgressFragment()

                    // A null result shows the loader's error or a fallback text; a result that
                    // still carries an error is rejected the same way.
                    if (result == null) {
                        Toast.makeText(
                            this@WaypointDetailsActivity,
                            error ?: "The photo uri is null !",
                            Toast.LENGTH_SHORT
                        ).show()
                        showContent()
                        return
                    } else if (error != null) {
                        Toast.makeText(this@WaypointDetailsActivity, error, Toast.LENGTH_SHORT)
                            .show();
                        showContent()
                        return
                    }

                    showPhotoFragment(result.first)

                    // The photo is shown even without a loaded waypoint; only saving it to the
                    // store needs one.
                    val wp = currentWaypoint ?: return

                    wpMan.savePhoto(wp.id, result.second)
                }
            }, true
        )
    }

    /**
     * Uses the same remove-then-add pattern as the photo fragment, so the progress overlay takes
     * the place of whatever content was visible.
     */
    private fun showProgress() {
        val pdf = ProgressDialogFragment()
        val args = Bundle()
        args.putInt("bg_scrim", Color.parseColor("#99000000"))
        pdf.arguments = args

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter, R.anim.exit)
            .apply { findContentFragment(supportFragmentManager)?.let { remove(it) } }
            .add(R.id.frag_container, pdf, "frag_progress")
            .commit()
    }

    /**
     * Puts the stored first photo in the content slot, or the map when there is none.
     */
    private fun showContent() {
        val img = currentWaypoint?.let { getFirstPhotoFile(wpMan.getPhotos(it.id)) }
        // Building a uri for the photo file can throw; the map is then shown instead so the slot
        // is never left empty.
        try {
            if (img != null) showPhotoFragment(FileLoader.uriFor(this, img)) else showMapFragment()
        } catch (e: Exception) {
            ErrorLog.e(e)
            showMapFragment()
        }
    }

    /**
     * A no-op when no overlay is present.
     */
    private fun removeProgressFragment() {
        val frag = supportFragmentManager.findFragmentByTag("frag_progress") ?: return
        supportFragmentManager.beginTransaction().remove(frag).commit()
    }

    /**
     * The map animates from zoom 16.01 to 16.45 and shows a favourite button whose icon depends on
     * a resource flag; that button reaches onFavoriteClicked. Unlike the photo and progress
     * transactions, this swap uses no custom animation.
     */
    private fun showMapFragment() {
        val frag = AnimatedMapViewFragment().apply {
            arguments = Bundle().apply {
                putDouble("zoomStart", 16.01)
                putDouble("zoomEnd", 16.45)
                putBoolean("fav_bt_show", true)
                putInt(
                    "fav_bt_res_id",
                    if (this@WaypointDetailsActivity.resources.getBoolean(R.bool.fav_bt_icon_alt)) R.drawable.fav_bt_icon_alt else R.drawable.fav_bt_icon
                )
                // Without a waypoint no start position is passed, and the map fragment decides its
                // own start.
                currentWaypoint?.let {
                    putParcelable("startWp", it)
                }
            }
            externalClickListener = View.OnClickListener { openWaypointView() }
        }

        supportFragmentManager.beginTransaction()
            .apply { findContentFragment(supportFragmentManager)?.let { remove(it) } }
            .add(R.id.frag_container, frag, "frag_map").commit()
    }

    /**
     * The viewer class comes from MapSettings; it gets an ACTION_VIEW intent carrying a
     * one-element id array. Menu item 1, the content map's click listener and taps on the preview
     * map all end here.
     */
    private fun openWaypointView() {
        currentWaypoint?.let { cWP ->
            val ms = MapSettings.getSpecifics(this)
            Intent(this, ms.getMapActivityClass()).also { intent ->
                intent.action = Intent.ACTION_VIEW
                intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                intent.putExtra("wps_ids", longArrayOf(cWP.id))
                startActivity(intent)
            }
        }
    }

    private fun pickPhoto() {
        photoPickerLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    /**
     * A null waypoint leaves the header as it is. The icon is looked up by the waypoint's rank
     * code and cleared when no icon matches; title becomes both the collapsing title and the name
     * text, and a blank description is replaced by the no-description string.
     */
    private fun updateWaypointViews(wp: Waypoint?) {
        if (wp != null) {
            // icon
            val icon = mapIcons.getIconByCode(wp.rank)
            if (icon != null) {
                ivBg.setImageResource(icon.drawableRes)
            } else {
                ivBg.setImageBitmap(null)
            }

            val title = wp.title

            collapsingToolbarLayout.title = title
            tvName.text = title

            tvDesc.text = if (!wp.description.isNullOrBlank()) wp.description else getString(R.string.no_description)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.waypoint_details)

        // Insets are applied only where edge-to-edge is supported, so older devices keep the
        // default layout.
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            EdgeToEdge2.applyInsets(findViewById<ViewGroup>(android.R.id.content))
            enableEdgeToEdge()
        }

        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar)

        val wpId = intent.getLongExtra("wp.id", -1)

        // Shared by the name and description texts: both open the edit dialog for the same id, and
        // a tap on the description also asks the dialog to focus that field.
        val l = View.OnClickListener { v ->
            val frag = EditWaypointDialog()
            frag.arguments = Bundle().apply {
                putLong("wpId", wpId)
                if (v == tvDesc) {
                    putBoolean("desc_focused", true)
                }
            }

            DialogHelper.showFromActivity(this, frag)
        }

        headerView = findViewById(R.id.header)

        this.ivBg = findViewById(R.id.iv_bg)

        this.tvName = findViewById<TextView>(R.id.tv_name).apply {
            setOnClickListener(l)
        }

        this.tvDesc = findViewById<TextView>(R.id.tv_desc).apply {
            setOnClickListener(l)
        }

        val tvLocation = findViewById<TextView>(R.id.tv_location)
        this.tvAlt = findViewById(R.id.tv_alt)
        this.viewFlipper = findViewById(R.id.view_flipper)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.mapIcons = WaypointIcons(this)
        this.wpMan = WaypointStore.get(this)
        // Registered before the waypoint is loaded, so even the early return below leaves a
        // listener that onDestroy removes.
        this.wpMan.addListener(this)

        this.currentWaypoint = loadWaypoint(wpId)

        // Without a waypoint the rest of setup is skipped and the views keep their layout
        // defaults.
        val wp = this.currentWaypoint ?: return

        updateWaypointViews(wp)

        tvLocation.text =
            CoordFormatter.createFormatter(applicationContext)
                .formatCoords(this, wp.latitude, wp.longitude)
        tvLocation.setOnClickListener {
            val frag = WaypointDialog()

            frag.arguments = Bundle().apply {
                putParcelable("gpoint", wp.point)
            }

            DialogHelper.showFromActivity(this, frag)
        }

        // On recreation the FragmentManager restores the content fragment itself, so adding one
        // again would stack a duplicate in the container.
        if (savedInstanceState == null) {
            showContent()
        }

        // With a stored altitude the text is filled at once; otherwise flipper child 1 offers the
        // fetch button, which fetchAltitude later swaps for child 0.
        if (wp.hasAltitude()) {
            tvAlt.text = DistanceFormatter.formatLabel(
                UnitFormatter.formatElevation(
                    wp.altitude, null
                ),
                this
            )
        } else {
            viewFlipper.setDisplayedChild(1)
            findViewById<Button>(R.id.bt_get_alt).setOnClickListener {
                fetchAltitude(wp)
            }
        }

        (supportFragmentManager.findFragmentById(R.id.map_preview) as TileMapPreviewFragment).run {
            // The preview starts at zoom 12 on the waypoint. When no config is returned, zoom
            // controls, touch pass-through and the tap handler are skipped, but the waypoint is
            // still drawn.
            val ic = createInitConfig(this@WaypointDetailsActivity)?.apply { lat = wp.latitude; lon = wp.longitude; zoom = 12 }
            ic?.let {
                it.showZoomControls = true
                it.interactive = true
                applyInitConfig(this@WaypointDetailsActivity, ic)
                setTapHandler(this@WaypointDetailsActivity)
            }

            showWaypoint(wp)
        }

        val pinSw = findViewById<SwitchCompat>(R.id.sw_pin)
        pinSw.isChecked = wp.isPinned
        // The captured waypoint is changed at once and then persisted from a main-thread
        // coroutine.
        pinSw.setOnCheckedChangeListener { _, isChecked ->
            wp.isPinned = isChecked

            CoroutineScope(Dispatchers.Main).launch {
                wpMan.setPinned(wp)
            }
        }
        findViewById<View>(R.id.pin_info).setOnClickListener {
            Snackbar.make(pinSw, R.string.wp_pin_info, Snackbar.LENGTH_SHORT).show()
        }

        val switchVisible = findViewById<SwitchCompat>(R.id.sw_visible)
        switchVisible.isChecked = wp.visible
        // With 10 or more waypoints counted by countAutostop, the limit dialog appears, the switch
        // is set back and the waypoint's visibility is neither changed nor saved; at 9 the new
        // state is stored on the object and persisted.
        switchVisible.setOnCheckedChangeListener { _, isChecked ->
            // the switch was only set back to the stored state
            if (wp.visible == isChecked) return@setOnCheckedChangeListener
            if (wpMan.countAutostop() >= 10) {
                val af = LimitDialog()
                af.arguments = Bundle().apply {
                    putString(
                        "subtitle",
                        getString(R.string.wp_enable_disable_picker_limit, 10)
                    )
                }
                DialogHelper.showFromManager(supportFragmentManager, af)
                switchVisible.isChecked = wp.visible
            } else {
                wp.visible = isChecked
                CoroutineScope(Dispatchers.Main).launch {
                    wpMan.setAutostop(wp)
                }
            }
        }
        findViewById<View>(R.id.visible_info).setOnClickListener {
            Snackbar.make(
                pinSw, R.string.wp_enable_disable_picker_info, Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Ids: 1 open in the viewer, 2 pick photo, 7 remove photo, 8 fetch altitude, 5 and 6 in the
     * add-to submenu, 15 and 14 external apps, 9 delete. Items 6, 7 and 8 are toggled in
     * onPrepareOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.open_in_geo_app)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.photo) + "…")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 7, Menu.NONE, R.string.photo_remove)
        menu.add(Menu.NONE, 8, Menu.NONE, R.string.wp_alt_get_now)
        val sub = menu.addSubMenu(R.string.add_to)
        sub.add(Menu.NONE, 5, Menu.NONE, R.string.waypoint)
        sub.add(Menu.NONE, 6, Menu.NONE, R.string.share)
        menu.add(Menu.NONE, 15, Menu.NONE, R.string.wp_open_in_browser)
        menu.add(Menu.NONE, 14, Menu.NONE, R.string.wp_navigate_google_maps)
        menu.add(Menu.NONE, 9, Menu.NONE, R.string.delete)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the addListener call in onCreate so the store drops its reference to this
        // activity.
        wpMan.removeListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                openWaypointView()
                return true
            }

            2 -> {
                pickPhoto()
                return true
            }

            5 -> {
                // Passes the single waypoint id to the item picker with item type 0.
                val wp = currentWaypoint ?: return true
                val alrt = ItemPickerFragment().apply {
                    arguments = Bundle().apply {
                        putInt("dbItemType", 0)
                        putLongArray("dbItemIDs", longArrayOf(wp.id))
                    }
                }
                DialogHelper.showFromActivity(
                    this, alrt
                )

                return true
            }

            6 -> {
                // Shares the uri held by the shown photo fragment; with no photo fragment nothing
                // happens.
                val vpf =
                    supportFragmentManager.findFragmentByTag("frag_photo") as ViewPhotoFragment?
                vpf?.getPhotoUri()?.also {
                    FileLoader.shareFile(this, it)
                }

                return true
            }

            // Only asks for confirmation; action code 7 brings the answer back to onConfirmResult,
            // which does the deletion.
            7 -> {
                val cDlg = ConfirmDialog()
                cDlg.arguments = Bundle().apply {
                    putString("title", getString(R.string.photo_remove))
                    putString("msg", getString(R.string.do_you_want_to_proceed))
                    putString("bt.pos.txt", getString(R.string.delete))
                    putInt("action", 7)
                }
                DialogHelper.showFromManager(supportFragmentManager, cDlg)
                return true
            }

            8 -> {
                currentWaypoint?.let {
                    fetchAltitude(it)
                }

                return true
            }

            // Action code 9 sends a confirmed answer to onConfirmResult, which removes the
            // waypoint and closes the screen.
            9 -> {
                val cdlg = ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putString("title", this@WaypointDetailsActivity.getString(R.string.delete))
                        putString("msg", this@WaypointDetailsActivity.getString(R.string.do_you_want_to_proceed))
                        putString("bt.pos.txt", this@WaypointDetailsActivity.getString(R.string.delete))
                        putInt("action", 9)
                    }
                }

                DialogHelper.showFromActivity(this, cdlg)

                return true
            }

            11 -> {
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        currentWaypoint?.let { wpMan.getWaypoint(it.id) }
                    }
                    Toast.makeText(this@WaypointDetailsActivity, R.string.app_done, Toast.LENGTH_SHORT)
                        .show()
                }
                return true
            }

            12 -> {
                val dlg = ListActionDialog().apply {
                    arguments = Bundle().apply {
                        putStringArray("slct.arr", FileLoader.supportedMimeTypes())
                    }
                }
                DialogHelper.showFromActivity(this, dlg)
                return true
            }

            // Id 14 is routed through openInGoogleNavigation and id 15 through openInGeoApp, both
            // on the current waypoint.
            14 -> {
                currentWaypoint?.let {
                    it.openInGoogleNavigation(this)
                }

                return true
            }

            15 -> {
                currentWaypoint?.let {
                    it.openInGeoApp(this)
                }

                return true
            }

            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Remove-photo and share depend only on whether a photo fragment is in the container at the
     * time the menu is prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val photoMenuEnabled = supportFragmentManager.findFragmentByTag("frag_photo") != null
        menu.findItem(7)?.isEnabled = photoMenuEnabled
        menu.findItem(6)?.isEnabled = photoMenuEnabled
        menu.findItem(8)?.isEnabled = !altitudeFetched
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant result is checked; a grant for request code 125 reopens the photo
        // picker.
        if (grantResults.isEmpty()) {
            return
        } else if (grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 125) {
                pickPhoto();
            }
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        openWaypointView()
        return true
    }

    /**
     * Photos go first, each removed with the flag set to true, then the waypoint's route entries,
     * and only then the waypoint row itself.
     */
    private suspend fun removeWaypointFiles(wp: Waypoint) {
        with(wpMan) {
            val photoIDs = getPhotoIDs(wp.id)
            for (photoID in photoIDs) {
                removePhoto(photoID, true)
            }

            removeWPInRoute(wp.id)
            deleteWaypoint(wp.id)
        }
    }

    override fun onItemsSelected(type: RouteChangeListener.ItemType, ids: LongArray) {
        // do nothing
    }

    /**
     * The selected list index is turned into a scale type by FileLoader and applied only when a
     * photo fragment is shown.
     */
    override fun deliverResult(actionCode: Int, selected: Int, returnData: Intent?) {
        supportFragmentManager.findFragmentByTag("frag_photo")
            ?.let {
                (it as ViewPhotoFragment).setImageScaleType(FileLoader.scaleTypeFor(selected))
            }
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            7 -> deletePhoto()
            // Deletion runs on the IO dispatcher in a coroutine that is not awaited: the list is
            // flagged for reload and the activity finishes at once, while the store work carries
            // on.
            9 -> {
                val wp = currentWaypoint ?: return
                TextUtils2.truncate(wp.title.orEmpty(), 16, true)
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        removeWaypointFiles(wp)
                    }
                }

                WaypointListFragment.setReloadPending(true)
                finish()
            }
        }
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
        // do nothing
    }

    /**
     * Removes every photo of the waypoint, not just the one shown, and puts the map back in the
     * content slot.
     */
    private fun deletePhoto() {
        currentWaypoint?.let { wp ->
            wpMan.deletePhotos(wp.id)
            showMapFragment()
        }
    }

    /**
     * Only updates naming exactly one waypoint, and only when it is the one shown, reload it from
     * the store and refresh the header; batch updates are ignored here. (The store reports an
     * updated waypoint as added.)
     */
    override fun onItemsAdded(type: RouteChangeListener.ItemType, ids: LongArray) {
        if (type != RouteChangeListener.ItemType.WAYPOINT) {
            return
        }

        if (ids.size == 1) {
            currentWaypoint?.let { cWP ->
                if (ids.first() == cWP.id) {
                    currentWaypoint = wpMan.getWaypoint(ids.first())
                    updateWaypointViews(currentWaypoint)
                }
            }
        }
    }

    override fun onDialogCancelled(actionCode: Int) {
        // do nothing
    }

    override fun onNeutralButtonClicked(actionCode: Int) {
        // do nothing
    }

    /**
     * Opens the photo viewer, passing the thumbnail path only when that file exists and using the
     * waypoint's title as the title, or the generic photo string if no waypoint is loaded.
     */
    override fun onPhotoReady(imgView: ImageView, contentUri: Uri?, thumbnailFile: File?) {
        if (useViewerActivity) {
            val intent = Intent(this, ViewPhotoActivity::class.java).apply {
                thumbnailFile?.also { tf ->
                    if (tf.exists()) {
                        putExtra("thumb_fpath", tf.absolutePath)
                    }
                }
                putExtra(
                    "title",
                    currentWaypoint?.title ?: getString(R.string.photo)
                )
                putExtra("photo_uri", contentUri.toString())
            }
            startActivity(intent)
        } else {
            contentUri?.let {
                FileLoader.viewPhoto(this, contentUri)
            }
        }
    }

    /**
     * The map fragment's favourite button opens the same image picker as menu item 2.
     */
    override fun onFavoriteClicked() {
        pickPhoto()
    }

    companion object
}
