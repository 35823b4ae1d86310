/*
 * Exercises the paid parts of the app for a seeded logged-in user: sending gifts, paging the gift
 * catalogue and the received gifts, the money and premium screens, the per-feature payment dialogs
 * and the paywall in front of paid lists. Helpers find a view by its exact text, click its nearest
 * clickable ancestor, confirm the latest alert and gather the visible text of a dialog, so
 * assertions compare what the user would see. Balances are read from UserSession after each step.
 * After every test, reseed restarts the server and turns store approval off, so each test begins
 * from the default seed.
 */
package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.api.Plan;
import app.inbox.GiftEvent;
import app.inbox.UserProfile;
import app.requests.GiftsRequest;
import app.ui.PaymentFeature;
import app.ui.UserSession;
import stubserver.StubServer;

/**
 * Gifts, points, premium and the paid features, through the app's own screens against the
 * stand-in server; the store stand-in answers unpaid unless a test approves a purchase.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentsTest extends ServerTest {

    /** Each test starts from the seed: the server is started anew on the same port. */
    @After
    public void reseed() throws Exception {
        // Approval is switched through a static call, so a test that turned it on would otherwise
        // leave it on for the next one.
        BillingClient.approvePurchases(false);
        server.stop();
        // The greedy pattern drops everything up to the last colon, so a URL ending in :8080 gives
        // 8080, and the new server answers at the address the app already uses.
        server = StubServer.start(Integer.parseInt(server.getUrl().replaceAll(".*:", "")),
                StubServer.DEFAULT_SEED, 1000);
    }

    private static UserSession loginAs(String login, String password) throws Exception {
        // Returns the session that waitForPriceLists hands back, so each test starts only once the
        // price lists are there.
        AppDriver.logIn(login, password);
        return AppDriver.waitForPriceLists();
    }

    private static <T extends Activity> T open(Class<T> screen, String key, long id) {
        // The id goes in as a long extra, so the screen must read it with getLongExtra.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra(key, id);
        return AppDriver.launch(screen, intent);
    }

    /** The view showing exactly that text, or null. */
    private static View find(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches,
        // while a prefix or substring does not.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        // The search is depth-first in child order, so when the same text appears twice, the
        // earliest one in layout order is returned.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the view showing the text, or the cell holding it. */
    private static void tap(View root, String text) {
        // The text must be on screen: a null from find makes the loop throw. The walk climbs to
        // the first view with a click listener, such as the cell around a label.
        View view = find(root, text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        // performClick returns true only when a listener handled the click.
        assertTrue(view.performClick());
    }

    private static void tap(Activity screen, String text) {
        tap(screen.getWindow().getDecorView(), text);
    }

    /** The visibility of the discount badge in the row of that package. */
    private static int badge(ViewGroup rows, String points) {
        // Climbs from the label to the direct child of rows, which is that package's whole row;
        // searching R.id.plan from rows itself would return the first row's badge.
        View row = find(rows, points);
        while (row.getParent() != rows)
            row = (View) row.getParent();
        return row.findViewById(R.id.plan).getVisibility();
    }

    private static void confirm() {
        // Presses the positive button of the most recent alert, the confirmation shown after a tap
        // that spends points.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Dialog paymentsDialog(Activity screen, PaymentFeature feature) {
        // The cast needs the screen to be a FlirtsActivity at runtime.
        PaymentsDialogFragment.show((FlirtsActivity) screen, feature);
        // The latest dialog may still be an earlier one; only the avatars header shows that the
        // payments dialog's content is built.
        AppDriver.waitUntil("the payments dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.avatars_header) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog) {
        final StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible view is skipped together with its whole subtree, so hidden rows and banners
        // stay out of the text; each visible TextView adds its text and a newline.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void aGiftTheBalanceCoversIsOrderedAndShownToItsReceiver() throws Exception {
        // The user starts with 30 points, which covers the 10-point gift but not the 150-point
        // one.
        final UserSession session = loginAs("ben", "ben123");
        assertEquals(30, session.getLimit());
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class);
        intent.putExtra("userId", 1L);
        intent.putExtra("section", "GIVE_GIFT");
        final UserActivity anna = AppDriver.launch(UserActivity.class, intent);
        // The four prices must appear in this order, one per line, in the screen text.
        AppDriver.waitUntil("the catalogue", () -> AppDriver.screenText(anna).contains("10\n25\n40\n150"));
        AppDriver.screenshot(anna, new File("target/gifts.png"));

        // tap finds the label 10 and clicks its gift cell, and confirm accepts the spend; 30 - 10
        // leaves the 20 awaited below.
        tap(anna, "10");
        confirm();
        AppDriver.waitUntil("the balance to drop", () -> session.getLimit() == 20);

        // Opens the gifts received by contact 1, the receiver, where the sender's name and a note
        // must appear.
        final ViewGiftsActivity gifts = open(ViewGiftsActivity.class, "contactId", 1);
        AppDriver.waitUntil("the gift in Anna's list",
                () -> AppDriver.screenText(gifts).contains("Ben\nsent you a gift"));
    }

    /**
     * Selecting the last item asks for more; the list counts as fully loaded once no footer view
     * is left.
     */
    private static void scrollToEnd(ListView list) {
        AppDriver.waitUntil("the list's end", () -> {
            list.setSelection(list.getCount() - 1);
            return list.getFooterViewsCount() == 0;
        });
    }

    @Test
    public void theCatalogueAndTheReceivedGiftsPageWithoutRepeats() throws Exception {
        // 39 gifts (pages of 30) costing a point each, 25 of them then sent to Anna (pages of 20).
        final JSONObject seed = AppDriver.seed();
        // The seed already has 4 gifts, so 35 more give 39: a full page of 30 and a second page of
        // 9.
        for (int i = 0; i < 35; i++)
            seed.getJSONArray("gifts").put(new JSONObject().put("id", 100 + i).put("price", 1));
        server.stop();
        // Restarting on the same port keeps the app's address valid while the new seed takes
        // effect.
        server = AppDriver.startServer(Integer.parseInt(server.getUrl().replaceAll(".*:", "")), seed);
        loginAs("ben", "ben123");
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class);
        intent.putExtra("userId", 1L);
        intent.putExtra("section", "GIVE_GIFT");
        final UserActivity anna = AppDriver.launch(UserActivity.class, intent);
        final Set<Object> seen = new HashSet<>();
        final ListView grid = anna.findViewById(R.id.list);
        scrollToEnd(grid);
        // 39 gifts in rows of 3 make 13 rows; this is the count of the header-wrapping adapter,
        // read once the footer is gone.
        assertEquals(13, grid.getAdapter().getCount()); // 39 gifts in rows of 3
        // The wrapped adapter yields gifts by index rather than rows; 39 distinct ids show that
        // the second page neither repeats nor drops any gift of the first.
        for (int i = 0; i < 39; i++)
            seen.add(((GiftsRequest.Gift) ((HeaderViewListAdapter) grid.getAdapter())
                    .getWrappedAdapter().getItem(i)).getId());
        assertEquals(39, seen.size());

        // A one-element array lets the callbacks, which run later inside the anonymous class,
        // raise the count.
        final int[] sent = new int[1];
        // Gifts 100 to 124 cost one point each, so the balance of 30 covers all 25; the orders are
        // issued in a loop without waiting for each other.
        for (int i = 0; i < 25; i++)
            anna.api.orderGift(1, 100 + i, new ActivityRequestCallback(anna) {
                @Override
                protected void onSuccess(app.api.Request request, app.api.Response response) {
                    sent[0]++;
                }
            });
        AppDriver.waitUntil("25 gifts sent", () -> sent[0] == 25);
        final ViewGiftsActivity received = open(ViewGiftsActivity.class, "contactId", 1);
        final ListView list = received.findViewById(R.id.list);
        scrollToEnd(list);
        seen.clear();
        // Each received gift is told apart by its image URL; 25 distinct ones over pages of 20
        // mean the second page of 5 repeats none of the first.
        for (int i = 0; i < list.getCount(); i++)
            seen.add(((GiftEvent) list.getItemAtPosition(i)).getImageUrl());
        assertEquals(25, list.getCount());
        assertEquals(25, seen.size());
    }

    @Test
    public void aGiftTheBalanceDoesNotCoverOpensTheMoneyScreenWithItsCost() throws Exception {
        final UserSession session = loginAs("ben", "ben123");
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class);
        intent.putExtra("userId", 1L);
        intent.putExtra("section", "GIVE_GIFT");
        final UserActivity anna = AppDriver.launch(UserActivity.class, intent);
        // Waits only for the dearest gift; at 150 points it exceeds the balance of 30.
        AppDriver.waitUntil("the catalogue", () -> AppDriver.screenText(anna).contains("150"));

        tap(anna, "150");
        confirm();
        // Instead of ordering, the app moves to the money screen, which states the current balance
        // and the gift's cost.
        final MoneyActivity money = AppDriver.follow(MoneyActivity.class);
        assertTrue(AppDriver.screenText(money).startsWith("30 points\nYou need 150 points for this."));
        // Nothing was charged.
        assertEquals(30, session.getLimit());
    }

    @Test
    public void moneyScreenListsThePackagesAndAPurchaseStaysUnpaidUntilTheStoreApproves() throws Exception {
        // This user starts with 120 points.
        final UserSession session = loginAs("anna", "anna123");
        final MenuActivity menu = AppDriver.launch(MenuActivity.class, new Intent());
        AppDriver.click(menu, R.id.money_btn);
        final MoneyActivity money = AppDriver.follow(MoneyActivity.class);
        // A cost of 0 keeps the banner hidden; the free-points row comes first.
        assertEquals("120 points\nFree points\nMore\n100 points\n$0.99\n500 points\n+50 bonus\n$3.99\n"
                + "1500 points\nBonus\n\"+300 points\"\n\"a free rose\"\n$9.99\n",
                AppDriver.screenText(money).replace("Mellenia\n", ""));
        AppDriver.screenshot(money, new File("target/money.png"));
        // The package rows are the direct children of this layout, the level that badge climbs to.
        final LinearLayout rows = money.findViewById(R.id.content);
        // The badge shows only for a listed discount.
        assertEquals(View.GONE, badge(rows, "100 points"));
        assertEquals(View.VISIBLE, badge(rows, "500 points"));
        assertEquals(View.VISIBLE, badge(rows, "1500 points"));
        // The store answers unpaid by default, so the first tap ends in the refusal message and
        // the balance stays at 120.
        tap(money, "$0.99");
        AppDriver.waitUntil("the store's refusal",
                () -> AppDriver.screenText(money).contains("The purchase did not go through."));
        assertEquals(120, session.getLimit());

        // With approval on, the 100-point package is credited: 120 + 100 gives the 220 awaited.
        BillingClient.approvePurchases(true);
        tap(money, "$0.99");
        AppDriver.waitUntil("the credited purchase", () -> session.getLimit() == 220);
        // The offerwall stand-in never connects, so the free-points row shows nothing.
        tap(money, "More");
    }

    @Test
    public void moneyForAContactTakesThePricesFromTheServerWithoutTheFreeRow() throws Exception {
        loginAs("ben", "ben123");
        // Passing a contact makes the money screen load its prices from the server, and the
        // free-points row is left out.
        MoneyActivity.start(AppDriver.launch(MenuActivity.class, new Intent()), new UserProfile(1));
        final MoneyActivity money = AppDriver.follow(MoneyActivity.class);
        AppDriver.waitUntil("the contact's prices", () -> AppDriver.screenText(money).contains("$9.99"));
        assertFalse(AppDriver.screenText(money).contains("Free points"));
    }

    @Test
    public void premiumListsItsOptionsWithTheirPeriodsAndStaysUnpaid() throws Exception {
        final UserSession session = loginAs("anna", "anna123");
        final MenuActivity menu = AppDriver.launch(MenuActivity.class, new Intent());
        PremiumActivity.start(menu, false, 0);
        final PremiumActivity premium = AppDriver.follow(PremiumActivity.class);
        // Only premium options; 1 and 3 months have their formats.
        assertEquals("Get Premium: see who likes you, check messages and more\n"
                        + "1 month\n$0.17 per day\n$4.99 a month\n-20%\n3 months\n$0.13 per day\n$11.99 for 3 months\n",
                AppDriver.screenText(premium).replace("Mellenia\n", ""));
        AppDriver.screenshot(premium, new File("target/premium.png"));

        // Tapping the monthly option starts a store purchase, which is refused, so the user does
        // not become premium.
        tap(premium, "$4.99 a month");
        AppDriver.waitUntil("the store's refusal",
                () -> AppDriver.screenText(premium).contains("The purchase did not go through."));
        assertFalse(session.getUser().isPremium());
    }

    @Test
    public void eachFeatureDialogShowsItsCountServiceAndStoreRows() throws Exception {
        loginAs("anna", "anna123");
        // The dialogs are opened in turn on this one screen; paymentsDialog returns the latest
        // dialog, so each assertion reads the one just shown.
        final Activity flirts = AppDriver.launch(FlirtsActivity.class, new Intent());
        // The whole text is compared, so any added, removed or reordered visible view in this
        // dialog breaks the assertion.
        assertEquals("Who visited me\n0 users visited your profile\nSee everyone who visited your profile.\n"
                + "50 points: 30 days\n1 month\n$1.99\n$0.07\nBuy\nGet Premium\n",
                dialogText(paymentsDialog(flirts, PaymentFeature.VIEW_GUESTS)));
        assertTrue(dialogText(paymentsDialog(flirts, PaymentFeature.VIEW_FAV_ME))
                .startsWith("Who added me to favourites\n1 users added you to favourites\n"));
        assertTrue(dialogText(paymentsDialog(flirts, PaymentFeature.VIEW_LIKERS))
                .startsWith("Who likes me\n2 users like you\n"));
        assertTrue(dialogText(paymentsDialog(flirts, PaymentFeature.VIEW_LIKES_ME_WANT_DATE))
                .contains("See everyone who wants a date with you.\n40 points: 30 days\nGet Premium\n"));
        // Look-at-me has no avatars and no premium footer.
        assertEquals("Look at me\n\n0Put your photo at the top for other users, for 30 points.\n30 points: 1 day\n",
                dialogText(paymentsDialog(flirts, PaymentFeature.LOOK_AT_ME)));
    }

    @Test
    public void theMenuOpensAPaidListThroughThePaywallUntilItIsBought() throws Exception {
        final UserSession session = loginAs("anna", "anna123");
        final MenuActivity menu = AppDriver.launch(MenuActivity.class, new Intent());
        // The menu shows the balance of 120 before anything is bought.
        assertEquals("120", ((TextView) menu.findViewById(R.id.money)).getText().toString());
        // Without guests access, the entry leads to the flirts screen with the guests paywall on
        // top.
        AppDriver.click(menu, R.id.menu_guests);
        AppDriver.follow(FlirtsActivity.class);
        AppDriver.waitUntil("the paywall", () -> ShadowDialog.getLatestDialog() != null
                && dialogText(ShadowDialog.getLatestDialog()).startsWith("Who visited me\n"));
        // Buying the 50-point service leaves 120 - 50 = 70 and sets the guests access flag on the
        // session.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "50 points: 30 days");
        confirm();
        AppDriver.waitUntil("the flag and the charge",
                () -> session.getUser().hasGuestsAccess() && session.getLimit() == 70);

        final MenuActivity again = AppDriver.launch(MenuActivity.class, new Intent());
        assertEquals("70", ((TextView) again.findViewById(R.id.money)).getText().toString());
        // With access, the same entry now passes through the flirts screen on to the guests list.
        AppDriver.click(again, R.id.menu_guests);
        AppDriver.follow(FlirtsActivity.class);
        AppDriver.follow(GuestsActivity.class);
    }

    @Test
    public void whoFavouritedMeOpensForPremiumAndOnceTheServiceIsBought() throws Exception {
        final UserSession session = loginAs("anna", "anna123");
        final FavoritesActivity favourites = AppDriver.launch(FavoritesActivity.class, new Intent());
        // Premium alone opens the list with no paywall; the flag is set only on the local session.
        session.getUser().setPremium(true);
        AppDriver.click(favourites, R.id.who_fav_me_btn);
        AppDriver.follow(WhoFavoriteMeActivity.class);

        // Without premium or the service the button shows the paywall; buying the 40-point service
        // leaves 120 - 40 = 80, and the next tap opens the list.
        session.getUser().setPremium(false);
        final FavoritesActivity again = AppDriver.launch(FavoritesActivity.class, new Intent());
        AppDriver.click(again, R.id.who_fav_me_btn);
        AppDriver.waitUntil("the paywall", () -> ShadowDialog.getLatestDialog() != null
                && dialogText(ShadowDialog.getLatestDialog()).startsWith("Who added me to favourites\n"));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "40 points: 30 days");
        confirm();
        AppDriver.waitUntil("the charge", () -> session.getLimit() == 80);
        AppDriver.click(again, R.id.who_fav_me_btn);
        AppDriver.follow(WhoFavoriteMeActivity.class);
    }

    @Test
    public void aServiceTheBalanceDoesNotCoverOpensTheMoneyScreen() throws Exception {
        final UserSession session = loginAs("ben", "ben123");
        final FlirtsActivity flirts = AppDriver.launch(FlirtsActivity.class, new Intent());
        final Dialog dialog = paymentsDialog(flirts, PaymentFeature.VIEW_GUESTS);
        tap(dialog.getWindow().getDecorView(), "50 points: 30 days");
        // The balance of 30 is below the 50-point price, so the app opens the money screen and
        // grants no access.
        final MoneyActivity money = AppDriver.follow(MoneyActivity.class);
        assertTrue(AppDriver.screenText(money).contains("You need 50 points for this."));
        assertFalse(session.getUser().hasGuestsAccess());
    }

    @Test
    public void thePaywallWaitsForThePlanThenShowsOnce() throws Exception {
        final UserSession session = loginAs("anna", "anna123");
        final Plan plan = session.getPlan();
        // Without a plan, the paywall for the pending likers screen cannot be built yet.
        session.setPlan(null);
        App.getInstance().getAppState().setPendingScreen("likers");
        AppDriver.launch(FlirtsActivity.class, new Intent());
        // The retry thread polls every 40 ms; some rounds pass without the plan.
        final int[] rounds = {0};
        // rounds counts calls of the condition rather than time, so the wait returns after 31 of
        // them.
        AppDriver.waitUntil("some rounds", () -> ++rounds[0] > 30);
        // The latest dialog is not yet the payments one, since it lacks the avatars header.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.avatars_header));
        // Restoring the plan lets a later retry show the likers paywall.
        session.setPlan(plan);
        AppDriver.waitUntil("the paywall",
                () -> ShadowDialog.getLatestDialog().findViewById(R.id.avatars_header) != null);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).startsWith("Who likes me\n"));
    }
}
