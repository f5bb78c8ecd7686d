package ads;

/** Resource ids (fields point at the app's R). */
public abstract class AdLayouts {
    public static int go_pro_banner = com.miberen.mapapp.R.layout.go_pro_banner;
}
