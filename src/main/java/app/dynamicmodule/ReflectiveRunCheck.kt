/*
 * Runs a system check whose class is loaded by name and built with a Context constructor, handing
 * internalRunCheck on to it. The created instance is kept so a later resolve action goes to the
 * same object.
 */
package app.dynamicmodule

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.util.ErrorLog
import com.miberen.mapapp.BaseSystemCheck
import com.miberen.mapapp.CheckItem
import java.io.File

/**
 * Reflective check.
 */
class ReflectiveRunCheck(ctx: Context, private val className: String, title: String) : BaseSystemCheck(ctx, CheckItem.CheckResult(title)) {

    override val needsProVersion: Boolean = true

    private var delegate: BaseSystemCheck? = null

    override fun internalRunCheck(
        activity: FragmentActivity,
        cacheRootDir: File
    ): CheckItem.CheckStatus {
        try {
            // The application context is passed rather than the activity, so the delegate does not
            // hold on to the activity.
            val delegate = Class.forName(className).getConstructor(Context::class.java).newInstance(activity.applicationContext)
            if (delegate != null && delegate is BaseSystemCheck) {
                this.delegate = delegate
                return delegate.internalRunCheck(activity, cacheRootDir)
            }
        } catch (ex: Exception) {
            ErrorLog.logException(ex)
        }
        // Reached when loading, construction or the type check fails, and the check then reports
        // Error.
        return CheckItem.CheckStatus.Error
    }

    override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
        // Does nothing if no delegate was created by an earlier run.
        delegate?.startResolveAction(ctx, cacheRootDir)
    }
}
