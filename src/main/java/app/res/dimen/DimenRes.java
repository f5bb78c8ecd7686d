package app.res.dimen;

/** Resource ids (fields point at the app's R). */
public abstract class DimenRes {
    public static int graticuleMinSpacing = com.miberen.mapapp.R.dimen.graticuleMinSpacing;
}
