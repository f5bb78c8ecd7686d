package tasks

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import app.util.ErrorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

/**
 * Renders a bitmap in the background ([renderBitmap]) and delivers it on the main thread
 * ([deliverResult]) while the activity is still alive.
 */
abstract class BitmapTask(activity: FragmentActivity) {

    private val activityRef = WeakReference(activity)

    /** Renders the bitmap (background thread); null if it could not be made. */
    protected abstract fun renderBitmap(): Bitmap?

    /** Gets the rendered bitmap (main thread). */
    open fun deliverResult(result: Bitmap?) {}

    fun execute() {
        CoroutineScope(Dispatchers.Main).launch {
            val bitmap = withContext(Dispatchers.Default) {
                try {
                    renderBitmap()
                } catch (e: Exception) {
                    ErrorLog.logException(e)
                    null
                }
            }
            val activity = activityRef.get()
            if (activity != null && !activity.isFinishing) {
                deliverResult(bitmap)
            }
        }
    }
}
