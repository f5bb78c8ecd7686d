package res;

/** Resource ids (fields point at the app's R). */
public abstract class Integers {
    public static int fadeDuration = com.miberen.mapapp.R.integer.fadeDuration;
}
