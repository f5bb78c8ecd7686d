/*
 * Holds view ids read from R.id when the class is initialized.
 */
package res;

/** Resource ids (fields point at the app's R). */
public abstract class IdRes {
    public static int arrow_icon = com.miberen.mapapp.R.id.arrow_icon;
    public static int fragmentContainer = com.miberen.mapapp.R.id.fragmentContainer;
    public static int group_content_stub = com.miberen.mapapp.R.id.group_content_stub;
    public static int indicator = com.miberen.mapapp.R.id.indicator;
    /**
     * title reads R.id.title, the same entry resources.ViewIds.title reads, so both fields hold
     * one id.
     */
    public static int title = com.miberen.mapapp.R.id.title;
    public static int titleContainer = com.miberen.mapapp.R.id.titleContainer;
    public static int titleText = com.miberen.mapapp.R.id.titleText;
    public static int title_bar = com.miberen.mapapp.R.id.title_bar;
}
