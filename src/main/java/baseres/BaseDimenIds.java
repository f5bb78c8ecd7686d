/*
 * Exposes five dimension resource ids of the app's R class as static int fields: three grid label
 * sizes and two line widths, read when this class is first initialized.
 */
package baseres;

/** Resource ids (fields point at the app's R). */
public abstract class BaseDimenIds {
    public static int grid_label_size_lrg = com.miberen.mapapp.R.dimen.grid_label_size_lrg;
    public static int grid_label_size_med = com.miberen.mapapp.R.dimen.grid_label_size_med;
    public static int grid_label_size_sml = com.miberen.mapapp.R.dimen.grid_label_size_sml;
    public static int pref_loc_style_line_width = com.miberen.mapapp.R.dimen.pref_loc_style_line_width;
    public static int pref_route_edit_style_line_width = com.miberen.mapapp.R.dimen.pref_route_edit_style_line_width;
}
