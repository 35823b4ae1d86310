package com.mellenia.dating;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric the way a user would, against the stand-in server: starts the
 * screens the app starts, waits for replies, reads and types on the screen.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Starts the stand-in server and points the app's settings at it; call before the app starts.
     */
    public static StubServer startServer() throws IOException {
        // Port 0 takes any free port.
        return pointAt(StubServer.start(0, StubServer.DEFAULT_SEED, 1000));
    }

    /**
     * The stand-in server's default seed, for a test to change before it starts the server.
     */
    public static JSONObject seed() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_SEED)),
                StandardCharsets.UTF_8));
    }

    /**
     * Starts the stand-in server on the port (0: any free one) with that seed and points the
     * app's settings at it.
     */
    public static StubServer startServer(int port, JSONObject seed) throws IOException {
        final File file = File.createTempFile("seed", ".json");
        // The seed file is deleted only when the JVM exits, after the server has read it.
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        return pointAt(StubServer.start(port, file.getPath(), 1000));
    }

    private static StubServer pointAt(StubServer server) {
        // These properties must be set before the app starts, or it keeps its built-in addresses.
        System.setProperty("mellenia.api.url", server.getUrl());
        System.setProperty("mellenia.giphy.url", server.getUrl());
        return server;
    }

    /**
     * Runs the main looper, letting replies from the server arrive, until the condition holds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Allows up to 15 seconds in total. Each round runs the main looper's queued work, then
        // sleeps so the server threads can answer.
        final long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs to its deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Checks once more after the deadline, so a condition that turned true during the last
        // sleep still passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * The app of the test before: its long poll is stopped once a new test starts, so it does not
     * take the new test's notifications through the shared App.getInstance().
     */
    private static App lastApp;

    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // Only a different App instance is suspended; relaunching within the same test keeps its
        // polling.
        if (lastApp != null && lastApp != App.getInstance()) {
            lastApp.suspendTracking();
        }
        lastApp = App.getInstance();
        // setup runs create, start and resume, as Android would for a new screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Waits for the app to start a screen of that class, then starts it as Android would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> screen) {
        // A one-slot array lets the lambda hand back the intent it found.
        final Intent[] next = new Intent[1];
        waitUntil("a start of " + screen.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
                    != null) {
                // Intents for other screens, or with no component, are consumed and dropped, so
                // they cannot match a later follow.
                if (intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(screen.getName())) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return launch(screen, next[0]);
    }

    /**
     * Starts each screen the app starts, until none is started for a while; returns the last.
     */
    public static Activity settle(Activity current) throws ClassNotFoundException {
        while (true) {
            // Each screen gets 3 seconds of quiet; every new start resets the wait.
            final long end = System.currentTimeMillis() + 3000;
            Intent next = null;
            while (next == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // Starts are queued both on the application and on the current activity, so both
                // queues are checked.
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) {
                    next = shadowOf(current).getNextStartedActivity();
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // An implicit intent has no component class to launch, so it also ends the run.
            if (next == null || next.getComponent() == null) {
                return current;
            }
            current = launch(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next);
        }
    }

    /**
     * Starts the app, which opens the login screen, and logs in there as typed; returns that screen.
     */
    public static LogRegActivity logIn(String login, String password) {
        launch(LogoActivity.class, new Intent(Intent.ACTION_MAIN));
        final LogRegActivity screen = follow(LogRegActivity.class);
        type(screen, R.id.login, login);
        type(screen, R.id.password, password);
        click(screen, R.id.login_btn);
        return screen;
    }

    /**
     * Waits until the login has given the session its price lists, without which a paywall does
     * not open; returns the session.
     */
    public static app.ui.UserSession waitForPriceLists() {
        final app.ui.UserSession session = App.getInstance().getSessionState();
        // All three are needed, because the session turns non-guest before the lists arrive.
        waitUntil("the session and its price lists", () -> !session.isGuest()
                && session.getItems() != null && session.getFilters() != null);
        return session;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // here.
        assertTrue(activity.findViewById(id).performClick());
    }

    /**
     * The texts a user sees on the screen, one a line.
     */
    public static String screenText(Activity activity) {
        final StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Invisible and gone subtrees are skipped, as a user would not see them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        final View root = activity.getWindow().getDecorView();
        // Before layout the root is 0 by 0, and Bitmap.createBitmap rejects sizes under 1.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
