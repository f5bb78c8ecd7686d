/*
 * Builds the overlay list for the toggle page, showing only overlays whose coordinate system and
 * tile size match the current base map layer. buildAdapter records the selected overlay, the base
 * layer and the SRID on the parent fragment, then filters and splits the queried overlays. It adds
 * groups 3002, 3003 and 201 only when they have entries. The result goes into an
 * OverlayLayersListAdapter, which colors these groups by id.
 */
package ellero

import android.content.Context
import android.view.LayoutInflater
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ui.GroupItem
import com.miberen.mapapp.ui.MultiLevelRecyclerViewAdapter
import mapsources.LayerIds

/**
 * Page showing available and matching overlays.
 */
class OverlaysPageFragment : OverlaysToggleFragment() {

    companion object {}

    override fun extraLayers(ctx: Context, fittingOverlays: List<LayerDatabase.LayerRecord>): List<LayerDatabase.LayerRecord> {
        return emptyList()
    }

    override fun buildAdapter(ctx: Context, isProVersion: Boolean): MultiLevelRecyclerViewAdapter {
        val topGroups = ArrayList<GroupItem>()

        val mapView = callback
        val mapController = mapView.getMapView(-1)
        val nonReadyOnly = mapController?.isReady() == false
        val selectedId = mapController?.tiledOverlay?.lastModified ?: -1L
        selectedOverlayId = selectedId

        val layerDB = LayerDatabase.getInstance(ctx)
        val mapLayer = mapController?.tiledMapLayer
        tiledMapLayer = mapLayer
        // Without a map layer the SRID defaults to 3857 and the tile size to 256, so overlays are
        // filtered against those values.
        srid = mapLayer?.srid ?: 3857
        val tileSize = (mapLayer?.tileSizePx)?.let { it } ?: 256
        // Any SRID other than 3857 turns on the SRID info.
        if (srid != 3857) {
            setShowSridInfo(true)
        }
        val allAppLayers = ArrayList(
            layerDB.queryOverlays(nonReadyOnly)
                .filter { it.crs == srid && it.tileSize == tileSize }
        )

        // Records whose class name is in the user-overlay set go to group 3003; all other matching
        // overlays go to group 3002.
        val (userOverlays: List<LayerDatabase.LayerRecord>, systemOverlays: List<LayerDatabase.LayerRecord>) = allAppLayers.partition { ignore -> LayerIdSets.userOverlays().contains(ignore.className) }

        // add system overlays
        if (systemOverlays.isNotEmpty()) {
            val systemOverlaysGroup = GroupItem(ctx.getString(LayerIds.systemLayersTitle), 3002)
            systemOverlays.forEach { systemOverlaysGroup.addChild(createLeafItem(it)) }
            topGroups.add(systemOverlaysGroup)
        }

        // add user overlays
        if (userOverlays.isNotEmpty()) {
            val userOverlaysGroup = GroupItem(getString(ResourceIdBlockE.otherLayersTitle), 3003)
            userOverlays.forEach { userOverlaysGroup.addChild(createLeafItem(it)) }
            topGroups.add(userOverlaysGroup)
        }

        // add owned layers
        val owned = layerDB.queryUserLayers(nonReadyOnly, true, mapLayer?.lastModified)
        if (owned.isNotEmpty()) {
            val ownedGroup = GroupItem(ctx.getString(ResourceIdBlockE.ownedLayersTitle), 201)
            owned.forEach {
                ownedGroup.addChild(createLeafItem(it))
            }
            topGroups.add(ownedGroup)
        }

        val adapter = createListAdapter(ctx, requireActivity().layoutInflater, topGroups, isProVersion)
        adapter.itemClickListener = this

        return adapter
    }

    override fun createListAdapter(ctx: Context, inflater: LayoutInflater, topGroups: List<GroupItem>, isProVersion: Boolean): LayersListAdapter {
        return OverlayLayersListAdapter(ctx, inflater, topGroups, isProVersion)
    }
}
