package res;

/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    public static int by_name = com.miberen.mapapp.R.string.by_name;
}
