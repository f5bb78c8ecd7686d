package lib;

/** Resource ids (fields point at the app's R). */
public abstract class LayoutIds {
    public static int progressDialog = com.miberen.mapapp.R.layout.progress_dialog;
}
