package app.res.strings;

/** Resource ids (fields point at the app's R). */
public abstract class CommonStrings {
    public static int routes = com.miberen.mapapp.R.string.routes;
    public static int unknownFormat = com.miberen.mapapp.R.string.unknownFormat;
}
