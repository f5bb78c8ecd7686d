package ui;

/** Resource ids (fields point at the app's R). */
public abstract class Colors {
    public static int icon_background = com.miberen.mapapp.R.color.icon_background;
}
