/*
 * Maps Android permission names to request and rationale codes, reads one permission's outcome
 * from a permission callback, and starts permission requests. requestIfNeeded covers
 * shared-storage reading and hands off to requestPermission. requestPermission either asks the
 * system directly or first shows a rationale dialog. openAppSettings opens the app's system
 * details screen so the user can change permissions there.
 */
package app.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import app.ui.RationaleDialog
import com.miberen.mapapp.BoolRes
import com.miberen.mapapp.ResourceIdBlockE
import res.CommonStrings

object PermissionHelper {

    /**
     * All three location permissions share one request code; any permission not listed gives -1.
     */
    fun requestCodeFor(permission: String): Int {
        return when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> ResourceIdBlockE.locationPermission
            Manifest.permission.READ_EXTERNAL_STORAGE -> ResourceIdBlockE.storagePermission
            Manifest.permission.POST_NOTIFICATIONS -> ResourceIdBlockE.notificationPermission
            else -> -1
        }
    }

    /**
     * Unlike the request codes, background location has its own reason, while fine and coarse
     * location share one; unlisted permissions give -1.
     */
    fun reasonCodeFor(permission: String): Int {
        return when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION -> ResourceIdBlockE.locationPermissionReason
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> ResourceIdBlockE.backgroundLocationPermissionReason
            Manifest.permission.READ_EXTERNAL_STORAGE -> ResourceIdBlockE.storagePermissionReason
            Manifest.permission.POST_NOTIFICATIONS -> ResourceIdBlockE.notificationPermissionReason
            else -> -1
        }
    }

    /**
     * Uses the result at the first index whose name matches, so grantResults must line up with
     * permissions; a permission that is missing, including from empty arrays, counts as not
     * granted.
     */
    fun isGranted(searchedPermission: String, permissions: Array<out String>, grantResults: IntArray): Boolean {
        for (i in permissions.indices) {
            if (permissions[i] == searchedPermission) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED
            }
        }
        return false
    }

    fun openAppSettings(ctx: Context) {
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // The package URI takes its name from a string resource.
                data = Uri.fromParts("package", ctx.getString(ResourceIdBlockE.appPackageName), null)
                // NEW_TASK lets a non-Activity context start the settings screen.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            ctx.startActivity(intent)

        } catch (e: Exception) {
            // Any failure while building or starting the intent is logged and shown only as a
            // short generic toast.
            ErrorLog.logExceptionWithTag(e)
            Toast.makeText(ctx, CommonStrings.genericError, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks for the permission to read shared storage where Android (below 10) needs it.
     * @return true if the permission was asked for ([reqCode] comes back with the result), false if
     * it is there already.
     */
    fun requestIfNeeded(activity: FragmentActivity, reqCode: Int): Boolean {
        // From Android 10 (Q) on, this returns false without checking or asking.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) return false
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return false
        requestPermission(activity, permission, reqCode)
        return true
    }

    fun requestPermission(activity: FragmentActivity, permission: String, reqCode: Int) {
        // The system prompt comes straight away only when the resource flag is off and the
        // platform suggests no rationale.
        if (!activity.resources.getBoolean(BoolRes.alwaysShowPermissionRationale) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), reqCode)
        } else {
            val rationaleDialog = RationaleDialog()
            // The dialog gets the permission and reqCode under the keys "permission" and
            // "reqCode".
            rationaleDialog.arguments = Bundle().apply {
                putString("permission", permission)
                putInt("reqCode", reqCode)
            }
            DialogHelper.showDialog(activity, rationaleDialog)
        }
    }

}
