/*
 * Exposes string resource ids from the app's R as static int fields, so code can reach them
 * through this class.
 */
package v;

/** Resource ids (fields point at the app's R). */
public abstract class CommonStrings {
    /**
     * The field name differs from its resource name.
     */
    public static int startupCheckingStorage = com.miberen.mapapp.R.string.startup_checking_storage;
    public static int acknowledge = com.miberen.mapapp.R.string.acknowledge;
    public static int delete = com.miberen.mapapp.R.string.delete;
    public static int distanceLabel = com.miberen.mapapp.R.string.distanceLabel;
    public static int distanceValue = com.miberen.mapapp.R.string.distanceValue;
    public static int noStorageFound = com.miberen.mapapp.R.string.noStorageFound;
    public static int taskStarting = com.miberen.mapapp.R.string.taskStarting;
}
