package common;

/** Resource ids (fields point at the app's R). */
public abstract class ResStrings {
    public static int delete = com.miberen.mapapp.R.string.delete;
    public static int elevation = com.miberen.mapapp.R.string.elevation;
    public static int error_occurred = com.miberen.mapapp.R.string.error_occurred;
    public static int route = com.miberen.mapapp.R.string.route;
}
