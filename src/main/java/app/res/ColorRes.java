package app.res;

/** Resource ids (fields point at the app's R). */
public abstract class ColorRes {
    public static int sheet_background = com.miberen.mapapp.R.color.sheet_background;
}
