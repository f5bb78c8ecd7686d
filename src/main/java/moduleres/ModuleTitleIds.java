package moduleres;

/** Resource ids (fields point at the app's R). */
public abstract class ModuleTitleIds {
    public static int title = com.miberen.mapapp.R.string.module_title;
}
