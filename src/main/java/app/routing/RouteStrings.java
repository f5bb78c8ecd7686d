/*
 * Holds 14 string ids as non-final static ints, each named exactly like its resource. Because they
 * are read at class initialization, they are not compile-time constants and cannot serve as switch
 * case labels.
 */
package app.routing;

/** Resource ids (fields point at the app's R). */
public abstract class RouteStrings {
    public static int cyclingMountain = com.miberen.mapapp.R.string.cyclingMountain;
    public static int cyclingRegular = com.miberen.mapapp.R.string.cyclingRegular;
    public static int drivingCar = com.miberen.mapapp.R.string.drivingCar;
    public static int footHiking = com.miberen.mapapp.R.string.footHiking;
    public static int footWalking = com.miberen.mapapp.R.string.footWalking;
    public static int hintRouting = com.miberen.mapapp.R.string.hintRouting;
    public static int nav_warning_msg = com.miberen.mapapp.R.string.nav_warning_msg;
    /**
     * Fields are kept in alphabetical order, and the six state_ ids sit together between
     * nav_warning_msg and stop_navigation.
     */
    public static int state_not_started = com.miberen.mapapp.R.string.state_not_started;
    public static int state_off_route = com.miberen.mapapp.R.string.state_off_route;
    public static int state_on_route = com.miberen.mapapp.R.string.state_on_route;
    public static int state_route_end_reached = com.miberen.mapapp.R.string.state_route_end_reached;
    public static int state_searching_back_to_route = com.miberen.mapapp.R.string.state_searching_back_to_route;
    public static int state_searching_start = com.miberen.mapapp.R.string.state_searching_start;
    public static int stop_navigation = com.miberen.mapapp.R.string.stop_navigation;
}
