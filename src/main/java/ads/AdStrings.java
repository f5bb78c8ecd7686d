package ads;

/** Resource ids (fields point at the app's R). */
public abstract class AdStrings {
    public static int consentInfo = com.miberen.mapapp.R.string.consentInfo;
    public static int consentWarning = com.miberen.mapapp.R.string.consentWarning;
    public static int personalizedAdsOff = com.miberen.mapapp.R.string.personalizedAdsOff;
    public static int personalizedAdsOn = com.miberen.mapapp.R.string.personalizedAdsOn;
}
