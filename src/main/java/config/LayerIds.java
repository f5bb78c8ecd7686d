package config;

/** Resource ids (fields point at the app's R). */
public abstract class LayerIds {
    public static int keyOne = com.miberen.mapapp.R.string.ad_unit_banner;
    public static int keyTwo = com.miberen.mapapp.R.string.ad_unit_interstitial;
}
