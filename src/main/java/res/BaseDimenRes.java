package res;

/** Resource ids (fields point at the app's R). */
public abstract class BaseDimenRes {
    public static int outlineStroke = com.miberen.mapapp.R.dimen.outlineStroke;
}
