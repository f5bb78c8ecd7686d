package res;

/** Resource ids (fields point at the app's R). */
public abstract class BoolResources {
    public static int expandScreenBounds = com.miberen.mapapp.R.bool.expandScreenBounds;
}
