package common;

/** Resource ids (fields point at the app's R). */
public abstract class CommonDimens {
    public static int accuracyLineWidth = com.miberen.mapapp.R.dimen.accuracyLineWidth;
    public static int textSizeLarge = com.miberen.mapapp.R.dimen.textSizeLarge;
    public static int textSizeNormal = com.miberen.mapapp.R.dimen.textSizeNormal;
}
