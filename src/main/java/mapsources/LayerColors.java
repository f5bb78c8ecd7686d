package mapsources;

/** Resource ids (fields point at the app's R). */
public abstract class LayerColors {
    public static int ownedLayerTint = com.miberen.mapapp.R.color.ownedLayerTint;
    public static int specialGroupBackground = com.miberen.mapapp.R.color.specialGroupBackground;
}
