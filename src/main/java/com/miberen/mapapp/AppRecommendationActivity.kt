/*
 * Builds a plain-text share intent whose subject and body recommend the app with its name and
 * store link, opens the system chooser and finishes right away. The activity shows no UI of its
 * own.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import core.CoreStrings

class AppRecommendationActivity : Activity() {


    /**
     * Build the recommendation share body text.
     */
    private fun buildShareBody(): String {
        // Fills the recommendation text with the app name and the store URL from AppUtils.
        return getString(
            AppStrings.recommend_app_text,
            getString(CoreStrings.app_name),
            AppUtils.getAppStoreUrl(this, true)
        )
    }

    /**
     * Build the subject that shows up in e.g. email messages.
     * @return The text.
     */
    private fun buildShareSubject(): String {
        return getString(AppStrings.recommend_app_subject, getString(CoreStrings.app_name))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val shareIntent = Intent(Intent.ACTION_SEND).also { i ->
            i.putExtra(Intent.EXTRA_SUBJECT, buildShareSubject())
            i.putExtra(Intent.EXTRA_TEXT, buildShareBody())
            i.type = "text/plain"
        }
        startActivity(Intent.createChooser(shareIntent, getString(CoreStrings.app_name)))
        // Finishing right after starting the chooser leaves only the chooser on screen.
        finish()
    }
}
