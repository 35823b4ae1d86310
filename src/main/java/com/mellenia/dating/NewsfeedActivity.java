/*
 * Hosts two newsfeed tabs in a ViewPager linked to a TabLayout and, when settings allow, shows an
 * Appodeal banner. onCreate resets the used count, then reads three settings flags and the user's
 * premium status to decide on the banner.
 */
package com.mellenia.dating;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.view.ViewFinder;

import com.appodeal.ads.Appodeal;
import com.google.android.material.tabs.TabLayout;

public class NewsfeedActivity extends BaseActivity {
    public static void start(Context context) {
        BaseActivity.launch(context, NewsfeedActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsfeed_activity);
        ViewPager pager = ViewFinder.find(this, R.id.fragment_pager);
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager(), getResources()));
        TabLayout tabs = ViewFinder.find(this, R.id.tabs_group);
        tabs.setupWithViewPager(pager);

        settings.setUsedCount(0);
        // Each flag is false when getSettings() returns null, so null settings never show the
        // banner. The banner needs isAdVisible, isAppodealEnabled and isNewsfeedBannerAdsEnabled
        // all true, and a user who is not premium.
        final boolean tooManyErrors = settings.getSettings() != null
                && settings.getSettings().isAdVisible();
        final boolean fetchSettings = settings.getSettings() != null
                && settings.getSettings().isAppodealEnabled();
        final boolean displayAds = settings.getSettings() != null
                && settings.getSettings().isNewsfeedBannerAdsEnabled();
        final boolean premium = settings.getUser().isPremium();
        final boolean show = tooManyErrors
                && displayAds
                && !premium
                && fetchSettings;
        if (show) {
            // The banner view id is set before show so Appodeal places the banner in that layout
            // view.
            Appodeal.setBannerViewId(R.id.ad_banner_appodeal);
            Appodeal.show(this, Appodeal.BANNER_VIEW);
        }
    }

    /**
     * The page count follows titleIds, and each page's title comes from the same index. getItem
     * passes true for even positions and false for odd ones, so position 0 gets true and position
     * 1 gets false.
     */
    static class TabsAdapter extends FragmentStatePagerAdapter {
        private static final int[] titleIds = new int[]{R.string.photos_lbl, R.string.search_default};
        private final Resources resources;

        TabsAdapter(FragmentManager fm, Resources resources) {
            super(fm);
            this.resources = resources;
        }

        @Override
        public int getCount() {
            return titleIds.length;
        }

        @Override
        public Fragment getItem(int position) {
            return NewsfeedFragment.newInstance((position % 2) == 0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return resources.getString(titleIds[position]);
        }
    }

}
