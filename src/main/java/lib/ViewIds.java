package lib;

/** Resource ids (fields point at the app's R). */
public abstract class ViewIds {
    public static int progressHorizontal = com.miberen.mapapp.R.id.progressHorizontal;
    public static int progressMessage = com.miberen.mapapp.R.id.progressMessage;
    public static int progressScrim = com.miberen.mapapp.R.id.progressScrim;
    public static int progressSpinner = com.miberen.mapapp.R.id.progressSpinner;
}
