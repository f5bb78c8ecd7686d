package res;

/** Resource ids (fields point at the app's R). */
public abstract class ResAnim {
    public static int enter = com.miberen.mapapp.R.anim.enter;
    public static int exit = com.miberen.mapapp.R.anim.exit;
}
