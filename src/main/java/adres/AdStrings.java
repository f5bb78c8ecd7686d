package adres;

/** Resource ids (fields point at the app's R). */
public abstract class AdStrings {
    public static int providerName = com.miberen.mapapp.R.string.providerName;
}
