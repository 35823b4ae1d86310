/*
 * Checks app-wide behaviour that outlives one screen: restoring a session after the process was
 * killed, the stable uid, the distance and time texts, and the dialog shown when a call fails
 * without a network. The login helper signs in through AppDriver and then rebuilds the grid screen
 * under an ActivityController, so a test can save its state or feed it errors. The time texts are
 * measured against the session's server time, not the device clock.
 */
package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The app's own services: its state across a process restart, the uid, the texts it formats,
 * the no-internet dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest extends ServerTest {

    /**
     * The screen follow returns cannot be driven through its lifecycle, so a second one is built
     * from the same intent; the controller returned lets a caller save its instance state.
     */
    private static ActivityController<FlirtsActivity> loginAsDavid() {
        AppDriver.logIn("david", "david123");
        final FlirtsActivity flirts = AppDriver.follow(FlirtsActivity.class);
        return Robolectric.buildActivity(FlirtsActivity.class, flirts.getIntent()).setup();
    }

    @Test
    public void theSessionAndItsCookieComeBackAfterTheProcessWasGone() throws Exception {
        final Bundle saved = new Bundle();
        loginAsDavid().saveInstanceState(saved);
        // Through a parcel as Android keeps it; the new process starts with no cookies.
        final Parcel parcel = Parcel.obtain();
        // Writing the bundle and reading it back from position 0 (setDataPosition rewinds) proves
        // that everything saved survives parcelling; the test class loader lets the app's own
        // parcelables be read back.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Bundle restored = parcel.readBundle(getClass().getClassLoader());
        // Clearing cookies means the grid below can only load if the restored state brings the
        // session back by itself.
        App.getApiClient().clearCookies();
        // setup(restored) hands the bundle to onCreate as the saved instance state, the way
        // Android restarts a killed screen.
        final FlirtsActivity again = Robolectric.buildActivity(FlirtsActivity.class).setup(restored).get();
        assertEquals("David", App.getInstance().getSessionState().getUser().getName());
        AppDriver.waitUntil("the grid loaded with the restored session",
                () -> AppDriver.screenText(again).contains("Clara, "));
    }

    @Test
    public void uidAndTexts() {
        final App app = App.getInstance();
        final String uid = app.getUid();
        // The uid must look like 0.dddd, then five groups of one or two digits each after an
        // underscore, then an underscore and more digits; the second call must return the same
        // string.
        assertTrue(uid, uid.matches("0\\.\\d{4}(_\\d{1,2}){5}_\\d+"));
        assertEquals(uid, app.getUid());

        // Metric texts: 10 600 m rounds to "11 km" while 2 500 m keeps a decimal as "2.5 km", 1
        // 000 m stays in metres, and 100 m counts as very close.
        app.usLocale = false;
        assertEquals("11 km", app.formatDistance(10_600));
        assertEquals("2.5 km", app.formatDistance(2_500));
        assertEquals("1000 m", app.formatDistance(1_000));
        assertEquals("Very close", app.formatDistance(100));
        // US texts: 16 093 m is ten miles and prints "10.0 miles", 20 000 m prints as a whole "12
        // miles", and 805 m gives the singular "0.5 mile".
        app.usLocale = true;
        assertEquals("12 miles", app.formatDistance(20_000));
        assertEquals("10.0 miles", app.formatDistance(16_093));
        assertEquals("0.5 mile", app.formatDistance(805));
        assertEquals("Very close", app.formatDistance(160));

        // 90 minutes rounds down to "1 hour ago" and 59.5 minutes to 59; a date in the future
        // gives "Just now"; 150 000 ms ahead gives "2 minutes"; the unit "week" formats to an
        // empty string.
        final long now = app.getSessionState().getServerTime();
        assertEquals("1 hour ago", app.formatElapsed(new Date(now - 90 * 60_000L)));
        assertEquals("59 minutes ago", app.formatElapsed(new Date(now - 59 * 60_000L - 30_000)));
        assertEquals("Just now", app.formatElapsed(new Date(now + 60 * 60_000L)));
        assertEquals("1 year ago", app.formatElapsed(new Date(now - 400 * 86_400_000L)));
        assertEquals("2 minutes", app.formatMinutesUntil(new Date(now + 150_000)));
        assertEquals("3 years", app.formatUnit("year", 3));
        assertEquals("", app.formatUnit("week", 3));
    }

    @Test
    public void aFailedCallWithoutAConnectionOffersTheLogin() {
        final FlirtsActivity flirts = loginAsDavid().get();
        final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, which is what turns the error below
        // into the no-internet dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The error comes with no request and code 0, so only the missing connection decides that
        // the dialog appears.
        new ActivityRequestCallback(flirts).onError(null, 0, "Network is unreachable");
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(flirts.getString(R.string.no_internet_warn),
                shadowOf(dialog).getMessage().toString());
        // The neutral button has to lead back to the login screen; follow fails on a timeout if it
        // never starts.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppDriver.follow(LogRegActivity.class);
    }
}
