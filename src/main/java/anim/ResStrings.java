package anim;

/** Resource ids (fields point at the app's R). */
public abstract class ResStrings {
    public static int nav_warning_title = com.miberen.mapapp.R.string.nav_warning_title;
}
