/*
 * Copies a backup file into the app's shared directory on the IO dispatcher, then, back on the
 * caller's context, offers it by mail as a zip attachment or shows a short error toast. Only an
 * IOException during the copy turns into the toast path; other exceptions propagate to the caller
 * of launch.
 */
package com.miberen.mapapp.backup

import android.app.Activity
import android.widget.Toast
import app.util.DeviceUtils
import app.util.ErrorLog
import app.util.FileUtils
import app.util.SharedFiles
import com.miberen.mapapp.AppUtils
import AppRes.CommonStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

class BackupShareLauncher(
    private val activity: Activity,
    private val backupFile: File,
) {
    suspend fun launch() {
        val sharedFile = withContext(Dispatchers.IO) {
            try {
                val fileUtils = FileUtils
                val sharedDir = SharedFiles.getSharedDir(activity.applicationContext)
                fileUtils.copyFileToDirectory(backupFile, sharedDir)
            } catch (e: IOException) {
                ErrorLog.logExceptionWithTag(e)
                null
            }
        }

        // The copy can finish after the activity is gone, so nothing is sent or shown unless it is
        // still alive.
        if (DeviceUtils.isActivityAlive(activity)) {
            if (sharedFile != null) {
                val pckg = activity.packageName
                val versionName = AppUtils.getVersionName(activity)
                // For package a.b and version 1.0 the body is " a.b_1.0.atlbackup", with the
                // leading space.
                val body = " $pckg${"_"}$versionName.atlbackup"
                SharedFiles.sendMail(activity, sharedFile, null, body, "", "application/zip")
            } else {
                Toast.makeText(activity, CommonStrings.error_occurred, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
