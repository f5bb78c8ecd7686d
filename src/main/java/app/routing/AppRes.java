/*
 * Nests CommonStrings and DrawableRes, whose simple names clash with top-level classes in app.res.
 * Code in this package that imports those classes must write AppRes.CommonStrings here or qualify
 * the others.
 */
package app.routing;

/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    public static abstract class CommonStrings {
        public static int requestFailed = com.miberen.mapapp.R.string.requestFailed;
    }
    public static abstract class DrawableRes {
        public static int bicycle = com.miberen.mapapp.R.drawable.bicycle;
        /**
         * car, foot and mtb each have a Brouter and a Mediator drawable, while bicycle and hiking
         * have one each.
         */
        public static int carBrouter = com.miberen.mapapp.R.drawable.car_brouter;
        public static int carMediator = com.miberen.mapapp.R.drawable.car_mediator;
        public static int footBrouter = com.miberen.mapapp.R.drawable.foot_brouter;
        public static int footMediator = com.miberen.mapapp.R.drawable.foot_mediator;
        public static int hiking = com.miberen.mapapp.R.drawable.hiking;
        public static int mtbBrouter = com.miberen.mapapp.R.drawable.mtb_brouter;
        public static int mtbMediator = com.miberen.mapapp.R.drawable.mtb_mediator;
    }
}
