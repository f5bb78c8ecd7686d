/*
 * Holds string ids read from R.string at class initialization; route and track read the same
 * entries as res.CommonStrings, giving equal ids.
 */
package shared;

/** Resource ids (fields point at the app's R). */
public abstract class CommonStrings {
    public static int lines = com.miberen.mapapp.R.string.lines;
    public static int polygons = com.miberen.mapapp.R.string.polygons;
    public static int route = com.miberen.mapapp.R.string.route;
    public static int track = com.miberen.mapapp.R.string.track;
    public static int waypoint = com.miberen.mapapp.R.string.waypoint;
}
