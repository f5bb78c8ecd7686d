package app.dynamicmodule

import android.content.Context
import app.util.ErrorLog
import com.miberen.mapapp.AppStartInitializer
import java.io.File

/**
 * A reflective version of an initializer.
 *
 */
class ReflectiveInitializer(private val className: String) : AppStartInitializer() {

    override fun initialize(ctx: Context, cacheRoot: File) {
        try {
            val delegate = Class.forName(className).newInstance() as AppStartInitializer
            delegate.initialize(ctx, cacheRoot)
        } catch (ex: Exception) {
            ErrorLog.logException(ex)
        }
    }
}
