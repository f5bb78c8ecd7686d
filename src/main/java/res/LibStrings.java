package res;

/** Resource ids (fields point at the app's R). */
public abstract class LibStrings {
    public static int delete_all = com.miberen.mapapp.R.string.delete_all;
    public static int systemCheck = com.miberen.mapapp.R.string.systemCheck;
}
