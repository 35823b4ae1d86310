/*
 * Hands push messages, new push tokens and install-referrer broadcasts to the app's own service
 * and receiver, as the system would. Notifications are read back through Robolectric's shadow of
 * NotificationManager, and registrations through server.devices(). One test opens the app from a
 * notification's saved intent and follows the screens to the target. One checks how empty, broken
 * and image-bearing payloads are shown. One checks that only the first token and the referrer
 * report reach the server.
 */
package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/**
 * Push messages, a new push token and the install referrer, as the system hands them to the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest extends ServerTest {

    private static List<Notification> notifications() {
        final NotificationManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        // Gives every notification the shadow manager has recorded in this test, which is why
        // payloadRules can count them as they add up.
        return shadowOf(manager).getAllNotifications();
    }

    private static void push(String payload) {
        // Each call sets up a new service instance and sends one data entry, "payload", holding
        // the JSON text, from the sender "sender@fcm".
        Robolectric.setupService(FirebaseMessagesService.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm").addData("payload", payload).build());
    }

    @Test
    public void aPushOpensTheAppAtItsTarget() throws Exception {
        // David logs in once, so the relaunch logs him in by itself.
        AppDriver.logIn("david", "david123");
        AppDriver.follow(FlirtsActivity.class);

        push("{\"title\": \"Ben\", \"message\": \"wrote to you\", \"target\": \"contacts\"}");
        final Notification shown = notifications().get(0);
        assertEquals("Ben", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("wrote to you", shown.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one the notification's PendingIntent wraps; launching
        // LogoActivity with it stands for the user tapping the notification, and the "contacts"
        // target is expected to lead via FlirtsActivity to ChatsListActivity.
        final Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        AppDriver.launch(LogoActivity.class, open);
        AppDriver.follow(FlirtsActivity.class);
        AppDriver.follow(ChatsListActivity.class);
    }

    @Test
    public void payloadRules() throws Exception {
        push("");
        // An empty payload posts no notification at all.
        assertEquals(0, notifications().size());
        // A broken payload keeps what was read before the fault; the title falls back.
        push("{\"message\": \"half\", \"collapseKey\": 7, x}");
        final Notification plain = notifications().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                plain.extras.getString(Notification.EXTRA_TITLE));
        assertNull(plain.getLargeIcon());
        // With an image (here a seeded gift's picture), the notification waits for it and shows it.
        push("{\"title\": \"Anna\", \"message\": \"photo\", \"collapseKey\": 8,"
                + " \"imageUrl\": \"" + server.getUrl() + "/files/10002\"}");
        // The image is fetched before the notification is posted, so the test waits for the second
        // one rather than checking at once.
        AppDriver.waitUntil("the notification with its image", () -> notifications().size() == 2);
        // The notifications are searched by title instead of by index, so the check does not rely
        // on the order in which they are listed.
        for (Notification n : notifications()) {
            if ("Anna".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                assertNotNull(n.getLargeIcon());
            }
        }
    }

    @Test
    public void aNewTokenRegistersTheDeviceOnceAndAnInstallReferrerIsReported() {
        final App app = App.getInstance();
        // The server lives for the whole class, so other tests may already have added devices;
        // counting from this baseline keeps the asserts independent of test order.
        final int before = server.devices().size();
        final FirebaseMessagesService service = Robolectric.setupService(FirebaseMessagesService.class);
        service.onNewToken("token-1");
        AppDriver.waitUntil("the registration", () -> server.devices().size() == before + 1);
        assertEquals("token-1", server.devices().get(before).get("id"));
        assertEquals(app.getUid(), server.devices().get(before).get("uid"));
        service.onNewToken("token-2");
        assertEquals("token-2", app.getPushToken());

        final Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
        // Without the extra nothing changes.
        new InstallReceiver().onReceive(app, install);
        new InstallReceiver().onReceive(app, new Intent(install).putExtra("referrer", "utm_source=ads"));
        AppDriver.waitUntil("the report", () -> server.devices().size() > before + 1);
        assertEquals("utm_source=ads", app.getMarketReferrer());
        // The second token was not registered: the next registration is the referrer's.
        final Map<String, String> report = server.devices().get(before + 1);
        assertEquals("utm_source=ads", report.get("partner"));
        assertNull(report.get("id"));
        // Exactly two entries were added, token-1 and the referrer report, so neither token-2 nor
        // the broadcast without the extra reached the server.
        assertEquals(before + 2, server.devices().size());
    }
}
