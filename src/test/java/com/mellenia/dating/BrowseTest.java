/*
 * Drives browsing screens as david against a server that @BeforeClass starts once for the whole
 * class, with an altered seed. Most tests log in through the login screen, open one screen with
 * AppDriver.launch and then wait on screen text, list counts or the next started intent. Other
 * helpers log seeded users in over plain HTTP to change or read server state, either before the
 * app runs or to check that a click reached the server. A paywall counts as open when a fragment
 * tagged "payments" exists, and some tests save screenshots under target/.
 */
package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.api.Endpoint;
import app.requests.GuestsRequest;
import app.ui.AppState;
import app.ui.SearchDialogFragment;

/**
 * Browsing as david (a man, no city) through the app's own screens against the stand-in
 * server, seeded with the default data plus 35 women born on his birthday he keeps as favourites,
 * so that the search and the favourites run over more than one page. Clara can log in (clara/clara123).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest extends ServerTest {

    /**
     * Runs once, so every test shares this server and everything earlier tests changed on it.
     * Users at indexes 2 and 3 of the seed array get a login and 200 points, and the server field
     * is set here for the helpers below.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        final JSONObject seed = AppDriver.seed();
        final JSONArray users = seed.getJSONArray("users");
        users.getJSONObject(2).put("login", "clara").put("password", "clara123");
        users.getJSONObject(3).put("points", 200);
        // The extras live in San Francisco, farther than Clara's New York from David (no city: at
        // 0°, 0°), so Nearby lists her first.
        for (int i = 0; i < 35; i++) {
            users.put(new JSONObject().put("id", 100 + i).put("name", "Extra" + i).put("city", 112)
                    .put("gender", "female").put("birthday", "1985-06-30").put("photos", 0));
            seed.getJSONArray("favourites").put(new JSONArray().put(4).put(100 + i));
        }
        // The newest two feed items: a supported link and one the app does not know.
        users.getJSONObject(users.length() - 1).put("gotoLink", "meet24://premium");
        users.getJSONObject(users.length() - 2).put("gotoLink", "meet24://nowhere");
        // The pair [1, 4] puts user 1 among those who favourited david, which the followers list
        // checks for.
        seed.getJSONArray("favourites").put(new JSONArray().put(1).put(4));
        // Port 0 lets the system pick a free port; startServer also points the app's API settings
        // at it.
        server = AppDriver.startServer(0, seed);
    }

    /** A seeded user's age today, from the seed's birthday. */
    private static int age(String birthday) {
        // Ages are computed for today, so age-based expectations stay right as the calendar moves
        // on.
        return java.time.Period.between(java.time.LocalDate.parse(birthday), java.time.LocalDate.now()).getYears();
    }

    private static FlirtsActivity loginAsDavid() {
        AppDriver.logIn("david", "david123");
        final FlirtsActivity flirts = AppDriver.follow(FlirtsActivity.class);
        // Waiting for the price lists is needed because otherwise a paywall check could fail
        // without the paywall ever opening.
        AppDriver.waitForPriceLists();
        return flirts;
    }

    /** Logs a seeded user in on the server directly; returns the session. */
    private static String session(String login) throws IOException {
        // Every seeded password here is the login followed by 123; the regex keeps only the sid
        // value, for example "sid=abc; Path=/" gives "abc".
        final HttpURLConnection c = post(Endpoint.LOGIN_URL, null,
                "login=" + login + "&password=" + login + "123");
        c.getInputStream().close();
        return c.getHeaderField("Set-Cookie").replaceAll("^sid=([^;]*).*", "$1");
    }

    /** What the server answers that user. */
    private static String as(String login, Endpoint endpoint, String form) throws IOException {
        // Logs in again on every call, posts the form, and reads the whole reply as UTF-8.
        return new String(post(endpoint, session(login), form).getInputStream().readAllBytes(),
                StandardCharsets.UTF_8);
    }

    /**
     * The IOException is rethrown as an AssertionError, so this can run inside waitUntil's
     * lambdas, which may not throw checked exceptions.
     */
    private static boolean claraSees(Endpoint list, String name) {
        try {
            return as("clara", list, "page=1&perPage=20").contains(name);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only the request body is written here; the caller sends the request by reading the response,
     * and a null sid sends no cookie.
     */
    private static HttpURLConnection post(Endpoint endpoint, String sid, String form) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(endpoint.buildUrl(server.getUrl()))
                .openConnection();
        if (sid != null) {
            c.setRequestProperty("Cookie", "sid=" + sid);
        }
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return c;
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return AppDriver.launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /**
     * The one-element array lets the lambda hand the intent out; each call takes the next start
     * recorded by that screen.
     */
    private static Intent nextStarted(Activity from) {
        final Intent[] next = new Intent[1];
        AppDriver.waitUntil("a started screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void waitForPaywall(FragmentActivity screen) {
        AppDriver.waitUntil("the paywall", () -> screen.getSupportFragmentManager()
                .findFragmentByTag("payments") != null);
    }

    /** Scrolls a list to its end until it holds all the server has. */
    private static void loadAll(ListView list, int count) {
        // Every poll jumps to the last row, which makes the list ask for its next page. Footer
        // rows are not counted, and the count has to match exactly, so too many rows also ends in
        // a timeout.
        AppDriver.waitUntil(count + " rows", () -> {
            list.setSelection(list.getCount() - 1);
            return list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == count;
        });
    }

    @Test
    public void tabsPageThroughTheSearchAndTheFilterChangesThem() throws Exception {
        final FlirtsActivity flirts = loginAsDavid();
        final RecyclerView grid = flirts.findViewById(R.id.recycler);
        // Clara, the 35 extras and Greta on the days she is within five years of David: a page of
        // 30, then the rest once the grid's end is shown.
        final int women = age("1979-07-19") - age("1985-06-30") <= 5 ? 37 : 36;
        AppDriver.waitUntil("two pages", () -> {
            // Scrolling to the last cell on each poll triggers the next page, until the total
            // reaches the expected count.
            grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
            return grid.getAdapter().getItemCount() == women;
        });
        AppDriver.screenshot(flirts, new File("target/browse-flirts.png"));

        // The search dialog lives in a fragment tagged "search", which the wait has to find before
        // the dialog can be reached.
        shadowOf(flirts).clickMenuItem(R.id.search);
        AppDriver.waitUntil("the search dialog",
                () -> flirts.getSupportFragmentManager().findFragmentByTag("search") != null);
        final android.app.Dialog dialog = ((SearchDialogFragment) flirts.getSupportFragmentManager()
                .findFragmentByTag("search")).getDialog();
        ((android.widget.RadioGroup) dialog.findViewById(R.id.gender_group)).check(R.id.gender_both);
        ((android.widget.NumberPicker) dialog.findViewById(R.id.age_from)).setValue(age("1998-04-12") + 1);
        ((android.widget.NumberPicker) dialog.findViewById(R.id.age_to)).setValue(20);
        ((android.widget.CheckBox) dialog.findViewById(R.id.online_check)).setChecked(true);
        // The search starts a new grid screen with the filter; follow launches it so the results
        // can be read.
        dialog.findViewById(R.id.search_btn).performClick();
        final FlirtsActivity searched = AppDriver.follow(FlirtsActivity.class);
        // Online, 20 to a year past Anna's age, any gender: Anna and Eva; Felix is offline, Ben
        // more than four years older than Anna.
        AppDriver.waitUntil("the new results", () -> AppDriver.screenText(searched).contains("Eva, "));
        final String text = AppDriver.screenText(searched);
        assertTrue(text, text.contains("Anna, "));
        assertFalse(text, text.contains("Felix") || text.contains("Clara") || text.contains("Extra"));
    }

    @Test
    public void aPendingScreenIsRoutedAndAPaidListOpensThePaywall() throws Exception {
        loginAsDavid();
        final AppState state = App.getInstance().getAppState();
        // With "favourites" pending, opening the grid must forward to that list at once and clear
        // the pending value.
        state.setPendingScreen("favourites");
        final FlirtsActivity flirts = open(FlirtsActivity.class);
        assertEquals(FavoritesActivity.class.getName(), nextStarted(flirts).getComponent().getClassName());
        assertNull(state.getPendingScreen());

        // david has likers but no access to them.
        state.setPendingScreen("likers");
        // David has no access to likers, so this time the grid shows the paywall and starts no
        // other screen.
        final FlirtsActivity paywalled = open(FlirtsActivity.class);
        waitForPaywall(paywalled);
        assertNull(shadowOf(paywalled).getNextStartedActivity());
    }

    @Test
    public void theRandomPaywallIsOfferedOncePerScreen() throws Exception {
        loginAsDavid();
        final ActivityController<FlirtsActivity> controller =
                Robolectric.buildActivity(FlirtsActivity.class).setup();
        waitForPaywall(controller.get());
        controller.get().getSupportFragmentManager().beginTransaction()
                .remove(controller.get().getSupportFragmentManager().findFragmentByTag("payments"))
                .commitNow();
        // After pause and resume, the waitUntil that always returns true just runs the looper
        // once, so any paywall posted on resume would already exist.
        controller.pause().resume();
        AppDriver.waitUntil("a settled screen", () -> true);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("payments"));
    }

    @Test
    public void theGalleryLikesAndFavouritesOnTheServerAndOpensEachSection() throws Exception {
        final FlirtsActivity flirts = loginAsDavid();
        // With the tip counter at 3 the gallery shows no swipe tip and leaves the count unchanged.
        App.getInstance().setNumUserSwipeTips(3);
        final RecyclerView grid = flirts.findViewById(R.id.recycler);
        // The first cell has to be bound before it can be clicked, and it opens the gallery on the
        // first grid entry.
        AppDriver.waitUntil("the grid", () -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        final UsersGalleryActivity gallery = AppDriver.follow(UsersGalleryActivity.class);
        AppDriver.waitUntil("Clara's profile", () -> AppDriver.screenText(gallery).contains("New in town"));
        assertFalse(AppDriver.screenText(gallery).contains("Swipe left"));
        assertEquals(3, App.getInstance().getNumUserSwipeTips());

        gallery.findViewById(R.id.like_btn).performClick();
        gallery.findViewById(R.id.favorite_btn).performClick();
        // The wait asks Clara's own lists on the server, so it passes only once the app has sent
        // both the like and the favourite.
        AppDriver.waitUntil("the like on the server", () -> claraSees(Endpoint.LIKERS_URL, "David")
                && claraSees(Endpoint.FAVOURITES_WHO_ME, "David"));
        AppDriver.screenshot(gallery, new File("target/browse-gallery.png"));

        // This is the same like_btn as a Checkable, so its checked state can be forced and read
        // back.
        final android.widget.Checkable like = gallery.findViewById(R.id.like_btn);
        gallery.findViewById(R.id.like_btn).performClick();
        AppDriver.waitUntil("the unlike", () -> !claraSees(Endpoint.LIKERS_URL, "David"));
        // A button out of step with the profile: the click only brings it back, nothing is sent.
        like.setChecked(true);
        gallery.findViewById(R.id.like_btn).performClick();
        // The always-true wait lets any request or state change from the click run before the
        // checks.
        AppDriver.waitUntil("a settled screen", () -> true);
        assertFalse(like.isChecked());
        assertFalse(claraSees(Endpoint.LIKERS_URL, "David"));

        // The two arrays go together: each button must start UserActivity with the section name at
        // the same index.
        final int[] buttons = {R.id.chat_btn, R.id.gifts_btn, R.id.photos_btn, R.id.info_btn};
        final String[] sections = {"CHAT", "GIVE_GIFT", "PHOTOS", "DETAILS"};
        for (int i = 0; i < buttons.length; i++) {
            // The gallery's pending flag is cleared before each click, so each button is pressed
            // with the flag set as it was for the first.
            gallery.pending.set(false);
            gallery.findViewById(buttons[i]).performClick();
            final Intent intent = nextStarted(gallery);
            assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(sections[i], intent.getStringExtra("section"));
        }
    }

    @Test
    public void theDetailsSectionShowsWhatTheUserFilledIn() throws Exception {
        loginAsDavid();
        UserActivity.start(RuntimeEnvironment.getApplication(), 1, UserActivity.FragmentTag.DETAILS);
        final UserActivity anna = AppDriver.follow(UserActivity.class);
        AppDriver.waitUntil("anna's details", () -> AppDriver.screenText(anna).contains("Interests"));
        AppDriver.screenshot(anna, new File("target/browse-details.png"));
        // The ages follow the date; the rows after the name do not.
        assertEquals("Coffee first\nLocation: Los Angeles, United States\nHeight, cm: 168\n"
                + "About me: Likes hiking and jazz.\nSmoking: No\nInterests: Music, Travel",
                ((android.widget.TextView) anna.findViewById(R.id.details)).getText().toString()
                        .replaceFirst("^Anna, \\d+\n", ""));

        UserActivity.start(RuntimeEnvironment.getApplication(), 100, UserActivity.FragmentTag.DETAILS);
        final UserActivity extra = AppDriver.follow(UserActivity.class);
        final android.widget.TextView details = extra.findViewById(R.id.details);
        AppDriver.waitUntil("the profile", () -> details.getText().length() > 0);
        // Extra users were seeded with a city but no other details, so the section shows only the
        // name, the age and the location.
        assertTrue(details.getText().toString(), details.getText().toString()
                .matches("Extra0, \\d+\nLocation: San Francisco, United States"));
    }

    @Test
    public void theListsShowWhatTheServerHolds() throws Exception {
        loginAsDavid();
        final FavoritesActivity favorites = open(FavoritesActivity.class);
        final ListView favoriteList = favorites.findViewById(R.id.list);
        // Thirty-five loaded rows with 35 distinct ids show that paging returned every favourite
        // once, with no repeats.
        loadAll(favoriteList, 35);
        final HashSet<Object> distinct = new HashSet<>();
        for (int i = 0; i < 35; i++) {
            distinct.add(((app.inbox.UserProfile) favoriteList.getItemAtPosition(i)).getId());
        }
        assertEquals(35, distinct.size());
        // Not premium: the who-favourited-me button opens the paywall.
        favorites.findViewById(R.id.who_fav_me_btn).performClick();
        waitForPaywall(favorites);

        final WhoFavoriteMeActivity followers = open(WhoFavoriteMeActivity.class);
        AppDriver.waitUntil("anna", () -> AppDriver.screenText(followers).contains("Anna, "));
        final ListView followerList = followers.findViewById(R.id.list);
        // Clicking the first follower must open the gallery.
        followerList.performItemClick(followerList.getChildAt(0), 0, 0);
        assertEquals(UsersGalleryActivity.class.getName(), nextStarted(followers).getComponent().getClassName());

        final LikersActivity likers = open(LikersActivity.class);
        AppDriver.waitUntil("anna", () -> AppDriver.screenText(likers).contains("Anna, "));

        // Not paid: the guests list ends empty, and its button goes to the search.
        final GuestsActivity unpaid = open(GuestsActivity.class);
        // Without a paid guests service the list ends empty, and its button must send the user to
        // the grid.
        AppDriver.waitUntil("the empty list",
                () -> AppDriver.screenText(unpaid).contains("Nobody has visited"));
        unpaid.findViewById(R.id.empty_btn).performClick();
        assertEquals(FlirtsActivity.class.getName(), nextStarted(unpaid).getComponent().getClassName());
    }

    @Test
    public void onlyTheGuestsTheCounterHoldsAreMarkedLimited() throws Exception {
        // This visit happens before the login, so the guest counter already holds it when the
        // session starts.
        as("clara", Endpoint.PROFILE_URL, "userId=4");
        loginAsDavid();
        final boolean[] paid = new boolean[1];
        // Service 1 is ordered through the app's API client; the callback only records success, so
        // the wait below ends once the order is done.
        App.getApiClient().orderPaymentService(1, new ActivityRequestCallback(open(FavoritesActivity.class)) {
            @Override
            protected void onSuccess(app.api.Request request, app.api.Response response) {
                paid[0] = true;
            }
        });
        AppDriver.waitUntil("the guests service", () -> paid[0]);
        assertEquals(1, App.getInstance().getSessionState().getGuests());
        // A visit after the login is not counted yet: of two guests only the first is marked.
        as("ben", Endpoint.PROFILE_URL, "userId=4");
        final GuestsActivity guests = open(GuestsActivity.class);
        final ListView list = guests.findViewById(R.id.list);
        loadAll(list, 2);
        AppDriver.screenshot(guests, new File("target/browse-guests.png"));
        assertTrue(((GuestsRequest.GuestEntry) list.getItemAtPosition(0)).isLimited());
        assertFalse(((GuestsRequest.GuestEntry) list.getItemAtPosition(1)).isLimited());
    }

    @Test
    public void theNewsfeedShowsPhotosAndEverythingAndFollowsLinksOrOpensTheGallery() throws Exception {
        loginAsDavid();
        final NewsfeedActivity feed = open(NewsfeedActivity.class);
        AppDriver.waitUntil("clara's photos", () -> AppDriver.screenText(feed).contains("Added a photo"));
        AppDriver.screenshot(feed, new File("target/browse-feed.png"));
        final androidx.viewpager.widget.ViewPager pager = feed.findViewById(R.id.fragment_pager);
        // The second tab holds all events; row 0 carries the premium link and row 1 the unknown
        // one, which falls back to the gallery.
        pager.setCurrentItem(1);
        AppDriver.waitUntil("a registration", () -> AppDriver.screenText(feed).contains("Joined Mellenia"));
        final ListView list = pager.getChildAt(1).findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(PremiumActivity.class.getName(), nextStarted(feed).getComponent().getClassName());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(UsersGalleryActivity.class.getName(), nextStarted(feed).getComponent().getClassName());

        // Scrolled down, the bubble (the tab's last child; rows hold other views of its id) shows
        // the date of the row under it.
        final android.widget.TextView when = (android.widget.TextView)
                ((android.view.ViewGroup) pager.getChildAt(1)).getChildAt(1);
        // After a jump to the end, the loop finds the first visible row whose bottom reaches the
        // bubble's offset, or stops at the last one. It adds that index to the first visible
        // position to get the item, and the bubble must show that item's date as formatElapsed
        // writes it.
        AppDriver.waitUntil("the bubble on the row under it", () -> {
            list.setSelection(list.getCount() - 1);
            final int y = (int) when.getTranslationY();
            int row = 0;
            while (row < list.getChildCount() - 1 && list.getChildAt(row).getBottom() < y)
                row++;
            final Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + row);
            return y > 0 && App.getInstance().formatElapsed(((app.inbox.BuzzEvent) item).getDate())
                    .contentEquals(when.getText());
        });
    }

    @Test
    public void lookAtMeShowsItsUsersAndSellsAPlace() throws Exception {
        loginAsDavid();
        final LookAtMeActivity screen = open(LookAtMeActivity.class);
        AppDriver.waitUntil("anna", () -> AppDriver.screenText(screen).contains("Anna, "));
        // Buying a place from this screen must open the paywall instead of completing the
        // purchase.
        screen.findViewById(R.id.look_at_me_btn).performClick();
        waitForPaywall(screen);
    }

    @Test
    public void votesMakeAMatchThatOpensTheGallery() throws Exception {
        // Clara votes yes on david before he logs in, so she appears in his likes and a yes from
        // him makes a match.
        as("clara", Endpoint.WANT_DATE_VOTE_URL, "userId=4&wantDate=yes");
        loginAsDavid();
        final WantDateLikesActivity likes = open(WantDateLikesActivity.class);
        AppDriver.waitUntil("clara", () -> AppDriver.screenText(likes).contains("Clara"));

        final WantDateListActivity screen = open(WantDateListActivity.class);
        // The encounters tip fragment must be present as soon as the screen opens.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("encountersTip"));
        AppDriver.waitUntil("anna to vote on", () -> AppDriver.screenText(screen).contains("Anna, "));
        screen.findViewById(R.id.vote_no_btn).performClick();
        AppDriver.waitUntil("clara to vote on", () -> AppDriver.screenText(screen).contains("Clara, "));
        screen.findViewById(R.id.vote_yes_btn).performClick();
        final ListView list = screen.findViewById(R.id.list);
        // Anna got a no and Clara a yes, so the list should end with exactly one match, footers
        // not counted.
        AppDriver.waitUntil("the match", () -> list.getCount() - list.getFooterViewsCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(UsersGalleryActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }
}
