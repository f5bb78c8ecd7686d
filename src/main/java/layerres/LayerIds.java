package layerres;

/** Resource ids (fields point at the app's R). */
public abstract class LayerIds {
    public static int land_cover = com.miberen.mapapp.R.string.land_cover;
    public static int land_cover_source = com.miberen.mapapp.R.string.land_cover_source;
}
