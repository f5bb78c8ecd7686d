package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class ResourceIdSetB {
    public static int attributionTextSize = com.miberen.mapapp.R.dimen.attributionTextSize;
    public static int gotoLineWidth = com.miberen.mapapp.R.dimen.gotoLineWidth;
}
