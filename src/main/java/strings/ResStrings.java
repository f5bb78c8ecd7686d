package strings;

/** Resource ids (fields point at the app's R). */
public abstract class ResStrings {
    public static int stringUpgrade = com.miberen.mapapp.R.string.stringUpgrade;
}
