package app.task

import android.os.AsyncTask
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference

/**
 * An [AsyncTask] run for an activity (LocalCacheFragment's folder scan); it keeps only a weak reference to
 * the activity. [showProgress] and [cancelable] are kept as the callers give them.
 */
@Suppress("DEPRECATION")
abstract class ActivityAsyncTask<Params, Progress, Result>(
    activity: FragmentActivity,
    val showProgress: Boolean,
    val cancelable: Boolean
) : AsyncTask<Params, Progress, Result>() {

    private val activityRef = WeakReference(activity)

    /** The activity of the task, null once it was collected. */
    protected val activity: FragmentActivity?
        get() = activityRef.get()
}
