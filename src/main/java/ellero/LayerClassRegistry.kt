/*
 * Keeps two fixed, ordered lists of fully qualified class names, one for base map layers and one
 * for overlays, and resolves them to Class objects by reflection. The name getters return a new
 * list copy of each array, so the arrays themselves stay unchanged. The class getters run load on
 * every call and do not cache the result.
 */
package ellero

import app.util.ErrorLog

/**
 * The built-in layer classes of the Australia app, by class name: the base map layers and the
 * overlays. A class that cannot be loaded is left out.
 */
object LayerClassRegistry {

    /**
     * LayerIdSets treats the names that start with com.miberen.mapapp.Atl as world-wide layers.
     * Nested classes are written in binary form with a dollar sign, escaped from Kotlin string
     * templates, because Class.forName needs that form.
     */
    private val layerClassNames = arrayOf(
        "com.miberen.mapapp.NationalBaseMapTileCacheInfo2",
        "com.miberen.mapapp.NationalBaseMapTileCacheInfo3",
        "com.miberen.mapapp.NatMapTopo100kMapLayer",
        "com.miberen.mapapp.NSWTopoTileCacheInfo",
        "com.miberen.mapapp.NSWBaseMapTileCacheInfo",
        "com.miberen.mapapp.NSWImageryTileCacheInfo",
        "com.miberen.mapapp.NSWLPIMapTileCacheInfo",
        "com.miberen.mapapp.VICTopoMapsTCInfo",
        "com.miberen.mapapp.QueenslandTopoTileCacheInfo",
        "com.miberen.mapapp.QueenslandBaseMapLayer",
        "com.miberen.mapapp.QueenslandAerialMapLayer",
        "com.miberen.mapapp.SouthAustraliaTopoTiledMapLayer",
        "com.miberen.mapapp.SouthAustraliaStreetTiledMapLayer",
        "com.miberen.mapapp.SouthAustraliaImageryTiledMapLayer",
        "com.miberen.mapapp.WATopoMapsTCInfo",
        "com.miberen.mapapp.TasmaniaTopoTCInfo",
        "com.miberen.mapapp.TasmaniaImageryTCInfo",
        "com.miberen.mapapp.NTLISWMSTileCacheInfo",
        "com.miberen.mapapp.GetLostMapsTiledMapLayer",
        "com.miberen.mapapp.GetLostMaps25KTiledMapLayer",
        "com.miberen.mapapp.LandCoverMapLayer",
        "com.miberen.mapapp.HydrologyTiledMapLayer",
        "com.miberen.mapapp.GeologyTCInfo",
        "com.miberen.mapapp.MiberenSMMTileCacheInfo",
        "com.miberen.mapapp.AtlTileCacheInfo\$AtlOSMMapnikTileCacheInfo",
        "com.miberen.mapapp.AtlTileCacheInfo\$OpenTopoMapsTileCacheInfo",
        "com.miberen.mapapp.AtlTileCacheInfo\$OCMTCInfo",
        "com.miberen.mapapp.AtlTileCacheInfo\$OutdoorsTCInfo",
        "com.miberen.mapapp.AtlTileCacheInfo\$LandscapeTCInfo",
        "com.miberen.mapapp.AtlESRITileCacheInfo\$ESTopoTC",
        "com.miberen.mapapp.AtlESRITileCacheInfo\$ESSatTC",
        "com.miberen.mapapp.AtlESRITileCacheInfo\$ESStreetTC",
        "com.miberen.mapapp.AtlBingTileCacheInfo\$BRoadTC",
        "com.miberen.mapapp.AtlBingTileCacheInfo\$BAerialTC",
        "com.miberen.mapapp.AtlGoogleTileCacheInfo\$GRoadTC",
        "com.miberen.mapapp.AtlGoogleTileCacheInfo\$GSatTC",
        "com.miberen.mapapp.AtlGoogleTileCacheInfo\$GTerrTC",
        "com.miberen.mapapp.AtlEarthAtNightTileCacheInfo",
    )

    /**
     * The same naming rules apply here. Of these overlays, only the three Atl nested classes end
     * up in LayerIdSets.userOverlays.
     */
    private val overlayClassNames = arrayOf(
        "com.miberen.mapapp.overlays.NMReservesOverlay",
        "com.miberen.mapapp.overlays.NMTransportOverlay",
        "com.miberen.mapapp.overlays.PetrolStationsOverlay",
        "com.miberen.mapapp.overlays.TasmaniaCadastralOverlay",
        "com.miberen.mapapp.overlays.GeologyOverlay",
        "com.miberen.mapapp.AtlTileCacheInfo\$AtlHillshadingOverlay",
        "com.miberen.mapapp.AtlTileCacheInfo\$AtlContourLinesOverlay",
        "com.miberen.mapapp.AtlTileCacheInfo\$AtlOpenSeaMapTiledOverlayCacheInfo",
    )

    /** The class names of the base map layers. */
    fun layerClassNames(): List<String> = layerClassNames.toList()

    /** The class names of the overlays. */
    fun overlayClassNames(): List<String> = overlayClassNames.toList()

    /** The base map layer classes. */
    fun activityClasses(): Array<Class<*>> = load(layerClassNames)

    /** The overlay layer classes. */
    fun overlayClasses(): Array<Class<*>> = load(overlayClassNames)

    private fun load(names: Array<String>): Array<Class<*>> {
        // names.size is the largest possible result, reached only when every name loads.
        val classes = ArrayList<Class<*>>(names.size)
        for (name in names) {
            try {
                // The one-argument Class.forName uses the loader of this class and also
                // initializes the class, so its static initializers run when it is first loaded.
                classes.add(Class.forName(name))
            } catch (e: ClassNotFoundException) {
                // A missing class is logged and skipped, so the result can be shorter than the
                // name array and positions no longer match. Any other throwable passes to the
                // caller.
                ErrorLog.logException(e)
            }
        }
        // The order follows the name array, minus the skipped names.
        return classes.toTypedArray()
    }
}
