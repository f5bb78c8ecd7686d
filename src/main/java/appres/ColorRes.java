package appres;

/** Resource ids (fields point at the app's R). */
public abstract class ColorRes {
    public static int groupHeaderBackground = com.miberen.mapapp.R.color.groupHeaderBackground;
    public static int label_background = com.miberen.mapapp.R.color.label_background;
    public static int subgroupHeaderBackground = com.miberen.mapapp.R.color.subgroupHeaderBackground;
}
