package com.miberen.mapapp

/**
 * Receives the result of the [AddTrackDialogFragment] (save the recorded track); implemented by the
 * hosting activity.
 */
interface AddTrackListener {

    /** Save the recorded track with the given name, activity type, description and folder. */
    fun onTrackSave(name: String, activity: String, desc: String, folderId: Long)

    /** The dialog was cancelled: the track stays unsaved. */
    fun onTrackCancelled()
}
