package app.res;

/** Resource ids (fields point at the app's R). */
public abstract class BoolResources {
    public static int is_landscape = com.miberen.mapapp.R.bool.is_landscape;
}
