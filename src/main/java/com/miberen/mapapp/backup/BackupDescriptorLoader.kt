/*
 * Loads the backup descriptor by passing the Android context it holds to
 * mapAppContext.loadDescriptor.
 */
package com.miberen.mapapp.backup

import android.content.Context

class BackupDescriptorLoader(
    private val mapAppContext: MapAppContext,
    private val context: Context,
) {
    fun load() = mapAppContext.loadDescriptor(context)
}
