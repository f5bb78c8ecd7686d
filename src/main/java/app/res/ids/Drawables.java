package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class Drawables {
    public static int arrowIcon = com.miberen.mapapp.R.drawable.arrow_icon;
}
