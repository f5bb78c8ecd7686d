package ads.consent.res;

/** Resource ids (fields point at the app's R). */
public abstract class Layouts {
    public static int consent_status = com.miberen.mapapp.R.layout.consent_status;
}
