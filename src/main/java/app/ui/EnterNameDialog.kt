/*
 * Collects a trimmed name and description in an alert dialog, either to rename a route loaded by
 * "_id" from RouteDatabase or to hand the text to the hosting activity's NameInputListener.
 * onCreate reads the mode and route from the arguments; onCreateDialog then fills the views, shows
 * a folder spinner when folders exist and wires the buttons from further arguments. The show
 * listener keeps the positive button so text edits can enable it later. The positive button and
 * the Done key on the description field both lead to saveEntry, which picks the delivery path.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import app.bulkdownload.RouteDatabase
import app.res.ids.ResourceIdSetH
import app.util.LogUtil
import app.util.ScreenUtils
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ui.ItemListAdapter
import geo.FolderItem
import geo.RouteInfo
import strings.StringUtils

class EnterNameDialog : DialogFragment(), TextView.OnEditorActionListener, TextWatcher {

    private lateinit var nameInput: EditText
    private lateinit var descInput: EditText
    /**
     * Nullable because the button only exists once the dialog is shown; it is set in
     * onShowEnableButton.
     */
    private var saveButton: Button? = null
    private lateinit var folderSpinner: AppCompatSpinner
    private lateinit var folderGroup: View

    private lateinit var routeManager: RouteDatabase

    /**
     * Stays null without an "_id" argument; saveRoute then skips the database update but still
     * toasts and dismisses.
     */
    private var route: RouteInfo? = null

    private var extras: Bundle? = null

    /**
     * When true, saving goes to the activity listener instead of the database, and the positive
     * button starts enabled.
     */
    private var storeWithOnFinishListener = false

    /**
     * Passed back to the listener unchanged; -1 when no "action" argument is given.
     */
    private var action = -1

    /**
     * Updated by the folder spinner to the selected row's adapter id; stays -1 if the spinner is
     * hidden or never reports a selection.
     */
    private var parentFolderId = -1L

    private fun saveEntry() {
        if (storeWithOnFinishListener) {
            when (val listener = activity) {
                is NameInputDialog.NameInputListener -> {
                    // When an "xtra" bundle was passed, "desc" and "parentFolderId" are written
                    // into that same bundle object; a new Bundle is made only when none was given.
                    val retExtras =
                        if (extras != null) extras!!
                        else Bundle()
                    retExtras.putString("desc", StringUtils.trimText(descInput.text.toString()).toString())
                    retExtras.putLong("parentFolderId", parentFolderId)

                    // The name is trimmed like the description, and the third argument is always
                    // null in this path.
                    listener.onNameEntered(action, StringUtils.trimText(nameInput.text.toString()).toString(),
                            null, retExtras)
                    dialog?.dismiss()
                }
                else -> {
                    // Listener mode requires an activity implementing
                    // NameInputDialog.NameInputListener; any other host fails here on save.
                    throw IllegalStateException("activity is not of type EnterNameDialogListener")
                }
            }
        } else {
            saveRoute()
        }
    }

    private fun saveRoute() {
        route?.let {
            // The loaded route object is changed in place and then passed to the database update.
            it.name = StringUtils.trimText(nameInput.text.toString()).toString()
            it.description = StringUtils.trimText(descInput.text.toString()).toString()
            routeManager.updateRouteNameAndDesc(it)
        }

        // The toast and dismiss run even when no route was loaded.
        Toast.makeText(activity, ResourceIdBlockE.savedMessage, Toast.LENGTH_SHORT).show()
        dialog?.dismiss()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

    /**
     * Any edit to either field enables the positive button, which route mode starts disabled;
     * before the dialog is shown the null button is skipped.
     */
    override fun afterTextChanged(s: Editable) {
        saveButton?.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        routeManager = RouteDatabase.getInstance(ctx)

        // Arguments are read here, before onCreateDialog, so the route and mode are known when the
        // views are filled.
        arguments?.let { args ->
            if (args.containsKey("_id")) {
                val routeId = args.getLong("_id")
                route = routeManager.getRoute(routeId)
            }
            storeWithOnFinishListener = args.getBoolean("store_with_on_finish_listener", false)
            action = args.getInt("action", -1)
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = context
        val d = AlertDialog.Builder(ctx)

        val v = layoutInflater.inflate(ResourceIdBlockA.enterNameLayout, null)
        nameInput = v.findViewById(ResourceIds.etName)
        descInput = v.findViewById(ResourceIds.etDesc)
        folderGroup = v.findViewById(ResourceIds.folderGroup)
        folderSpinner = v.findViewById(ResourceIds.spFolder)
        route?.let {
            nameInput.setText(it.name)
            descInput.setText(it.description)
        }

        val args = arguments
        when {
            // A saved "name.sug" wins over the argument of the same key, and either replaces the
            // route name set just above.
            savedInstanceState != null && savedInstanceState.containsKey("name.sug") -> {
                nameInput.setText(savedInstanceState.getString("name.sug"))
            }
            args != null && args.containsKey("name.sug") -> {
                nameInput.setText(args.getString("name.sug"))
            }
        }

        val folderList = FolderItem.loadFolders(routeManager)
        // The folder row is only made visible when at least one folder is loaded; otherwise
        // parentFolderId stays -1.
        if (folderList.isNotEmpty()) {
            folderSpinner.adapter = ItemListAdapter(ctx!!, folderList, android.R.layout.simple_spinner_item)
            folderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    this@EnterNameDialog.parentFolderId = id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            folderGroup.isVisible = true
        }

        nameInput.addTextChangedListener(this)
        descInput.addTextChangedListener(this)

        // Done on the description keyboard calls saveEntry directly, regardless of whether the
        // positive button is enabled.
        descInput.setOnEditorActionListener(this)

        d.setView(v)
        d.setPositiveButton(ResourceIdBlockE.positiveButton) { dialogInterface, i ->
            onPositiveClicked(ctx, this, dialogInterface, i)
        }
        if (args != null) {
            // The neutral settings button is added only when "show_open_settings_bt" is true.
            if (args.getBoolean("show_open_settings_bt")) {
                d.setNeutralButton(ResourceIdSetH.openSettings) { dialogInterface, i ->
                    openSettings(this, ctx, dialogInterface, i)
                }
            }
        }

        if (args != null) {
            if (args.containsKey("title")) d.setTitle(args.getString("title"))
            // "cnclbl" is applied only when present, so the builder's default otherwise holds.
            if (args.containsKey("cnclbl")) d.setCancelable(args.getBoolean("cnclbl"))
            if (args.containsKey("bt.neg.txt")) {
                d.setNegativeButton(args.getString("bt.neg.txt")) { dialogInterface, i ->
                    onCancelClicked(this, dialogInterface, i)
                }
            }
            if (args.containsKey("xtra")) {
                extras = args.getBundle("xtra")
            }

        }

        val dialog = d.create()
        // The positive button is fetched in the show listener, once the dialog's buttons exist.
        dialog.setOnShowListener { dialogInterface ->
            onShowEnableButton(this, dialogInterface)
        }

        return dialog
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Other editor actions return false so default handling continues.
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveEntry()
            true
        } else false
    }

    companion object {

        private fun onPositiveClicked(context: Context?, enterName: EnterNameDialog, dialogInterface: DialogInterface, which: Int) {
            ScreenUtils.hideSoftKeyboard(context!!, enterName.nameInput)
            enterName.saveEntry()
        }

        private fun openSettings(enterName: EnterNameDialog, context: Context?, dialogInterface: DialogInterface, which: Int) {
            try {
                // The activity class name comes from a string resource and is loaded by
                // reflection; an unknown name is only logged and nothing opens.
                val clazz = Class.forName(enterName.getString(ResourceIdBlockE.settingsActivity))
                val intent = Intent(context, clazz)
                val activity = enterName.activity
                if (activity != null) {
                    activity.startActivity(intent)
                }
            } catch (e: ClassNotFoundException) {
                LogUtil.logException(e)
            }
        }

        private fun onCancelClicked(enterName: EnterNameDialog, dialogInterface: DialogInterface, which: Int) {
            enterName.dialog?.dismiss()
        }

        private fun onShowEnableButton(enterName: EnterNameDialog, dialogInterface: DialogInterface) {
            val b = (dialogInterface as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            enterName.saveButton = b
            // Enabled from the start only in listener mode; in route mode it waits for the first
            // text edit.
            b?.isEnabled = enterName.storeWithOnFinishListener
        }
    }
}
