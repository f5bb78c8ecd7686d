/*
 * Defines a tile layer whose bounds start at a fixed default box and can be replaced through
 * setBounds.
 */
package com.miberen.mapapp

import geo.BoundingBox
import layers.LayerIds

class WATopoMapsTCInfo : SmmTileLayer(
    LayerIds.AU_WA_TOPO, "au_wa_topo", ".jpg",
    15, "au_wat", "dd3c7df2-7b55-4c79-917c-ccbc656b5540"
) {
    companion object {
        private val DEFAULT_BOUNDS = BoundingBox(-13.6852028162, 128.9899262525, -35.1332930835, 112.7110792365)
    }

    /**
     * Held per instance, so computeBounds returns whatever setBounds last stored, or the default.
     */
    private var bounds: BoundingBox = DEFAULT_BOUNDS

    override fun computeBounds(): BoundingBox = bounds

    override fun setBounds(bounds: BoundingBox) {
        this.bounds = bounds
    }
}
