/*
 * Builds tile URLs for the nested layers by appending x, y and z query parameters to the base URL
 * held by the superclass. Layers built with useLanguage also get the device language. Every layer
 * of this kind reports itself as not cacheable and shows a fixed info layout. The nested classes
 * differ only in label, cache name, extension, max zoom, ids and whether the language is sent.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import res.ResourceIdSet
import java.util.Locale

/**
 * Definition of a Google tile cache.
 */
abstract class AtlGoogleTileCacheInfo(
        labelResId: Int,
        localCacheName: String,
        imgExt: String,
        maxZoom: Int,
        atlId: String,
        layerId: String?,
        private val useLanguage: Boolean,
) : AtlTileCacheInfo(labelResId, localCacheName, imgExt, maxZoom, false, atlId) {

    /**
     * The layerId constructor argument becomes this layer's fallbackUrl property.
     */
    override var fallbackUrl: String? = layerId

    /**
     * Add the current default language setting to the URL to enable different or "localized" tiles.
     */
    private val language: String = Locale.getDefault().language

    /* Overwrite. */
    override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        // Without a base URL there is no tile URL, so callers get null rather than a partial query
        // string.
        val baseUrl = this.baseUrl ?: return null
        // Example: for base URL B, tile (3, 5) at zoom 4 with useLanguage and language "de", the
        // result is B + "x=3&y=5&z=4&hl=de". No separator is added before "x=", so B must already
        // end with one.
        val sb = StringBuilder(baseUrl)

        //use the Google Maps tile scheme
        sb.append("x=")
            .append(tileX)
            .append("&y=")
            .append(tileY)
            .append("&z=")
            .append(zoomLevel)

        if (useLanguage) {
            // language was read from the default Locale once, when the object was constructed, so
            // a later locale change does not appear here.
            sb.append("&hl=").append(language)
        }

        return sb.toString()
    }

    /* Overwrite. */
    override val isNotCacheable: Boolean get() {
        // Returns true whatever mapTypeCacheable and cacheable flags were passed to the superclass
        // constructor.
        return true
    }

    /* Overwrite. */
    override fun createView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View {
        return InfoViewFactory().inflate(ctx, container, inflater)
    }

    class InfoViewFactory {
        fun inflate(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View {
            return inflater.inflate(LayoutIds.googleLayerInfo, container, false)
        }
    }

    class GSatTC : AtlGoogleTileCacheInfo(
        ResourceIdSet.googleSatellite, "gsat", ".jpeg", 19,
        atlId = "gst", useLanguage = false, layerId = "15f73a31-979b-48c5-b632-97afb94c182b",
    ) {

    }

    class GRoadTC : AtlGoogleTileCacheInfo(
        ResourceIdSet.googleRoad, "groad", ".png", 17,
        atlId = "grd", useLanguage = true, layerId = "705a0177-df9c-444a-b842-ad8fe5d67daa",
    )

    class GTerrTC : AtlGoogleTileCacheInfo(
        ResourceIdSet.googleTerrain, "gterrain", ".jpg", 15,
        atlId = "gtr", useLanguage = true, layerId = "757ab9de-1c84-4e52-b988-adadeb26a85d",
    )
}
