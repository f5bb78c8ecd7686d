package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class ColorIds {
    public static int accent = com.miberen.mapapp.R.color.accent;
    public static int contour = com.miberen.mapapp.R.color.contour;
    public static int contourHighlight = com.miberen.mapapp.R.color.contourHighlight;
}
