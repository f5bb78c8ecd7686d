/*
 * Sets up a GeologyTCInfo layer as a tiled overlay at opacity 50 with a fixed fallbackUrl; setting
 * bounds throws.
 */
package com.miberen.mapapp.overlays

import com.miberen.mapapp.GeologyTCInfo
import geo.BoundingBox

class GeologyOverlay : GeologyTCInfo() {

    override fun setBounds(value: BoundingBox) {
        throw AbstractMethodError()
    }

    override var fallbackUrl: String? = "ede7294c-0ca8-43f2-982d-de9466976294"

    init {
        opacity = 50f
        isTiledOverlay = true
    }
}
