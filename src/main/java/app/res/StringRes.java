package app.res;

/** Resource ids (fields point at the app's R). */
public abstract class StringRes {
    public static int favorite_active = com.miberen.mapapp.R.string.favorite_active;
    public static int favorite_inactive = com.miberen.mapapp.R.string.favorite_inactive;
    public static int route = com.miberen.mapapp.R.string.route;
}
