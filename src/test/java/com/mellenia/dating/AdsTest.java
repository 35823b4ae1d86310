/*
 * Checks when ads and the offerwall appear, using the test hooks of the ad libraries: each test
 * sets what may load with Appodeal.loadForTests or Tapjoy.connectForTests, logs in through
 * AppDriver, moves through the screens, and then compares what the hooks recorded as shown.
 * Appodeal.shownForTests lists the shown ad types in the order they appeared. The @After method
 * turns loading off again so that nothing carries over to the next test. The server field comes
 * from ServerTest, and one test calls it directly to change an account's state before the app logs
 * in.
 */
package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.nativead.NativeAdViewContentStream;
import com.tapjoy.Tapjoy;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.inbox.UserProfile;

/**
 * Ads and the offerwall through the stand-in SDKs, which a test lets load.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends ServerTest {

    /**
     * Runs after every test: a flag mask of 0 lets no ad type load and the offerwall stays
     * disconnected, so a later test sees only what it loads itself.
     */
    @After
    public void nothingLoads() {
        Appodeal.loadForTests(0);
        Tapjoy.connectForTests(false);
    }

    /**
     * settle keeps starting whatever screen the app starts until none comes for three seconds, so
     * the result is wherever the login ends up; the cast assumes that screen is a BaseActivity.
     */
    private static BaseActivity login(String login, String password) throws Exception {
        return (BaseActivity) AppDriver.settle(AppDriver.logIn(login, password));
    }

    /** Opens Clara's profile as many times, as a user paging through profiles would. */
    private static void openProfiles(int count) throws Exception {
        // The JSON keys carry an @ prefix, which readJson expects; id 3 is the seeded user the
        // gallery opens each time.
        final UserProfile clara = new UserProfile();
        clara.readJson(new JSONObject("{\"@id\": 3, \"@name\": \"Clara\"}"));
        // Each pass waits, through follow, until the app has really started the gallery, so count
        // is the number of profile views the app registers.
        for (int i = 0; i < count; i++) {
            UsersGalleryActivity.startWithUser(App.getInstance(), clara);
            AppDriver.follow(UsersGalleryActivity.class);
        }
    }

    @Test
    public void everyTwelfthProfileShowsAnInterstitialAndTheFeedItsBanner() throws Exception {
        // The ad types are bit flags combined with |, so interstitials and banners both load,
        // along with one native ad.
        Appodeal.loadForTests(Appodeal.INTERSTITIAL | Appodeal.BANNER_VIEW, new NativeAd("Ad", "", ""));
        login("david", "david123");
        openProfiles(11);
        assertEquals(Collections.emptyList(), Appodeal.shownForTests());
        openProfiles(1);
        assertEquals(Arrays.asList(Appodeal.INTERSTITIAL), Appodeal.shownForTests());
        // David has no trial plan: no native ad rows, though an ad has loaded.
        assertEquals(Collections.emptyList(), adRowsOfTheFeed());
        // The list grows in order, so the banner is recorded when the feed opens, after the
        // interstitial.
        assertEquals(Arrays.asList(Appodeal.INTERSTITIAL, Appodeal.BANNER_VIEW), Appodeal.shownForTests());
    }

    @Test
    public void aPaidUserSeesNoInterstitial() throws Exception {
        // Ben spends his points on a service first, from his own app.
        final HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/login").openConnection();
        // The login form is posted straight to the server, outside the app, to get a session for
        // the order below.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("login=ben&password=ben123".getBytes(StandardCharsets.UTF_8));
        }
        // Only the name=value part before the first ';' of Set-Cookie is kept, so cookie
        // attributes are not sent back; reading the body then finishes the exchange.
        final String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        c.getInputStream().close();
        final HttpURLConnection order = (HttpURLConnection) new URL(server.getUrl() + "/billing/services/order").openConnection();
        order.setDoOutput(true);
        order.setRequestProperty("Cookie", cookie);
        try (OutputStream out = order.getOutputStream()) {
            out.write("id=3".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response is what completes the order request; the service must be paid
        // before the app logs in, so that isPaid is already true at login.
        order.getInputStream().close();

        Appodeal.loadForTests(Appodeal.INTERSTITIAL);
        login("ben", "ben123");
        assertTrue(App.getInstance().getSessionState().getUser().isPaid());
        // Twelve views would show an interstitial to the unpaid user above, so the empty list
        // shows that paying turns them off.
        openProfiles(12);
        assertEquals(Collections.emptyList(), Appodeal.shownForTests());
    }

    /** Opens the news feed; the rows of its first tab that the app draws as native ad rows. */
    private static List<NativeAdRowView> adRowsOfTheFeed() {
        NewsfeedActivity.start(App.getInstance());
        final NewsfeedActivity feed = AppDriver.follow(NewsfeedActivity.class);
        // The wait ends once the feed's first page has drawn a photo entry, so the adapter already
        // holds its rows.
        AppDriver.waitUntil("the feed", () -> AppDriver.screenText(feed).contains("Added a photo"));
        final ListView list = feed.findViewById(R.id.list);
        final List<NativeAdRowView> ads = new ArrayList<>();
        // getView is called with no view to reuse for every position, so rows below the visible
        // area are built as well; any ad row found at a position other than 3 fails the test.
        for (int i = 0; i < list.getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            if (row instanceof NativeAdRowView) {
                assertEquals(3, i);
                ads.add((NativeAdRowView) row);
            }
        }
        return ads;
    }

    @Test
    public void aTrialUserSeesNativeAdRowsInTheFeed() throws Exception {
        // The mask 0 loads no interstitial or banner, only the native ad whose title is checked
        // below.
        Appodeal.loadForTests(0, new NativeAd("Sunny trips", "Cheap flights", "Book"));
        // Ben has a city: the app asks for it again before the search screen, which loads the ads.
        final AutoSelectLocationActivity place = (AutoSelectLocationActivity) login("ben", "ben123");
        // Typing part of the name and picking the city suggestion finishes the location step,
        // after which the app goes on to the search grid.
        AppDriver.type(place, R.id.query_edit, "buf");
        PlacesTest.pick(place, R.string.choose_city, "Buffalo, United States");
        AppDriver.follow(FlirtsActivity.class);
        // Rows 3, 13, 23 ...: the seeded feed has fewer than 14 rows.
        final List<NativeAdRowView> ads = adRowsOfTheFeed();
        assertEquals(1, ads.size());
        final NativeAdViewContentStream ad = ads.get(0).findViewById(R.id.ad);
        assertEquals("Sunny trips", ((TextView) ad.getTitleView()).getText().toString());
    }

    @Test
    public void theOfferwallShowsOnceConnectedAndAgainAfterItWasClosed() throws Exception {
        // Connecting counts every offerwall shown; the two deep links below each have to open one
        // to reach the count of 2.
        Tapjoy.connectForTests(true);
        final BaseActivity again = login("david", "david123");
        DeepLinkRouter.handleLink(again, "meet24://offerWall", null);
        DeepLinkRouter.handleLink(again, "meet24://downloadApps", null);
        assertEquals(2, Tapjoy.offerwallsShownForTests());
    }
}
