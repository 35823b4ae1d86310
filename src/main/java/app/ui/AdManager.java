package app.ui;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Interstitial and native ads through Appodeal. Native ads are fetched when a screen resumes and
 * handed out by index to the feed's ad rows.
 */
public class AdManager {

    /**
     * How many native ads are asked for at a time.
     */
    private static final int NATIVE_ADS_COUNT = 5;

    private final List<NativeAd> nativeAds = new ArrayList<>();

    /**
     * Shows an interstitial when one has loaded; otherwise nothing happens.
     */
    public void show(Activity activity) {
        // Checking first means the call shows nothing at once when no interstitial has loaded,
        // rather than waiting for one.
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL))
            Appodeal.show(activity, Appodeal.INTERSTITIAL);
    }

    /**
     * Tops the native ad cache up.
     */
    public void onResume(Activity activity) {
        // Only the shortfall is requested: with 2 ads cached it asks for 3.
        if (nativeAds.size() < NATIVE_ADS_COUNT)
            nativeAds.addAll(Appodeal.getNativeAds(NATIVE_ADS_COUNT - nativeAds.size()));
    }

    /**
     * The ad for the index-th ad row, the cached ads taken in turn; null when none has loaded.
     */
    public NativeAd getAd(int index) {
        if (nativeAds.isEmpty())
            return null;
        // The index wraps around: with 3 cached ads, row 4 gets ad 1 and row 5 gets ad 2. The
        // index must not be negative.
        return nativeAds.get(index % nativeAds.size());
    }
}
