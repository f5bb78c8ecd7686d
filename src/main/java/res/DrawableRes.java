/*
 * Holds drawable resource ids copied into static fields at class initialization; field names
 * differ from the R entries in places, such as VISIBLE_ICON reading visible_icon and collapsedIcon
 * reading collapsed_icon.
 */
package res;

/** Resource ids (fields point at the app's R). */
public abstract class DrawableRes {
    public static int VISIBLE_ICON = com.miberen.mapapp.R.drawable.visible_icon;
    public static int collapsedIcon = com.miberen.mapapp.R.drawable.collapsed_icon;
    public static int expandedIcon = com.miberen.mapapp.R.drawable.expanded_icon;
    public static int ic_check_failed = com.miberen.mapapp.R.drawable.ic_check_failed;
    public static int ic_check_passed = com.miberen.mapapp.R.drawable.ic_check_passed;
    public static int ic_download = com.miberen.mapapp.R.drawable.ic_download;
}
