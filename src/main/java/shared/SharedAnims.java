package shared;

/** Resource ids (fields point at the app's R). */
public abstract class SharedAnims {
    public static int fallIn = com.miberen.mapapp.R.anim.fall_in;
}
