package res;

/** Resource ids (fields point at the app's R). */
public abstract class Strings {
    public static int text = com.miberen.mapapp.R.string.text;
}
