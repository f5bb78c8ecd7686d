/*
 * Collects string resource ids as public static fields, each copied from R.string when the class
 * is initialized. Most field names match their R entries exactly, so renaming a resource needs the
 * matching change here. Several fields also appear elsewhere: awaitingTermination, error, loading,
 * route and track are read from the same R entries by ResStrings, so those pairs hold equal ids.
 */
package res;

/** Resource ids (fields point at the app's R). */
public abstract class CommonStrings {
    /**
     * appName reads R.string.appName, a separate entry from the app_name that SharedStrings reads,
     * so the two ids differ.
     */
    public static int appName = com.miberen.mapapp.R.string.appName;
    public static int atlowebConnection = com.miberen.mapapp.R.string.atlowebConnection;
    public static int awaitingTermination = com.miberen.mapapp.R.string.awaitingTermination;
    public static int background_download = com.miberen.mapapp.R.string.background_download;
    public static int blockSizeInfo = com.miberen.mapapp.R.string.blockSizeInfo;
    public static int check_error = com.miberen.mapapp.R.string.check_error;
    public static int check_failed = com.miberen.mapapp.R.string.check_failed;
    public static int check_passed = com.miberen.mapapp.R.string.check_passed;
    public static int checking = com.miberen.mapapp.R.string.checking;
    public static int compass = com.miberen.mapapp.R.string.compass;
    public static int delete = com.miberen.mapapp.R.string.delete;
    public static int download = com.miberen.mapapp.R.string.download;
    public static int download_error = com.miberen.mapapp.R.string.download_error;
    public static int download_failed = com.miberen.mapapp.R.string.download_failed;
    public static int download_finished = com.miberen.mapapp.R.string.download_finished;
    public static int downloading_data = com.miberen.mapapp.R.string.downloading_data;
    /**
     * error, errorMessage, error_occurred, genericError and generic_error each name a distinct R
     * entry, so picking one field over another selects a different string.
     */
    public static int error = com.miberen.mapapp.R.string.error;
    public static int errorMessage = com.miberen.mapapp.R.string.errorMessage;
    public static int error_occurred = com.miberen.mapapp.R.string.error_occurred;
    public static int error_title = com.miberen.mapapp.R.string.error_title;
    public static int fallbackCrsLabel = com.miberen.mapapp.R.string.fallbackCrsLabel;
    public static int genericError = com.miberen.mapapp.R.string.genericError;
    public static int generic_error = com.miberen.mapapp.R.string.generic_error;
    public static int loading = com.miberen.mapapp.R.string.loading;
    public static int no_sd_storage_available = com.miberen.mapapp.R.string.no_sd_storage_available;
    public static int no_write_permission = com.miberen.mapapp.R.string.no_write_permission;
    public static int notAllChecksPassed = com.miberen.mapapp.R.string.notAllChecksPassed;
    public static int online = com.miberen.mapapp.R.string.online;
    public static int restarting = com.miberen.mapapp.R.string.restarting;
    public static int retrying = com.miberen.mapapp.R.string.retrying;
    /**
     * route and track read the same R entries as the fields of those names in ResStrings and
     * shared.CommonStrings.
     */
    public static int route = com.miberen.mapapp.R.string.route;
    public static int route_error = com.miberen.mapapp.R.string.route_error;
    public static int routes = com.miberen.mapapp.R.string.routes;
    public static int systemTime = com.miberen.mapapp.R.string.systemTime;
    public static int track = com.miberen.mapapp.R.string.track;
    public static int unknown = com.miberen.mapapp.R.string.unknown;
}
