package layer;

/** Resource ids (fields point at the app's R). */
public abstract class LayerIds {
    public static int TASMANIA_IMAGERY = com.miberen.mapapp.R.string.TASMANIA_IMAGERY;
    public static int TASMANIA_TOPO = com.miberen.mapapp.R.string.TASMANIA_TOPO;
}
