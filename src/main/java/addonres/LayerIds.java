package addonres;

/** Resource ids (fields point at the app's R). */
public abstract class LayerIds {
    public static int bulkDownloadModule = com.miberen.mapapp.R.string.bulkDownloadModule;
}
