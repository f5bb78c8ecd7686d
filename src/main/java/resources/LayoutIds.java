package resources;

/** Resource ids (fields point at the app's R). */
public abstract class LayoutIds {
    public static int overlayList = com.miberen.mapapp.R.layout.overlay_list;
}
