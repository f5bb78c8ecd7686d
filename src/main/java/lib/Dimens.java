package lib;

/** Resource ids (fields point at the app's R). */
public abstract class Dimens {
    public static int zoomPadding = com.miberen.mapapp.R.dimen.zoomPadding;
}
