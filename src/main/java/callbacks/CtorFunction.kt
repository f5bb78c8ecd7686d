package callbacks

/** What a banner ad calls back when it has built its ad (BannerAd.loadAd/refreshAd). */
interface CtorFunction
