package icons;

/** Resource ids (fields point at the app's R). */
public abstract class LayerIcons {
    public static int NOT_OWNED = com.miberen.mapapp.R.drawable.not_owned;
    public static int OWNED = com.miberen.mapapp.R.drawable.owned;
}
