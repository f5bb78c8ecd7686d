package com.miberen.mapapp

import android.app.Activity
import android.app.Application

/**
 * [LayerProvider] base that contributes extra system-check items ([getExtensions]) and an optional
 * rating/review flow ([start]); the LayerProvider entry points delegate to them.
 */
abstract class CheckListAdapter : LayerProvider() {

    /** Extra system-check items of this app, or null if there are none. */
    open fun getExtensions(app: Application): Array<CheckItem>? = null

    /** Starts the review flow; [cb] gets true when the flow was launched. Not supported here. */
    open fun start(activity: Activity, cb: (Boolean) -> Unit) {
        cb.invoke(false)
    }

    override fun createExtensions(app: Application): Array<CheckItem>? = getExtensions(app)

    override fun showConfig(act: Activity, callback: (Boolean) -> Unit) {
        start(act, callback)
    }
}
