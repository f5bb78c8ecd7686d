package app.track

import android.app.Application
import com.miberen.mapapp.AppUtils

/**
 * Whether the premium features (shapes, stored measurements) are unlocked: they come with the
 * Pro version.
 */
object PremiumCheck {

    @JvmStatic
    fun isPremium(application: Application): Boolean = AppUtils.isProVersion(application)
}
