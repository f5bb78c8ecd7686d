package v;

/** Resource ids (fields point at the app's R). */
public abstract class DimenRes {
    public static int dialogPadding = com.miberen.mapapp.R.dimen.dialogPadding;
}
