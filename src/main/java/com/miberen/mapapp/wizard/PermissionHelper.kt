package com.miberen.mapapp.wizard

import android.app.Activity

/**
 * Takes the permission results that belong to a running add-map wizard. The wizard screens of this
 * version ask for no permission themselves, so no result is theirs and every code goes on to the
 * activity's own handling.
 */
object PermissionHelper {

    /** True when the result with [requestCode] was handled for the wizard. */
    @JvmStatic
    fun handleResult(activity: Activity, requestCode: Int): Boolean = false
}
