package res;

/** Resource ids (fields point at the app's R). */
public abstract class CommonDimenRes {
    public static int lineStrokeWidth = com.miberen.mapapp.R.dimen.lineStrokeWidth;
    public static int routeBaseWidth = com.miberen.mapapp.R.dimen.routeBaseWidth;
}
