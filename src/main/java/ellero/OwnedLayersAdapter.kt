/*
 * Marks layers from the bundled set with an owned or locked icon, and tints the owned ones, by
 * overriding the base adapter's icon hook. It also gives every top group except ids 200 and 201 a
 * special background. Ownership is asked of a ProUpgradeManager that the hosting fragment supplies
 * through setIabManager after construction, and until then every bundled layer reads as not owned.
 * Owned results are remembered per layer record, so later binds skip the manager.
 */
package ellero

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.PurchasableProduct
import com.miberen.mapapp.ProUpgradeManager
import com.miberen.mapapp.ui.GroupItem
import mapsources.LayerColors
import purchase.PurchaseIcons

/**
 * [LayersListAdapter] that shows additional inApp-purchase-ready items.
 *
 * @param layerGroups The top tree nodes; must be group items.
 */
class OwnedLayersAdapter(ctx: Context, inflater: LayoutInflater, layerGroups: List<GroupItem>, isPAIDversion: Boolean) :
    LayersListAdapter(ctx, inflater, layerGroups, isPAIDversion) {

    /**
     * Null until setIabManager is called; while it is null, isLayerOwned returns false for any
     * layer not already cached.
     */
    private var iabManager: ProUpgradeManager? = null

    private val ownedTint: Int = ContextCompat.getColor(ctx, LayerColors.ownedLayerTint)

    /**
     * Holds records found to be owned; entries are only ever added, so a layer stays owned for the
     * rest of this adapter's lifetime.
     */
    private val verifiedLayers = HashSet<LayerDatabase.LayerRecord>()

    override fun bindLayerIcon(imgView: ImageView, layerInfo: LayerDatabase.LayerRecord): Boolean {
        return if (ProUpgradeManager.layerClassNamesBySku().values.contains(layerInfo.className)) {
            val owned = isLayerOwned(layerInfo)
            imgView.setImageResource(if (owned) PurchaseIcons.owned else PurchaseIcons.locked)
            if (owned) imgView.setColorFilter(ownedTint)
            imgView.visibility = View.VISIBLE
            true
        } else false
    }

    override fun groupColor(ctx: Context, groupItem: GroupItem): Int {
        return when (groupItem.id) {
            200L, 201L -> super.groupColor(ctx, groupItem)
            else -> ContextCompat.getColor(ctx, LayerColors.specialGroupBackground)
        }
    }

    /**
     * Check if the layer is owned or not. Once a layer is found to be owned,
     * the result is cached; other states are queried again.
     *
     * @param layerInfo The layer to check.
     */
    fun isLayerOwned(layerInfo: LayerDatabase.LayerRecord): Boolean {
        if (verifiedLayers.contains(layerInfo)) return true
        iabManager?.let { mgr ->
            mgr.getSkuForLayer(layerInfo)?.let { sku ->
                val state = mgr.getSkuOwnership(sku)
                val owned = state == PurchasableProduct.OwnershipState.OWNED
                if (owned) verifiedLayers.add(layerInfo)
                return owned
            }
        }
        // Reached when there is no manager or the manager has no SKU for the layer.
        return false
    }

    /**
     * Set the manager to check if a product is owned.
     *
     * @param iabManager The manager to use.
     */
    fun setIabManager(iabManager: ProUpgradeManager?) {
        this.iabManager = iabManager
    }
}
