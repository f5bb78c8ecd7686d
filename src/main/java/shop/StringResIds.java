package shop;

/** Resource ids (fields point at the app's R). */
public abstract class StringResIds {
    public static int already_purchased = com.miberen.mapapp.R.string.already_purchased;
    public static int purchase_success = com.miberen.mapapp.R.string.purchase_success;
    public static int refresh = com.miberen.mapapp.R.string.refresh;
}
