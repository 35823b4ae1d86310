package com.appodeal.ads;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Appodeal SDK (not served by any registry): only the members the app calls.
 * No ad network is reached, so no ad ever loads and nothing is shown.
 */
public final class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int BANNER_VIEW = 64;

    private static int bannerViewId;

    private Appodeal() {
    }

    public static void setBannerViewId(int viewId) {
        bannerViewId = viewId;
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    /**
     * @return false: no ad has loaded, nothing is shown
     */
    public static boolean show(Activity activity, int adTypes) {
        return false;
    }

    public static List<NativeAd> getNativeAds(int count) {
        return Collections.emptyList();
    }
}
