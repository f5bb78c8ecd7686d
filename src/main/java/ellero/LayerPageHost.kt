package ellero

/**
 * The fragment that holds the layer pages ([LayersPageFragment], [OverlaysPageFragment]); told
 * when the user changed the map layer or an overlay there.
 */
interface LayerPageHost {

    /** The base map layer was changed on the layers page. */
    fun onMapLayerChanged()

    /** An overlay was shown or removed on the overlays page. */
    fun onOverlayToggled()
}
