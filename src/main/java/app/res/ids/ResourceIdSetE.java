package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class ResourceIdSetE {
    public static int idA = com.miberen.mapapp.R.layout.view_factory_a;
    public static int idB = com.miberen.mapapp.R.layout.view_factory_b;
    public static int idC = com.miberen.mapapp.R.layout.view_factory_c;
    public static int idD = com.miberen.mapapp.R.layout.view_factory_d;
    public static int idE = com.miberen.mapapp.R.layout.view_factory_e;
    public static int idF = com.miberen.mapapp.R.layout.view_factory_f;
    public static int idG = com.miberen.mapapp.R.layout.view_factory_g;
    public static int idH = com.miberen.mapapp.R.layout.view_factory_h;
    public static int webViewLayout = com.miberen.mapapp.R.layout.web_view_layout;
}
