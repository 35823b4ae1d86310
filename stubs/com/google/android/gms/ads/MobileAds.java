package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads (play-services-ads is not served): only initialize, which the
 * app calls at start. No ad network is reached.
 */
public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        // Nothing to start: the stand-in serves no ads.
    }
}
