/*
 * Collects string resource ids copied from R.string when the class is initialized. app_name reads
 * a different entry than the appName field of res.CommonStrings, and unknownError a different one
 * than res.CommonStrings.unknown, so those ids differ.
 */
package shared;

/** Resource ids (fields point at the app's R). */
public abstract class SharedStrings {
    public static int app_name = com.miberen.mapapp.R.string.app_name;
    public static int availableSpaceFormat = com.miberen.mapapp.R.string.availableSpaceFormat;
    public static int bytesUnit = com.miberen.mapapp.R.string.bytesUnit;
    public static int locationAccessLabel = com.miberen.mapapp.R.string.locationAccessLabel;
    public static int network = com.miberen.mapapp.R.string.network;
    public static int noNetwork = com.miberen.mapapp.R.string.noNetwork;
    public static int notWritable = com.miberen.mapapp.R.string.notWritable;
    public static int storageLabel = com.miberen.mapapp.R.string.storageLabel;
    public static int successText = com.miberen.mapapp.R.string.successText;
    public static int unknownError = com.miberen.mapapp.R.string.unknownError;
}
