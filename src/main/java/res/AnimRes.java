package res;

/** Resource ids (fields point at the app's R). */
public abstract class AnimRes {
    public static int collapse = com.miberen.mapapp.R.anim.collapse;
    public static int expand = com.miberen.mapapp.R.anim.expand;
    public static int slideIn = com.miberen.mapapp.R.anim.slide_in;
    public static int slideOut = com.miberen.mapapp.R.anim.slide_out;
}
