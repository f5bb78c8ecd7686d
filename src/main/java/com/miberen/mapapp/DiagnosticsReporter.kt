/*
 * Builds a plain-text diagnostics report by reflection and shows it in a
 * DiagnosticsDialogFragment, passed as the "msg" argument. The report lists the static boolean
 * fields of StoreInfo and the target store type. It then lists, for each static field of
 * MapExtension whose name starts with "FEATURE_", whether the downloader from the current
 * MapSettings specifics supports that feature.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ui.DiagnosticsDialogFragment
import app.util.DialogHelper
import app.util.ErrorLog

/**
 * Shows a dialog listing the boolean release constants, the target market and the state of each feature.
 */
object DiagnosticsReporter {

    fun showDiagnostics(activity: AppCompatActivity) {
        val dialogFragment = DiagnosticsDialogFragment()
        val sb = StringBuilder()
        sb.append("ReleaseConstants:\n")
        val storeInfoClass = StoreInfo::class.java
        // declaredFields includes private fields; getBoolean(null) works only for static fields,
        // and a field that cannot be accessed throws IllegalAccessException, which is logged and
        // skipped.
        val fields = storeInfoClass.declaredFields
        for (field in fields) {
            try {
                val ftn = field.type.name
                // Matches only the primitive type name, so fields of the boxed Boolean type are
                // not listed.
                if ("boolean" == ftn) {
                    val value = field.getBoolean(null)
                    sb.append(field.name).append(":\t").append(value).append(
                        "\n"
                    )
                }
            } catch (e: IllegalAccessException) {
                ErrorLog.logException(e)
            }
        }
        sb.append("Target Market: ")
        // Any other store type appends nothing, and the line ends with no value.
        when (StoreInfo.targetMarket()) {
            StoreType.GOOGLE -> sb.append("Google")
            StoreType.AMAZON -> sb.append("AMAZON")
            else -> {}
        }
        sb.append("\n\n")

        sb.append("FeatureManager:\n")
        val provider = MapSettings.getSpecifics(activity)
        val downloader = provider.createDownloader(activity.application)
        val fmTC: Class<*> = MapExtension::class.java
        val fmTCFields = fmTC.declaredFields
        for (field in fmTCFields) {
            try {
                field.type
                val fn = field.name
                // The field's int value is passed as the feature id. A failure on one field is
                // logged and the loop goes on with the next one.
                if (fn.startsWith("FEATURE_")) {
                    sb.append(fn).append(": ")
                        .append(downloader.supportsFeature(activity, field.getInt(null)))
                        .append("\n")
                }
            } catch (e: Exception) {
                ErrorLog.logException(e)
            }
        }
        sb.append("\n")
        val args = Bundle()
        args.putString("msg", sb.toString())
        dialogFragment.arguments = args
        DialogHelper.showDialog(activity, dialogFragment)
    }
}
