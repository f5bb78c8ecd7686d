package res;

/** Resource ids (fields point at the app's R). */
public abstract class CommonBools {
    public static int ism_land = com.miberen.mapapp.R.bool.ism_land;
}
