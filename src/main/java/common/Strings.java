package common;

/** Resource ids (fields point at the app's R). */
public abstract class Strings {
    public static int utmGridLabel = com.miberen.mapapp.R.string.utmGridLabel;
}
