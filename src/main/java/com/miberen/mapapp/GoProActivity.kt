/*
 * Opens the store listing of the full edition, then closes itself. The store's URL prefix depends
 * on MapProvider's store. A ".free" suffix, and anything after it, is cut from the package name.
 * Any failure to build or start the view intent is logged and shown as a short toast.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.util.exceptionMessage
import app.util.logError

class GoProActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            var uri = when (MapProvider.INSTANCE.store) {
                MapStore.AMAZON -> "https://www.amazon.com/gp/mas/dl/android?p="
                else -> "market://details?id="
            };
            // the free edition points to the store entry of the full version
            var pkgName = applicationContext.packageName;
            // For example "x.y.free" and "x.y.free.z" both become "x.y"; a name without ".free" is
            // used as it is.
            val freeIdx = pkgName.indexOf(".free")
            if (freeIdx != -1) {
                pkgName = pkgName.substring(0, freeIdx)
            }
            var target = Uri.parse(uri + pkgName);

            var intent = Intent("android.intent.action.VIEW", target);
            startActivity(intent)
        } catch (ex: Exception) {
            logError(ex)
            var resText = exceptionMessage(ex, this)

            Toast.makeText(this, resText, Toast.LENGTH_SHORT).show()
        }
        // finish runs after both the success and the failure path, so the activity closes whether
        // or not the store opened.
        finish()
    }
}
