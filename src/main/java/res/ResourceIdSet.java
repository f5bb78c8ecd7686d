/*
 * Holds string resource ids copied from R.string at class initialization; every field is a string
 * id. Several come in pairs of a name and an attribution string, such as landscape and
 * landscapeAttribution or openCycle and openCycleAttribution, each pair giving two separate ids.
 */
package res;

/** Resource ids (fields point at the app's R). */
public abstract class ResourceIdSet {
    public static int contourLines = com.miberen.mapapp.R.string.contourLines;
    public static int earthAtNight = com.miberen.mapapp.R.string.earthAtNight;
    public static int googleRoad = com.miberen.mapapp.R.string.googleRoad;
    public static int googleSatellite = com.miberen.mapapp.R.string.googleSatellite;
    public static int googleTerrain = com.miberen.mapapp.R.string.googleTerrain;
    public static int hillshading = com.miberen.mapapp.R.string.hillshading;
    public static int landscape = com.miberen.mapapp.R.string.landscape;
    public static int landscapeAttribution = com.miberen.mapapp.R.string.landscapeAttribution;
    public static int openCycle = com.miberen.mapapp.R.string.openCycle;
    public static int openCycleAttribution = com.miberen.mapapp.R.string.openCycleAttribution;
    public static int openSeaMap = com.miberen.mapapp.R.string.openSeaMap;
    public static int openTopoMap = com.miberen.mapapp.R.string.openTopoMap;
    public static int openTopoMapAttribution = com.miberen.mapapp.R.string.openTopoMapAttribution;
    /**
     * osmCopyright has no name partner in this class; it is a separate string entry of its own.
     */
    public static int osmCopyright = com.miberen.mapapp.R.string.osmCopyright;
    public static int osmMapnik = com.miberen.mapapp.R.string.osmMapnik;
    public static int outdoors = com.miberen.mapapp.R.string.outdoors;
    public static int outdoorsAttribution = com.miberen.mapapp.R.string.outdoorsAttribution;
}
