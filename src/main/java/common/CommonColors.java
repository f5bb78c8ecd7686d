package common;

/** Resource ids (fields point at the app's R). */
public abstract class CommonColors {
    public static int accuracyColor = com.miberen.mapapp.R.color.accuracyColor;
    public static int markerColor = com.miberen.mapapp.R.color.markerColor;
}
