/*
 * Holds price and subtitle string ids read from R.string at class initialization;
 * subtitle_subscription and subtitle_subscription_period are separate entries with separate ids.
 */
package res;

/** Resource ids (fields point at the app's R). */
public abstract class StringResIds {
    public static int price_per_period = com.miberen.mapapp.R.string.price_per_period;
    public static int price_suffix_one_time = com.miberen.mapapp.R.string.price_suffix_one_time;
    public static int subtitle_one_time = com.miberen.mapapp.R.string.subtitle_one_time;
    public static int subtitle_subscription = com.miberen.mapapp.R.string.subtitle_subscription;
    public static int subtitle_subscription_period = com.miberen.mapapp.R.string.subtitle_subscription_period;
}
