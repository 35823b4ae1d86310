package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.requests.LongPollRequest;
import app.ui.PaymentFeature;
import app.ui.UserSession;

/**
 * The long poll as a logged-in user meets it: what another user does on the stand-in server
 * reaches the current screen and the menu; each kind of notification does what LongPollManager
 * says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LongPollTest extends ServerTest {

    /** A form call of another user (its session cookie), as its own app would send it. */
    private static String call(String[] session, String path, String form) throws Exception {
        // Posts a form as another user. session[0] carries the cookie between calls and is null
        // until that user logs in.
        final HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (session[0] != null) {
            c.setRequestProperty("Cookie", session[0]);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        final String cookie = c.getHeaderField("Set-Cookie");
        if (cookie != null) {
            // Only the name=value pair goes back in the Cookie header; the attributes after ";"
            // are dropped.
            session[0] = cookie.split(";")[0];
        }
        // HttpURLConnection throws here on an error status, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static FlirtsActivity loginAsDavid() {
        AppDriver.logIn("david", "david123");
        return AppDriver.follow(FlirtsActivity.class);
    }

    /**
     * The new likers david's count goes on from once the random paywall that his login may open
     * (he has a liker, maybe a guest, and no access) is done with the server: the likers one
     * clears them on the server when its likers come back, so this waits for that. The paywall
     * opens as the screen resumes, or not at all while the prices, loaded beside the login, are
     * not there.
     */
    private static int newLikersPastThePaywall(FlirtsActivity flirts) {
        // Runs the queued main-thread work, so a paywall opened as the screen resumes is added
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment paywall = (DialogFragment) flirts.getSupportFragmentManager().findFragmentByTag("payments");
        // With no paywall, or one for another feature, the session's count is the baseline.
        if (paywall == null || PaymentsDialogFragment.serviceKey.get(paywall.getArguments()) != PaymentFeature.VIEW_LIKERS) {
            return App.getInstance().getSessionState().getLikersNew();
        }
        final ImageView first = (ImageView) ((ViewGroup) paywall.getDialog().findViewById(R.id.avatars_container))
                .getChildAt(0);
        // Once the first avatar shows, the paywall's likers have come back and the server has
        // cleared them, so the baseline is 0.
        AppDriver.waitUntil("the paywall's likers", () -> first.getDrawable() != null);
        return 0;
    }

    /** Hands the manager a poll reply as the server would send it. */
    private static void deliver(String json) throws Exception {
        final LongPollRequest reply = new LongPollRequest();
        reply.parse(new JSONObject(json));
        final LongPollManager manager = new LongPollManager();
        manager.onResponse(null, reply);
        // The reply restarts this manager's poll; it is not the app's, so it stops here.
        manager.stopPolling();
    }

    /**
     * Robolectric queues started activities; each call takes the next one and returns null once
     * the queue is empty.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void anotherUsersVisitLikeAndMessageReachTheScreenAndTheMenu() throws Exception {
        final FlirtsActivity flirts = loginAsDavid();
        final UserSession session = App.getInstance().getSessionState();
        final int likersNew = newLikersPastThePaywall(flirts);
        // Ben's session cookie, null until his login below.
        final String[] ben = {null};
        call(ben, "/login", "login=ben&password=ben123");
        // User 4 is the one logged in here, since the visit must show on david's screen.
        call(ben, "/profile", "userId=4");
        AppDriver.waitUntil("the visit on the screen",
                () -> AppDriver.screenText(flirts).contains("Ben visited your profile"));
        // Unliking first makes the like a fresh one, whatever the seeded data held.
        call(ben, "/unlike", "userId=4");
        call(ben, "/like", "userId=4");
        call(ben, "/wishes/add", "wishType=1");
        call(ben, "/wishes/add", "wishType=2");
        AppDriver.waitUntil("the wish on the screen",
                () -> AppDriver.screenText(flirts).contains("Ben made a wish"));
        call(ben, "/chat/send", "contactId=4&message=Hello+David");
        // The snackbars follow each other as the clock runs on.
        AppDriver.waitUntil("the message on the screen", () -> {
            // Each check moves the main looper's clock on a second, so the shown snackbar times
            // out and the next one appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return AppDriver.screenText(flirts).contains("Ben: Hello David");
        });
        // Exactly one more than the baseline: Ben's like.
        AppDriver.waitUntil("the like counted", () -> session.getLikersNew() == likersNew + 1);
        AppDriver.screenshot(flirts, new File("target/longpoll-flirts.png"));

        final MenuActivity menu = AppDriver.launch(MenuActivity.class, new Intent());
        assertEquals(Integer.toString(likersNew + 1),
                ((TextView) menu.findViewById(R.id.likers_count)).getText().toString());
        // One unread chat, from Ben's message.
        assertEquals("1", ((TextView) menu.findViewById(R.id.chats_count)).getText().toString());
    }

    @Test
    public void aLostSessionOpensTheLoginAndMaintenanceWinsOverIt() throws Exception {
        loginAsDavid();
        // Drains the activities started so far, so the next one read is the one the reply opens.
        while (nextStarted() != null) {
        }
        deliver("{\"noSession\": [{}]}");
        assertEquals(LogRegActivity.class.getName(), nextStarted().getComponent().getClassName());
        // With both in one reply, maintenance opens rather than the login.
        deliver("{\"noSession\": [{}], \"serverUnderMaintenance\": [{}]}");
        assertEquals(MaintenanceActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void servicesAndCountersChangeTheSessionAndUnknownLinksAreDropped() throws Exception {
        final FlirtsActivity flirts = loginAsDavid();
        final UserSession session = App.getInstance().getSessionState();
        deliver("{\"serviceOrdered\": [{\"@serviceName\": \"ViewGuests\"}]}");
        assertTrue(session.getUser().hasGuestsAccess());
        deliver("{\"serviceExpired\": [{\"@serviceName\": \"ViewGuests\"}]}");
        assertFalse(session.getUser().hasGuestsAccess());
        // The later counters win whatever their order; a counter left out keeps its value.
        deliver("{\"counters\": [{\"@ts\": 20, \"@likersNew\": 5},"
                + " {\"@ts\": 10, \"@likersNew\": 3, \"@guestsNew\": 7}]}");
        // The entry with ts 20 beats the one with ts 10, so likersNew is 5 and not 3; guestsNew
        // comes only from ts 10 and is 7.
        assertEquals(5, session.getLikersNew());
        assertEquals(7, session.getGuestsNew());
        // The popup's link goes nowhere known, so it is dropped; an empty removeWish must not
        // break the reply.
        deliver("{\"popupNotification\": [{\"@text\": \"Hidden\", \"@link\": \"meet24://nowhere\"}],"
                + " \"removeWish\": [{}]}");
        deliver("{\"popupNotification\": [{\"@text\": \"See who likes you\", \"@link\": \"meet24://flirts\"}]}");
        AppDriver.waitUntil("the popup", () -> AppDriver.screenText(flirts).contains("See who likes you"));
        // Checked after the later popup has shown, so the dropped one would be on the screen by
        // now.
        assertFalse(AppDriver.screenText(flirts).contains("Hidden"));
    }

    @Test
    public void aSecondLoginKeepsOnePollSoTheLogoutOpensTheLoginOnce() throws Exception {
        loginAsDavid();
        // As a tapped push does while the app runs: the app starts again and logs him in by itself.
        AppDriver.launch(LogoActivity.class, new Intent(Intent.ACTION_MAIN));
        // The prices load beside the login, so waiting for them lets the second login finish
        // before the menu opens.
        AppDriver.waitForPriceLists();
        final MenuActivity menu = AppDriver.launch(MenuActivity.class, new Intent());
        while (nextStarted() != null) {
        }
        AppDriver.click(menu, R.id.menu_logout);
        // Over a few of the stand-in's poll timeouts (a second each).
        final int[] logins = {0};
        // 3.5 s spans about three one-second poll timeouts; a second poll left running would open
        // the login again after one of them.
        final long end = System.currentTimeMillis() + 3500;
        AppDriver.waitUntil("a few poll timeouts", () -> {
            for (Intent next; (next = nextStarted()) != null; ) {
                logins[0] += next.getComponent().getClassName().equals(LogRegActivity.class.getName()) ? 1 : 0;
            }
            return System.currentTimeMillis() > end;
        });
        // Exactly one login screen proves only one poll was running.
        assertEquals(1, logins[0]);
    }

    @Test
    public void aNotificationWithNoScreenWaitsForTheNextOne() throws Exception {
        final int likersNew = newLikersPastThePaywall(loginAsDavid());
        final UserSession session = App.getInstance().getSessionState();
        // With no current screen, the visit has nowhere to show and must be held for the next
        // screen.
        App.getInstance().setCurrentActivity(null);
        final String[] ben = {null};
        call(ben, "/login", "login=ben&password=ben123");
        call(ben, "/profile", "userId=4");
        call(ben, "/unlike", "userId=4");
        call(ben, "/like", "userId=4");
        // The raised count shows the poll's reply came while no screen was set.
        AppDriver.waitUntil("the poll's reply", () -> session.getLikersNew() > likersNew);
        // The menu: a new search screen might open the paywall at random, whose note hides the visit.
        final MenuActivity next = AppDriver.launch(MenuActivity.class, new Intent());
        AppDriver.waitUntil("the queued visit", () -> {
            // Idles in 200 ms steps, so the held visit gets shown on the new screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return AppDriver.screenText(next).contains("Ben visited your profile");
        });
    }
}
