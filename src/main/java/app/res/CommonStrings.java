/*
 * Holds string ids, one non-final static int per string, each assigned once when the class
 * initializes. Because none is a compile-time constant, callers read the field at run time and
 * cannot use it as a switch case label.
 */
package app.res;

/** Resource ids (fields point at the app's R). */
public abstract class CommonStrings {
    public static int circle = com.miberen.mapapp.R.string.circle;
    public static int error = com.miberen.mapapp.R.string.error;
    public static int networkUnavailable = com.miberen.mapapp.R.string.networkUnavailable;
    public static int next = com.miberen.mapapp.R.string.next;
    public static int no_data = com.miberen.mapapp.R.string.no_data;
    public static int openSystemCheck = com.miberen.mapapp.R.string.openSystemCheck;
    public static int progressMessage = com.miberen.mapapp.R.string.progressMessage;
    /**
     * app.res.StringRes also has a route field for the same string resource, and
     * app.res.DrawableRes has one for a drawable.
     */
    public static int route = com.miberen.mapapp.R.string.route;
    public static int showTrimmed = com.miberen.mapapp.R.string.showTrimmed;
    public static int skip = com.miberen.mapapp.R.string.skip;
    public static int status_licensed = com.miberen.mapapp.R.string.status_licensed;
    public static int status_not_licensed = com.miberen.mapapp.R.string.status_not_licensed;
    public static int track = com.miberen.mapapp.R.string.track;
    public static int uncommitted_crs_s = com.miberen.mapapp.R.string.uncommitted_crs_s;
    public static int waypoint = com.miberen.mapapp.R.string.waypoint;
}
