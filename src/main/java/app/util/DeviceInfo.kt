/*
 * Reads device identity from android.os.Build once, when the object is first used, and caches it
 * in private fields. buildInfoTable returns the cached values as two parallel lists of labels and
 * values. describe and toString join the same values into one text.
 */
package app.util

import android.content.Context
import android.os.Build
import appres.CommonStrings

/**
 * Gather some info about current device.
 *
 */
object DeviceInfo {

    private val manufacturer: String = Build.MANUFACTURER
    private val model: String = Build.MODEL
    private val sdkInt = Build.VERSION.SDK_INT
    private val release = Build.VERSION.RELEASE
    private val abi = Build.SUPPORTED_ABIS[0]
    /**
     * Combines release name, SDK level in parentheses and primary ABI into the single "system"
     * value.
     */
    private val deviceSummary = "Android ${release} (${sdkInt}), ${abi}"

    /**
     * Returns the labels and the values describing this device,
     * with [addExtraInfo] also the package name and target SDK version.
     */
    fun buildInfoTable(ctx: Context, addExtraInfo: Boolean): Pair<MutableList<String>, MutableList<String>> {
        val dataLabels =
            arrayListOf<String>(ctx.getString(CommonStrings.manufacturer), ctx.getString(CommonStrings.model), ctx.getString(CommonStrings.system))
        // Values must keep the same index as their labels in dataLabels.
        val data = arrayListOf<String>(manufacturer, model, deviceSummary)

        // The extra rows use fixed English labels, not string resources.
        if (addExtraInfo) {
            val applicationInfo = ctx.applicationInfo
            dataLabels.add("PackageName")
            data.add(applicationInfo.packageName)
            dataLabels.add("TargetSDKVersion")
            data.add(applicationInfo.targetSdkVersion.toString())
        }

        return Pair(dataLabels, data)
    }

    /**
     * With the default separator the result has three lines.
     */
    fun describe(separator: String = "\n"): String {
        return "$manufacturer${separator}$model$separator$deviceSummary"
    }

    override fun toString(): String {
        return describe()
    }
}
