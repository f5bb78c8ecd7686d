/*
 * Exposes ten string resource ids of the app's R class as static int fields, whose values are read
 * when this class is first initialized.
 */
package appres;

/** Resource ids (fields point at the app's R). */
public abstract class CommonStrings {
    /**
     * Each field holds only an id; the text comes from a Context or Resources lookup at run time.
     */
    public static int altitude = com.miberen.mapapp.R.string.altitude;
    public static int bounding_box = com.miberen.mapapp.R.string.bounding_box;
    public static int manufacturer = com.miberen.mapapp.R.string.manufacturer;
    public static int model = com.miberen.mapapp.R.string.model;
    public static int route = com.miberen.mapapp.R.string.route;
    public static int searchHistory = com.miberen.mapapp.R.string.searchHistory;
    public static int system = com.miberen.mapapp.R.string.system;
    public static int track = com.miberen.mapapp.R.string.track;
    public static int unknownMapFormat = com.miberen.mapapp.R.string.unknownMapFormat;
    public static int waypoint = com.miberen.mapapp.R.string.waypoint;
}
