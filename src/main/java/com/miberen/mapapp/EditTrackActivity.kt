/*
 * Lets the user edit the name, activity and comment of one stored track. onCreate reads a track id
 * from the launching intent, loads the track from TrackRepository and fills three input fields; if
 * the id is absent or unknown it shows an error toast and closes. Text watchers, attached after
 * the fields are filled, mark the screen as changed. onExitConfirmed, also reached by the Done key
 * on the comment field, copies the trimmed field values back into the TrackInfo, saves it through
 * the repository and finishes.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import app.bulkdownload.TrackRepository
import AppRes.CommonStrings
import com.miberen.mapapp.ui.EdgeToEdge2
import geo.TrackInfo

class EditTrackActivity : BaseMapActivity2(), TextWatcher, TextView.OnEditorActionListener {

    private lateinit var trackMan: TrackRepository
    /**
     * Stays null until a track with the intent's id is found; onExitConfirmed saves only when it
     * is set.
     */
    private var track: TrackInfo? = null

    private lateinit var trackName: EditText
    private lateinit var trackActivity: AutoCompleteTextView
    private lateinit var trackDesc: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is switched on before super.onCreate, and insets are applied to the content
        // root only after setContentView, and only where EdgeToEdge2 reports support.
        val edgeToEdgeSupported = EdgeToEdge2.isEdgeToEdgeSupported()
        if (edgeToEdgeSupported) enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(ResourceIdBlockA.activityEditTrack)

        if (edgeToEdgeSupported) EdgeToEdge2.applyInsets(findViewById(android.R.id.content))

        trackName = findViewById(ResourceIds.trackName)
        trackActivity = findViewById(ResourceIds.trackActivity)
        trackDesc = findViewById(ResourceIds.trackDesc)
        trackDesc.setOnEditorActionListener(this)

        trackMan = TrackRepository.getInstance(this)

        // Both a missing "trackId" extra and an id the repository cannot resolve end in the same
        // error toast and finish, so the screen never shows without a track.
        if (intent.hasExtra("trackId")) {
            val id = intent.getLongExtra("trackId", -1L)
            track = trackMan.getTrackById(id)
            if (track == null) {
                showErrorAndFinish()
                return
            }

            // The activity field gets suggestions only when the repository returns at least one
            // stored activity; otherwise it stays plain free text.
            val activities = trackMan.queryActivities()
            if (activities.isNotEmpty()) {
                val adapter = ArrayAdapter<String>(this, ResourceIdBlockA.activityDropdownItem, activities)
                trackActivity.setAdapter(adapter)
            }

            trackName.setText(track!!.name)
            trackActivity.setText(track!!.description)
            trackDesc.setText(track!!.comment)

            trackDesc.setOnEditorActionListener(this)

            // Watchers are attached only after the setText calls above, so loading the stored
            // values does not count as an edit.
            trackName.addTextChangedListener(this)
            trackActivity.addTextChangedListener(this)
            trackDesc.addTextChangedListener(this)

        } else {
            showErrorAndFinish()
        }
    }

    /**
     * Done on the comment field saves and closes at once; returning true consumes the action, and
     * any other action falls through to the default handling.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onExitConfirmed()
            return true
        }
        return false
    }

    private fun showErrorAndFinish() {
        Toast.makeText(this, getString(ResourceIdBlockE.trackError, getString(CommonStrings.unknownError)), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * The name field maps to name, the comment field to comment and the activity field to
     * description. The activity finishes even when no track is loaded.
     */
    override fun onExitConfirmed() {
        if (track != null) {
            track!!.name = trackName.text.toString().trim()
            track!!.comment = trackDesc.text.toString().trim()
            track!!.description = trackActivity.text.toString().trim()
            trackMan.updateTrackInfo(track!!)
            Toast.makeText(this, ResourceIdBlockE.trackSaved, Toast.LENGTH_SHORT).show()

        }
        finish()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Any change in any of the three fields calls the inherited enableExitConfirm.
     */
    override fun afterTextChanged(s: Editable) {
        enableExitConfirm()
    }
}
