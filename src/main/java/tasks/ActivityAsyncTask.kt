package tasks

import android.app.Activity
import android.os.AsyncTask
import java.lang.ref.WeakReference

/**
 * An [AsyncTask] without progress values that runs for an activity; it keeps only a weak
 * reference to the activity, so a task outliving its screen does not hold it.
 */
@Suppress("DEPRECATION")
abstract class ActivityAsyncTask<Params, Result>(activity: Activity) : AsyncTask<Params, Void?, Result>() {

    private val activityRef = WeakReference(activity)

    /** The activity of the task, null once it was collected. */
    protected val activity: Activity?
        get() = activityRef.get()
}
