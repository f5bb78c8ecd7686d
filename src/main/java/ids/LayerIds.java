package ids;

/** Resource ids (fields point at the app's R). */
public abstract class LayerIds {
    public static int PREMIUM = com.miberen.mapapp.R.string.PREMIUM;
    public static int TOPO = com.miberen.mapapp.R.string.TOPO;
}
