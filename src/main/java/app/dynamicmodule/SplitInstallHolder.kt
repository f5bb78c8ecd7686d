/*
 * Holds the single SplitInstallManager that install view models share, together with an optional
 * callback.
 */
package app.dynamicmodule

import android.content.Context
import com.miberen.mapapp.LazyValue
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory

class SplitInstallHolder private constructor(context: Context) {

    /**
     * Install view models invoke this with the module name when a session reaches INSTALLED.
     */
    var completionCallback: ((moduleName: String) -> Unit)? = null


    val manager: SplitInstallManager = SplitInstallManagerFactory.create(context)

    // single lazily created instance, built from the given context
    companion object : LazyValue<SplitInstallHolder, Context>(::SplitInstallHolder)
}
