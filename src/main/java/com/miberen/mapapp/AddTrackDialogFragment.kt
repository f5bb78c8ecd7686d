/*
 * Collects a new track's name, activity, description and folder in an alert dialog and passes them
 * to the hosting activity's AddTrackListener. onCreateDialog inflates the layout and fills the
 * activity suggestions and the folder spinner from the TrackRepository. It also pre-fills the name
 * from the latest track time in the repository. The Save button and the Done action on the
 * description field both go through save(), which reads the fields and the folderId kept up to
 * date by the spinner. The Discard button is added unless the "hide_dscrd_bt" argument is true.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import app.bulkdownload.TrackRepository
import app.util.DateFormatter
import app.util.ErrorLog
import app.util.IntervalCodec
import com.miberen.mapapp.ui.ItemListAdapter
import geo.FolderItem
import AppRes.CommonStrings

/**
 * Dialog to enter name, activity, description and folder of a new track.
 *
 * The hosting activity has to implement [AddTrackListener].
 */
class AddTrackDialogFragment : DialogFragment(), TextView.OnEditorActionListener {

    private lateinit var etName: EditText
    private lateinit var actvAct: AutoCompleteTextView
    private lateinit var etDesc: EditText

    private lateinit var folderGroup: View
    private lateinit var spFolder: AppCompatSpinner

    /**
     * Stays -1 when no folders are loaded or nothing has been selected yet; otherwise the spinner
     * listener replaces it with the selected item's adapter id.
     */
    private var folderId: Long = -1L

    private fun save() {
        val activity = activity
        // If the host does not implement the listener, only an error toast is shown and the dialog
        // stays open.
        if (activity is AddTrackListener) {
            val name = etName.text.toString()
            val act = actvAct.text.toString()
            val desc = etDesc.text.toString()
            activity.onTrackSave(name, act, desc, folderId)
            // The dialog is dismissed only after the listener has received the values.
            dialog?.dismiss()
        } else Toast.makeText(activity, CommonStrings.error_occurred, Toast.LENGTH_LONG).show()
    }

    /**
     * Builds the default name for a track when the form first opens.
     * Falls back to a default name when no track time is available.
     */
    private fun buildDefaultName(trackRepo: TrackRepository): String {
        return try {
            // Takes the MAX aggregate over all tracks. A value above 0 is formatted as a date; 0
            // or a negative value, for example with no tracks stored, gives the default name
            // instead.
            val last = trackRepo.aggregateAllTracks(IntervalCodec.AggregateFunction.MAX)
            if (last > 0) DateFormatter.formatDate(last) else DateFormatter.defaultName()
        } catch (e: Exception) {
            // Any failure is logged and the default name is used, so the dialog still opens.
            ErrorLog.logException(e)
            DateFormatter.defaultName()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val builder = AlertDialog.Builder(activity)
        val layoutInflater = activity.layoutInflater
        val view = layoutInflater.inflate(LayoutRes.dlg_add_track, null)

        etName = view.findViewById(IdRes.et_name)

        actvAct = view.findViewById(IdRes.actv_act)

        etDesc = view.findViewById(IdRes.et_desc)
        // Registering this listener lets the Done key on the description field save the track
        // without pressing the button.
        etDesc.setOnEditorActionListener(this)

        val context = requireContext()
        val trackRepo = TrackRepository.get(context)
        val actData = trackRepo.queryActivities()
        // The suggestion adapter is set only when activities exist; otherwise the field works as
        // plain text input.
        if (actData.isNotEmpty()) {
            val actsAdapter = ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, actData)
            actvAct.setAdapter(actsAdapter)
        }

        spFolder = view.findViewById(IdRes.sp_folder)
        folderGroup = view.findViewById(IdRes.folder_group)
        val folderData = FolderItem.loadFolders(trackRepo)
        // The folder group is made visible only here, when at least one folder exists.
        if (folderData.isNotEmpty()) {
            val folderAdapter = ItemListAdapter(context, folderData, android.R.layout.simple_spinner_item)
            spFolder.setAdapter(folderAdapter)
            spFolder.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                    folderId = id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            })
            folderGroup.setVisibility(View.VISIBLE)
        }

        val defaultName = buildDefaultName(trackRepo)
        etName.setText(defaultName)
        // Selecting the whole default name means the first typed character replaces it.
        etName.selectAll()
        etName.requestFocus()

        builder.setView(view)

        builder.setPositiveButton(StringIds.save) { dialog: DialogInterface, which: Int -> save() }
        // Checking for null first matters because requireArguments throws when no arguments are
        // set; with no arguments the Discard button is shown.
        if (arguments == null || !requireArguments().getBoolean("hide_dscrd_bt", false)) {
            builder.setNegativeButton(StringIds.discard) { dialog: DialogInterface, which: Int ->
                if (activity is AddTrackListener) activity.onTrackCancelled()
            }
        }

        return builder.create()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            save()
            // Returning true consumes the Done action so it is not handled again.
            return true
        }
        // Other editor actions are left to the default handling.
        return false
    }

    companion object
}
