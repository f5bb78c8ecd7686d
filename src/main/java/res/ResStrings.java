/*
 * Collects string resource ids read from R.string when the class is initialized. Its
 * awaitingTermination, error, loading, route and track fields read the same R entries as those
 * names in res.CommonStrings, so either class yields the same id; since neither set is final,
 * assigning one class's field leaves the other unchanged.
 */
package res;

/** Resource ids (fields point at the app's R). */
public abstract class ResStrings {
    public static int awaitingTermination = com.miberen.mapapp.R.string.awaitingTermination;
    public static int date = com.miberen.mapapp.R.string.date;
    public static int details = com.miberen.mapapp.R.string.details;
    public static int error = com.miberen.mapapp.R.string.error;
    public static int export = com.miberen.mapapp.R.string.export;
    public static int loading = com.miberen.mapapp.R.string.loading;
    public static int manage_subscription_unavailable = com.miberen.mapapp.R.string.manage_subscription_unavailable;
    public static int my_location = com.miberen.mapapp.R.string.my_location;
    public static int notAvailable = com.miberen.mapapp.R.string.notAvailable;
    public static int route = com.miberen.mapapp.R.string.route;
    public static int select = com.miberen.mapapp.R.string.select;
    public static int taskRunning = com.miberen.mapapp.R.string.taskRunning;
    public static int track = com.miberen.mapapp.R.string.track;
}
