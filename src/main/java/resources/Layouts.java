package resources;

/** Resource ids (fields point at the app's R). */
public abstract class Layouts {
    public static int moduleInstallDialog = com.miberen.mapapp.R.layout.module_install_dialog;
}
