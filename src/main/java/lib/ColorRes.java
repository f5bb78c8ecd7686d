package lib;

/** Resource ids (fields point at the app's R). */
public abstract class ColorRes {
    public static int compassFill = com.miberen.mapapp.R.color.compassFill;
    public static int compassStroke = com.miberen.mapapp.R.color.compassStroke;
}
