package com.miberen.mapapp.ui

import android.view.View

/** Listener told when a view has been attached to its window ([ImageViewWRecycle.setOnAttachedToWindowListener]). */
fun interface DisplayUtils {
    fun onAttachedToWindow(view: View)
}
