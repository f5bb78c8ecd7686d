package ellero

import com.miberen.mapapp.ExpandableLayersListFragment

/**
 * Sets of layer class names by which the layer pages sort the layers into their groups.
 */
object LayerIdSets {

    /** Class names of the layers from world-wide sources (prefix of their classes). */
    private const val WORLD_LAYERS_PREFIX = "com.miberen.mapapp.Atl"

    /**
     * The built-in Australian base map layers that come with the app, without the ones that have
     * to be purchased ([bundledLayers]).
     */
    fun systemLayers(): Set<String> = LayerClassRegistry.layerClassNames()
        .filterTo(HashSet()) { !it.startsWith(WORLD_LAYERS_PREFIX) && !bundledLayers().contains(it) }

    /** The layers sold as an in-app product; they have to be owned before they can be used. */
    fun bundledLayers(): Set<String> = ExpandableLayersListFragment.topoLayerClasses.toSet()

    /** The built-in overlays from world-wide sources, listed apart from the Australian ones. */
    fun userOverlays(): Set<String> = LayerClassRegistry.overlayClassNames()
        .filterTo(HashSet()) { it.startsWith(WORLD_LAYERS_PREFIX) }
}
