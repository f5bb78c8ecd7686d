package systemcheck;

/** Resource ids (fields point at the app's R). */
public abstract class SystemCheckStrings {
    public static int title = com.miberen.mapapp.R.string.gdal_system_check_title;
}
