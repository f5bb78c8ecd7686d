/*
 * Activity that shows the purchase dialog as soon as it is created and sets no content view of its
 * own.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MiberenInHouseAdsGoProActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.showPurchaseDialog(this)
    }
}
