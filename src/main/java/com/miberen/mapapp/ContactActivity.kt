/*
 * Opens the device's email app with a pre-addressed support message and then closes itself at
 * once, so it shows no screen of its own. The subject is the shared email subject string followed
 * by the version name and, in parentheses, the version code.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.miberen.mapapp.R
import app.util.ErrorLog

/**
 * Creates a new email to the developer.
 */
class ContactActivity : Activity() {
    /**
     * Produces "versionName (versionCode)" for the subject line.
     */
    private fun buildAppInfo(): String {
        return StringBuilder()
            .append(AppUtils.getVersionName(this))
            .append(" (")
            .append(AppUtils.getVersionCode(this))
            .append(")")
            .toString()
    }


    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any failure, such as no app handling ACTION_SENDTO, shows the message as a toast and
        // logs it. finally always finishes the activity, whether or not an email app started.
        try {
            val emailIntent = Intent(android.content.Intent.ACTION_SENDTO)

            val subject = StringBuilder(getString(R.string.email_subject)).append(" ")
                .append(buildAppInfo()).toString()

            val uriText = "mailto:support@company.example" + "?subject=" +
                    subject
            val uri = Uri.parse(uriText)
            emailIntent.setData(uri)
            startActivity(emailIntent)
        } catch (e: Exception) {
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
            ErrorLog.logExceptionWithTag(e)
        } finally {
            finish()
        }
    }
}
