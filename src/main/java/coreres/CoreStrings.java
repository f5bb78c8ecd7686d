package coreres;

/** Resource ids (fields point at the app's R). */
public abstract class CoreStrings {
    public static int downloadFolder = com.miberen.mapapp.R.string.downloadFolder;
}
