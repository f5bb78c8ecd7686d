package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class Dimens {
    public static int labelTextSize = com.miberen.mapapp.R.dimen.labelTextSize;
}
