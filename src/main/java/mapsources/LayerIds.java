package mapsources;

/** Resource ids (fields point at the app's R). */
public abstract class LayerIds {
    public static int bundledLayersTitle = com.miberen.mapapp.R.string.bundledLayersTitle;
    public static int systemLayersTitle = com.miberen.mapapp.R.string.systemLayersTitle;
}
