package res;

/** Resource ids (fields point at the app's R). */
public abstract class AnimIds {
    public static int IN = com.miberen.mapapp.R.anim.slide_from_right;
    public static int OUT = com.miberen.mapapp.R.anim.exit;
}
