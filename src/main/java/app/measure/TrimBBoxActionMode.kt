/*
 * Runs the map's trim-box action mode. onCreateActionMode gets the trim overlay, gives it the
 * starting bounds, adds the menu items, turns off a non-zero map rotation and hides the toolbar.
 * onActionItemClicked then opens the cache-zoom screen with the framed box and layer data, ends
 * the mode, or pads the overlay. onDestroyActionMode undoes this setup. The lateinit overlay and
 * the restoreRotation flag are set in onCreateActionMode, so it must run before the other
 * callbacks.
 */
package app.measure

import android.content.Intent
import android.graphics.RectF
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.TrackType
import app.overlay.TrimBBoxOverlay
import app.res.CommonStrings
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.MapController
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import geo.GeoPoint

/**
 * Action mode handler for the "Trim BBox" modus.
 */
class TrimBBoxActionMode(private val tileMapActivity: TileMapActivity, private val bounds: RectF?) :
    ActionMode.Callback {

    /**
     * May be null; onCreateActionMode then returns false, and the show-trimmed item reports the
     * click as unhandled.
     */
    private val overlayManager: MapOverlayManager? = MapController.getOverlayManager(tileMapActivity)
    private val mapView: ScreenTileMapView2 = tileMapActivity.mapView
    /**
     * Assigned only in onCreateActionMode; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trimBBoxOverlay: TrimBBoxOverlay
    /**
     * True only when onCreateActionMode turned rotation off, so onDestroyActionMode turns it back
     * on in just that case.
     */
    private var restoreRotation = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ITEM_ID_SHOW_TRIMMED -> {
                overlayManager ?: return false
                val bbox = overlayManager.getBboxFrameOverlay()?.state?.let { r ->
                    BoundingBox.fromPoints(
                        GeoPoint().also { mapView.screenToGeo(r.left, r.top, it) },
                        GeoPoint().also { mapView.screenToGeo(r.right, r.bottom, it) }
                    )
                }
                val baseLayer: TiledMapLayer? = mapView.tiledMapLayer
                if (bbox != null && baseLayer != null) {
                    val overlay = mapView.tiledOverlay
                    val intent = Intent(tileMapActivity, CacheMapSpecifyZoomActivity::class.java)
                    intent.putExtra("cacheMapType", TrackType.BBox.ordinal)
                    // Layer identity travels as the lastModified and fallbackUrl values under the
                    // keys shown; each nullable value is added only when present.
                    intent.putExtra("tcId", baseLayer.lastModified)
                    baseLayer.fallbackUrl?.also {
                        intent.putExtra(
                            "baseLayerUUID",
                            it
                        )
                    }
                    overlay?.also {
                        intent.putExtra("overlayId", it.lastModified)
                        it.fallbackUrl?.also {
                            intent.putExtra(
                                "overlayUUID",
                                it
                            )
                        }
                    }
                    intent.putExtra(
                        "zoomStart",
                        overlay?.maxZoomLevel ?: mapView.zoomLevel
                    )
                    intent.putExtra("bboxString", bbox.toSerialString())
                    intent.putExtra("baseScale", mapView.baseScale)
                    intent.putExtra("trimBBoxState", trimBBoxOverlay.state)

                    tileMapActivity.interactionController?.finishTrimBoxMode()
                    tileMapActivity.startActivity(intent)
                }
                // The click counts as handled even when there was no box or base layer and nothing
                // was launched.
                true
            }
            MENU_ITEM_ID_DONE -> {
                tileMapActivity.interactionController?.finishTrimBoxMode()
                return true
            }
            MENU_ITEM_ID_SET_PADDING -> {
                val r = tileMapActivity.resources
                val padding = r.getDimension(DimenRes.trimBoxPadding)
                val extraRight = r.getDimension(DimenRes.trimBoxExtraPadding)
                // Only the first argument gets the extra padding: padding 16 with extra 48 gives
                // 64 there and 16 on the other three.
                trimBBoxOverlay.setPadding(extraRight + padding, padding, padding, padding)
                mapView.postRedraw()
                return true
            }
            else -> false
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        overlayManager ?: return false

        // overlay id 15 is the trim bbox overlay
        trimBBoxOverlay = overlayManager.getOverlay(15) as TrimBBoxOverlay
        // A null bounds leaves the overlay's current box as it is.
        bounds?.let { trimBBoxOverlay.setBounds(it) }

        menu.add(
            MENU_GROUP_ID,
            MENU_ITEM_ID_SHOW_TRIMMED,
            MENU_ITEM_ORDER,
            CommonStrings.showTrimmed
        )
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(
            MENU_GROUP_ID,
            MENU_ITEM_ID_SET_PADDING,
            MENU_ITEM_ORDER,
            StringIds.paddingTitle
        )
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // feature 8 is the map rotation
        restoreRotation = mapView.isFeatureOn(8)
                && mapView.heading != 0.0f

        if (restoreRotation) {
            mapView.setFeature(8, false)
            tileMapActivity.animateNorthUpButton()
        }

        tileMapActivity.hideToolbar()

        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Removes the same overlay id that onCreateActionMode looked up.
        overlayManager?.removeOverlay(15)
        tileMapActivity.invalidateOptionsMenu()
        mapView.postRedraw()

        tileMapActivity.interactionController?.setTrimBoxMode(null)

        if (restoreRotation) {
            mapView.setFeature(8, true)
            tileMapActivity.resetRotation()
        }

        tileMapActivity.setupToolbar()
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Returning false tells the action mode that the menu was not changed after creation.
        return false
    }

    companion object {
        const val MENU_GROUP_ID = 0
        const val MENU_ITEM_ID_DONE = 101
        const val MENU_ITEM_ID_SHOW_TRIMMED = 102
        const val MENU_ITEM_ID_SET_PADDING = 103
        const val MENU_ITEM_ORDER = 0
    }
}
