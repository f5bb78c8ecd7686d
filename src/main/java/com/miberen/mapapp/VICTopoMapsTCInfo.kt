/*
 * Tile layer whose bounds are fixed: computeBounds always returns DEFAULT_BOUNDS, because the
 * field is set only by its initializer.
 */
package com.miberen.mapapp

import geo.BoundingBox

/**
 * Australia, Vic Topo
 *
 */
class VICTopoMapsTCInfo : SmmTileLayer(
    LayerConstants.LayerIds.AU_VIC_TOPO,
    "au_vic_topo",
    ".jpg",
    15,
    "au_vct",
    "95fea0cc-3642-47f0-8e41-7c374a8c6739"
) {

    companion object {
        private val DEFAULT_BOUNDS = BoundingBox(-34.00963974, 150.083225797, -39.2, 140.9601135254)
    }

    private var bounds = DEFAULT_BOUNDS

    override fun computeBounds(): BoundingBox {
        return bounds
    }

    override fun setBounds(bounds: BoundingBox) {
        // Bounds cannot be changed; any call fails with AbstractMethodError.
        throw AbstractMethodError()
    }


}
