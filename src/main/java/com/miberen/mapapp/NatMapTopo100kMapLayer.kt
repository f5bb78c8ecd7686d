/*
 * Describes a JPEG topographic layer fetched through an OSM-style tile source on a fixed TMS path.
 * Its bounds start from the Australia preset and can be replaced through setBounds.
 */
package com.miberen.mapapp

import geo.BoundingBox
import layers.LayerIds

/**
 * NatMap 100k topographic layer served as TMS tiles.
 */
class NatMapTopo100kMapLayer : OnlineTileLayer(
        LayerIds.NATMAP_100K,
        "NatMap100k",
        ".jpg",
        14,
        "au_natm100k"
) {
    override var fallbackUrl: String? = "c847e122-ff02-4ac6-93a9-5e5d1f669e4a"

    private var bounds: BoundingBox = BoundsPresets.australia()

    override fun computeBounds(): BoundingBox = bounds

    override fun setBounds(bounds: BoundingBox) {
        this.bounds = bounds
    }

    override fun createFallbackProvider(): OverlaySource {
        // A new source object is built on each call.
        return TileSource.OsmTileSource("http://203.0.113.10/cgi-bin/tapp/tilecache.py/1.0.0/aus_ga_natmap_100k")
    }

}
