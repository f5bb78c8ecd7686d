package core;

/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    public static int ring_fill = com.miberen.mapapp.R.color.ring_fill;
    public static int ring_stroke = com.miberen.mapapp.R.color.ring_stroke;
}
