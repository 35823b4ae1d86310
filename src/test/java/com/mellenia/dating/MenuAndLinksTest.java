/*
 * Checks navigation for a logged-in user: each menu entry and the logout start the expected
 * screen, and each in-app route given to DeepLinkRouter starts its screen, opens the payments
 * dialog, is refused, or goes out as a view intent. loginAsDavid logs in, waits for the flirts
 * screen and the price lists, then drains the intents started so far. After that, started() sees
 * only what the test's own clicks and links start. Started screens are compared by their short
 * class names, read from Robolectric's record of started activities.
 */
package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.inbox.UserProfile;

/**
 * The menu and the in-app links, for a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuAndLinksTest extends ServerTest {

    private static FlirtsActivity loginAsDavid() {
        AppDriver.logIn("david", "david123");
        final FlirtsActivity flirts = AppDriver.follow(FlirtsActivity.class);
        AppDriver.waitForPriceLists();
        // Empties the queue of recorded started intents; each nextStarted call takes one, so the
        // loop ends at the first null.
        while (nextStarted() != null) {
        }
        return flirts;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String started() {
        final Intent next = nextStarted();
        // Null means no screen was started, which lets a test assert that a link was dropped.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void theMenuShowsTheUserAndOpensEachSection() throws Exception {
        loginAsDavid();
        final MenuActivity menu = AppDriver.launch(MenuActivity.class, new Intent());
        assertTrue(AppDriver.screenText(menu).contains("David"));
        // A count of none is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.guests_count).getVisibility());
        AppDriver.screenshot(menu, new File("target/menu.png"));
        // The two arrays pair up by index; guests and likers start the same flirts screen as
        // search, and only the entry differs.
        final int[] entries = {R.id.menu_search, R.id.menu_chats, R.id.menu_newsfeed,
                R.id.menu_favorites, R.id.menu_guests, R.id.menu_likers, R.id.menu_profile};
        final String[] screens = {".FlirtsActivity", ".ChatsListActivity", ".NewsfeedActivity",
                ".FavoritesActivity", ".FlirtsActivity", ".FlirtsActivity", ".ProfileActivity"};
        for (int i = 0; i < entries.length; i++) {
            // started reads the next recorded intent in order, so a click that started none or two
            // would shift the comparison for every entry after it.
            AppDriver.click(menu, entries[i]);
            assertEquals(screens[i], started());
        }
        AppDriver.click(menu, R.id.menu_logout);
        assertEquals(".LogRegActivity", started());
        // Logging out also finishes the menu itself.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void eachKnownRouteOpensItsScreenAndOthersAreDroppedOrOpenOutside() throws Exception {
        final FlirtsActivity flirts = loginAsDavid();
        final UserProfile ben = new UserProfile();
        ben.readJson(new JSONObject("{\"@id\": 2, \"@name\": \"Ben\"}"));
        // Each route pairs a link path with the short class name of the screen it should start;
        // null marks a supported route that starts no screen.
        final String[][] routes = {{"contacts", ".ChatsListActivity"}, {"gifts", ".ViewGiftsActivity"},
                {"money", ".MoneyActivity"}, {"profile", ".ProfileActivity"},
                {"lookatme", ".LookAtMeActivity"}, {"favourites", ".FavoritesActivity"},
                {"flirts", ".FlirtsActivity"}, {"userProfile", ".UsersGalleryActivity"},
                {"flirtbuzz", ".NewsfeedActivity"}, {"premium", ".PremiumActivity"},
                {"notifications", null}};
        for (String[] route : routes) {
            final String link = "meet24://" + route[0];
            assertTrue(link, DeepLinkRouter.isSupportedLink(link));
            // The profile is passed for every route so that the userProfile route, which needs a
            // user, has one.
            DeepLinkRouter.handleLink(flirts, link, ben);
            assertEquals(link, route[1], started());
        }
        // The user route needs its user.
        DeepLinkRouter.handleLink(flirts, "meet24://userProfile", null);
        assertNull(started());
        // This route starts no screen but shows the payments dialog; executePendingTransactions
        // commits the fragment so that findFragmentByTag can see it.
        DeepLinkRouter.handleLink(flirts, "meet24://orderViewGuests", null);
        flirts.getSupportFragmentManager().executePendingTransactions();
        assertTrue(flirts.getSupportFragmentManager().findFragmentByTag("payments")
                instanceof PaymentsDialogFragment);

        // Unknown paths in the app's own scheme are reported as unsupported.
        assertTrue(!DeepLinkRouter.isSupportedLink("meet24://facebookLike")
                && !DeepLinkRouter.isSupportedLink("meet24://nowhere"));
        // A link outside the app's scheme is handed to the system as an ACTION_VIEW intent
        // carrying the same URI.
        DeepLinkRouter.handleLink(flirts, "https://example.org/help", null);
        final Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.org/help"), web.getData());
    }
}
