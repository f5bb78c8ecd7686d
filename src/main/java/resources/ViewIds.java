package resources;

/** Resource ids (fields point at the app's R). */
public abstract class ViewIds {
    public static int details = com.miberen.mapapp.R.id.details;
    public static int percent = com.miberen.mapapp.R.id.percent;
    public static int progressBar = com.miberen.mapapp.R.id.progressBar;
    public static int title = com.miberen.mapapp.R.id.title;
}
