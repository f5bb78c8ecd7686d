package design;

/** Resource ids (fields point at the app's R). */
public abstract class Dimens {
    public static int labelInset = com.miberen.mapapp.R.dimen.labelInset;
    public static int labelTextSize = com.miberen.mapapp.R.dimen.labelTextSize;
    public static int markerRadius = com.miberen.mapapp.R.dimen.markerRadius;
    public static int zoneLabelTextSize = com.miberen.mapapp.R.dimen.zoneLabelTextSize;
}
