package res;

/** Resource ids (fields point at the app's R). */
public abstract class LibDrawables {
    public static int ic_compare_24dp = com.miberen.mapapp.R.drawable.ic_compare_24dp;
}
