package app.measure;

/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    public static abstract class BoolResources {
        public static int is_tablet = com.miberen.mapapp.R.bool.is_tablet;
    }
    public static abstract class CommonStrings {
        public static int waypoint = com.miberen.mapapp.R.string.waypoint;
    }
}
