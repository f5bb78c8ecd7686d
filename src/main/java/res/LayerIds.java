/*
 * Keeps string resource ids as static fields read from R.string at class initialization; the
 * fields hold ids, not layer objects, and each reads the R entry of the same name.
 */
package res;

/** Resource ids (fields point at the app's R). */
public abstract class LayerIds {
    public static int module_name = com.miberen.mapapp.R.string.module_name;
    public static int nmReserves = com.miberen.mapapp.R.string.nmReserves;
    /**
     * nmReserves and nmReservesText are separate entries, as are nmTransport and nmTransportText,
     * so each pair yields two ids.
     */
    public static int nmReservesText = com.miberen.mapapp.R.string.nmReservesText;
    public static int nmTransport = com.miberen.mapapp.R.string.nmTransport;
    public static int nmTransportText = com.miberen.mapapp.R.string.nmTransportText;
    public static int petrolStations = com.miberen.mapapp.R.string.petrolStations;
    public static int queenslandTopo = com.miberen.mapapp.R.string.queenslandTopo;
    public static int queenslandTopoSource = com.miberen.mapapp.R.string.queenslandTopoSource;
    public static int tasCadastral = com.miberen.mapapp.R.string.tasCadastral;
}
