package animres;

/** Resource ids (fields point at the app's R). */
public abstract class ResStrings {
    public static int noNetwork = com.miberen.mapapp.R.string.noNetwork;
    public static int optionsMenuTitle = com.miberen.mapapp.R.string.optionsMenuTitle;
    public static int route = com.miberen.mapapp.R.string.route;
}
