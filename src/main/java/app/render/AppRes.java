package app.render;

/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    public static abstract class CommonStrings {
        public static int path = com.miberen.mapapp.R.string.path;
        public static int point = com.miberen.mapapp.R.string.point;
        public static int polygon = com.miberen.mapapp.R.string.polygon;
    }
}
