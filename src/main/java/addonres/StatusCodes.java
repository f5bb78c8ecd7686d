package addonres;

/** Resource ids (fields point at the app's R): the shop's icons of the premium map products. */
public abstract class StatusCodes {
    public static int WAT = com.miberen.mapapp.R.drawable.ic_product_wat;
    public static int VIC = com.miberen.mapapp.R.drawable.ic_product_vic;
}
