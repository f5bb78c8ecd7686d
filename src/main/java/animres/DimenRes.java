package animres;

/** Resource ids (fields point at the app's R). */
public abstract class DimenRes {
    public static int roundCornerRadius = com.miberen.mapapp.R.dimen.roundCornerRadius;
}
