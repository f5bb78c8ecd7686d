package core;

/** Resource ids (fields point at the app's R). */
public abstract class DimenRes {
    public static int icon_corner_radius = com.miberen.mapapp.R.dimen.icon_corner_radius;
    public static int ring_radius = com.miberen.mapapp.R.dimen.ring_radius;
}
