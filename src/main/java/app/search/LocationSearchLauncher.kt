package app.search

import android.content.Intent
import android.location.Location
import android.os.Bundle
import app.ui.ExpandableListViewDialogFragment
import app.util.AppSettings
import app.util.DialogHelper
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.ResourceIdBlockE

object LocationSearchLauncher {

    /**
     * Open the location-search dialog, listing the groups taken from the app settings.
     *
     * @param activity The [TileMapActivity] requesting the call.
     * @param action The action passed to the dialog's arguments.
     * @param location If set, it is added to the dialog's return data intent.
     */
    fun openSearchDialog(activity: TileMapActivity, action: Int, location: Location?) {
        val appCtx = activity.applicationContext
        val groups = ExpandableListViewDialogFragment.GroupData.fromMap(AppSettings.getOrCreate(appCtx).toMap())
        val fragment = ExpandableListViewDialogFragment()
        val args = Bundle().apply {
            putBoolean("multislct", false)
            putParcelable("groups", groups)
            putString("bt.pos.txt", appCtx.getString(ResourceIdBlockE.searchButtonText))
            putInt("action", action)
            location?.also {
                putParcelable(
                    "returnData", Intent().apply {
                        putExtra("searchLoc", location)
                    }
                )
            }
        }
        fragment.arguments = args
        DialogHelper.show(activity, fragment)
    }
}
