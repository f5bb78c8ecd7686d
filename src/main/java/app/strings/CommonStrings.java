package app.strings;

/** Resource ids (fields point at the app's R). */
public abstract class CommonStrings {
    public static int linkLabel = com.miberen.mapapp.R.string.linkLabel;
}
