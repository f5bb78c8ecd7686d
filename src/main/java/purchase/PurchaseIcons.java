package purchase;

/** Resource ids (fields point at the app's R). */
public abstract class PurchaseIcons {
    public static int locked = com.miberen.mapapp.R.drawable.locked;
    public static int owned = com.miberen.mapapp.R.drawable.owned;
}
