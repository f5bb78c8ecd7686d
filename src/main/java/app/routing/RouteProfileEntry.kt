/*
 * Pairs a routing profile with a display name and a label, plus a route key and an optional sort
 * order whose setter records that it was set. The enum's companion turns a profile key string into
 * its localized label.
 */
package app.routing

import android.content.Context
import com.miberen.mapapp.Messages

class RouteProfileEntry(
    val profile: RouteProfile,
    val name: String,
    val label: String = Messages.getString(name)
) {
    var routeKey: String? = null
    var isSortOrderSet: Boolean = false
        private set
    /**
     * -1 is only a default; isSortOrderSet tells an explicit value apart from it.
     */
    var sortOrder: Int = -1
        set(value) {
            field = value
            isSortOrderSet = true
        }

    enum class RouteProfile(val key: String) {
        FootWalking("FootWalking"),
        FootHiking("FootHiking"),
        CyclingRegular("CyclingRegular"),
        CyclingMountain("CyclingMountain"),
        DrivingCar("DrivingCar");

        companion object {
            /**
             * Returns null for a null or unknown key.
             */
            fun labelFor(ctx: Context, profileKey: String?): String? {
                return when (profileKey) {
                    FootWalking.key -> ctx.getString(RouteStrings.footWalking)
                    FootHiking.key -> ctx.getString(RouteStrings.footHiking)
                    CyclingRegular.key -> ctx.getString(RouteStrings.cyclingRegular)
                    CyclingMountain.key -> ctx.getString(RouteStrings.cyclingMountain)
                    DrivingCar.key -> ctx.getString(RouteStrings.drivingCar)
                    else -> null
                }
            }
        }
    }
}
