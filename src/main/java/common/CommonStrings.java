/*
 * Each public static field copies the int id of one of the app's string resources when the class
 * is first loaded. The class is abstract and has only static members, so code uses its fields and
 * does not create instances directly. The fields are not final, so a later assignment changes the
 * id every reader sees.
 */
package common;

/** Resource ids (fields point at the app's R). */
public abstract class CommonStrings {
    /**
     * Each field name keeps the spelling of its resource name, in snake_case or camelCase, so it
     * can be matched to its R entry by name.
     */
    public static int billingFallbackMessage = com.miberen.mapapp.R.string.billingFallbackMessage;
    public static int delete = com.miberen.mapapp.R.string.delete;
    public static int details = com.miberen.mapapp.R.string.details;
    public static int detailsAction = com.miberen.mapapp.R.string.detailsAction;
    public static int hintLocating = com.miberen.mapapp.R.string.hintLocating;
    public static int loading = com.miberen.mapapp.R.string.loading;
    public static int locationLabel = com.miberen.mapapp.R.string.locationLabel;
    public static int no_value = com.miberen.mapapp.R.string.no_value;
    public static int not_available = com.miberen.mapapp.R.string.not_available;
    public static int overlayLabel = com.miberen.mapapp.R.string.overlayLabel;
    public static int progress_message = com.miberen.mapapp.R.string.progress_message;
    public static int remove = com.miberen.mapapp.R.string.remove;
    public static int sort_name_za = com.miberen.mapapp.R.string.sort_name_za;
    public static int trackLabel = com.miberen.mapapp.R.string.trackLabel;
    public static int waypoint = com.miberen.mapapp.R.string.waypoint;
}
