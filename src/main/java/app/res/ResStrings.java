package app.res;

/** Resource ids (fields point at the app's R). */
public abstract class ResStrings {
    public static int unknownLabel = com.miberen.mapapp.R.string.unknownLabel;
}
