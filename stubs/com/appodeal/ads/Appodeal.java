package com.appodeal.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Appodeal SDK (not served by any registry): only the members the app calls.
 * No ad network is reached, so no ad ever loads and nothing is shown, unless a test's own call to
 * loadForTests makes ads of some types load; shownForTests then tells what the app showed.
 */
public final class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int BANNER_VIEW = 64;

    private static int bannerViewId;
    private static int loadedTypes;
    private static final List<NativeAd> nativeAds = new ArrayList<>();
    private static final List<Integer> shown = new ArrayList<>();

    private Appodeal() {
    }

    /**
     * For tests only: ads of these types (and these native ads) load from now on; what was shown
     * is forgotten. loadForTests(0) brings the stand-in back to loading nothing.
     */
    public static synchronized void loadForTests(int adTypes, NativeAd... ads) {
        loadedTypes = adTypes;
        nativeAds.clear();
        nativeAds.addAll(java.util.Arrays.asList(ads));
        shown.clear();
    }

    /**
     * For tests only: the ad types shown since loadForTests, in order.
     */
    public static synchronized List<Integer> shownForTests() {
        return new ArrayList<>(shown);
    }

    public static void setBannerViewId(int viewId) {
        bannerViewId = viewId;
    }

    public static synchronized boolean isLoaded(int adTypes) {
        return (loadedTypes & adTypes) == adTypes;
    }

    /**
     * @return whether an ad of the types had loaded and so was shown
     */
    public static synchronized boolean show(Activity activity, int adTypes) {
        if (!isLoaded(adTypes)) {
            return false;
        }
        shown.add(adTypes);
        return true;
    }

    public static synchronized List<NativeAd> getNativeAds(int count) {
        return new ArrayList<>(nativeAds.subList(0, Math.min(count, nativeAds.size())));
    }
}
