package ads.consent.res;

/** Resource ids (fields point at the app's R). */
public abstract class Ids {
    public static int bt_show_form = com.miberen.mapapp.R.id.bt_show_form;
    public static int tv_loc = com.miberen.mapapp.R.id.tv_loc;
    public static int tv_state = com.miberen.mapapp.R.id.tv_state;
}
