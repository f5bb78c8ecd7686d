package commonres;

/** Resource ids (fields point at the app's R). */
public abstract class CommonStrings {
    public static int licensedStatus = com.miberen.mapapp.R.string.licensedStatus;
    public static int none = com.miberen.mapapp.R.string.none;
    public static int ok = com.miberen.mapapp.R.string.ok;
}
