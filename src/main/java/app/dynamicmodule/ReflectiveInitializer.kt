/*
 * Loads the named class by reflection, creates it with its no-argument constructor, and forwards
 * initialize to it as a LogInitializer; any exception, including a missing class or a wrong type,
 * is logged and swallowed.
 */
package app.dynamicmodule

import android.content.Context
import app.util.ErrorLog
import com.miberen.mapapp.LogInitializer
import java.io.File

/**
 * A reflective version of an initializer.
 *
 */
class ReflectiveInitializer(private val className: String) : LogInitializer() {

    override fun initialize(ctx: Context, cacheRoot: File) {
        try {
            val delegate = Class.forName(className).newInstance() as LogInitializer
            delegate.initialize(ctx, cacheRoot)
        } catch (ex: Exception) {
            ErrorLog.logException(ex)
        }
    }
}
