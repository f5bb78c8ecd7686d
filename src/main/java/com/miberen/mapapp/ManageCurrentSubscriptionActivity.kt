/*
 * Opens the Play Store subscription page for the app's subscription SKU when the app comes from
 * Google's store, otherwise shows a short notice, and closes itself either way without showing a
 * layout.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import res.ResStrings

class ManageCurrentSubscriptionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val specifics = MapSettings.getSpecifics(this)

        val downloader = specifics.createDownloader(application)

        val sku = downloader.title

        if (MapProvider.INSTANCE.store == MapStore.GOOGLE && sku != null) {
            val link = "https://play.google.com/store/account/subscriptions?sku=$sku&package=$packageName"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(link)
            startActivity(intent)
        } else {
            Toast.makeText(this, ResStrings.manage_subscription_unavailable, Toast.LENGTH_SHORT).show()
        }

        // Finishing in both branches leaves only the store page or the toast visible.
        finish()
    }
}
