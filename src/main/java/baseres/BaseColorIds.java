package baseres;

/** Resource ids (fields point at the app's R). */
public abstract class BaseColorIds {
    public static int pref_loc_overlay_style_line_color = com.miberen.mapapp.R.color.pref_loc_overlay_style_line_color;
    public static int pref_route_edit_style_line_color = com.miberen.mapapp.R.color.pref_route_edit_style_line_color;
}
