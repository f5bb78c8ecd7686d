package res;

/** Resource ids (fields point at the app's R). */
public abstract class AttrRes {
    public static int defaultColorPalette = com.miberen.mapapp.R.array.default_color_palette;
}
