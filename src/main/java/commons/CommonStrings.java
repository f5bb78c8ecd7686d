/*
 * Holds app string resource ids under the simple name CommonStrings, as the common and commonres
 * packages also do with other fields. The import therefore decides which ids are visible.
 */
package commons;

/** Resource ids (fields point at the app's R). */
public abstract class CommonStrings {
    public static int compass = com.miberen.mapapp.R.string.compass;
    public static int notAvailable = com.miberen.mapapp.R.string.notAvailable;
    public static int route = com.miberen.mapapp.R.string.route;
    public static int routeName = com.miberen.mapapp.R.string.routeName;
    public static int sunrise = com.miberen.mapapp.R.string.sunrise;
    public static int sunset = com.miberen.mapapp.R.string.sunset;
}
