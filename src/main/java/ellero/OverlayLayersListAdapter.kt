/*
 * Keeps the default group color for the user overlays group 3003 and the owned group 201 on the
 * overlays page, and paints every other group, such as 3002, with the special background.
 */
package ellero

import android.content.Context
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.GroupItem
import mapsources.LayerColors

/**
 * [LayersListAdapter] for the overlays page.
 */
class OverlayLayersListAdapter(ctx: Context, inflater: LayoutInflater, layerGroups: List<GroupItem>, isProVersion: Boolean) :
    LayersListAdapter(ctx, inflater, layerGroups, isProVersion) {

    override fun groupColor(ctx: Context, groupItem: GroupItem): Int {
        return when (groupItem.id) {
            3003L, 201L -> super.groupColor(ctx, groupItem)
            else -> ContextCompat.getColor(ctx, LayerColors.specialGroupBackground)
        }
    }
}
