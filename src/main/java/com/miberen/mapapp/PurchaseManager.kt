/*
 * Maps a purchased product id to its layer record and, on unlock, opens the map screen for that
 * layer. unlockByDetails hands the product id to unlockProduct, which uses findPurchase to resolve
 * the sku through the configured class-name table and the layer database. It then fills in a
 * bounding box before launching TileMapActivity.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerRepository

/**
 * Manages purchases and their effect (e.g. unlock map downloads).
 */
object PurchaseManager {

    /**
     * Find the according purchase layer to the [sku].
     * @param ctx Context
     * @param sku the map configuration sku
     *
     * @return the layer info for the sku or null if not found
     */
    fun findPurchase(ctx: Context, sku: String): LayerDatabase.LayerRecord? {
        // An sku missing from the table returns null before the database is touched.
        val mapClassName = ProUpgradeManager.CONFIG.layerClassNamesBySku()[sku] ?: return null
        val layerDB = LayerDatabase.getInstance(ctx)
        return layerDB.findByClassName(mapClassName)
    }

    /**
     * @param ctx Context
     * @param productDetailsAndPurchase Purchase
     * @return true if the unlock of the map download was successful.
     */
    fun unlockByDetails(ctx: Context, productDetailsAndPurchase: ProductPurchasePair): Boolean {
        return unlockProduct(ctx, productDetailsAndPurchase.productDetails.productId)
    }

    /**
     * Unlock a purchased map download.
     *
     * @param ctx Context
     * @param sku The Sku of the Purchase.
     * @return true in case the unlock was successful.
     */
    fun unlockProduct(ctx: Context, sku: String): Boolean {
        val layerInfo = findPurchase(ctx, sku) ?: return false
        var bbox: BoundingBox? = layerInfo.bbox
        // When the record stores no box, the layer is built from its id, and its bounds are used
        // only if it is an OobTiledMapLayer; otherwise bbox stays null.
        if (bbox == null) {
            val cfg = LayerDatabase.getInstance(ctx).getTiledMapLayer(
                ctx,
                LayerRepository.LayerId(layerInfo.id)
            )
            if (cfg is OobTiledMapLayer) {
                bbox = cfg.getBounds()
            }
        }

        TileMapActivity.launch(TileMapActivity.MapLayerState.create(ctx, layerInfo).apply { this.bbox = bbox })

        // Returns false only when findPurchase finds no record.
        return true
    }

}
