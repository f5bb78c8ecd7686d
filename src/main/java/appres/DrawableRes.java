package appres;

/** Resource ids (fields point at the app's R). */
public abstract class DrawableRes {
    public static int groupInfoIcon = com.miberen.mapapp.R.drawable.group_info_icon;
}
