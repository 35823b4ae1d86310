package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The account on the login screen: registering (through the gender and birthday screens the
 * server asks for), restoring the password, and a Facebook login with no Facebook account here.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static LogRegActivity loginScreen(String login, String password) {
        final LogRegActivity screen = AppDriver.launch(LogRegActivity.class, new Intent());
        AppDriver.type(screen, R.id.login, login);
        AppDriver.type(screen, R.id.password, password);
        return screen;
    }

    @Test
    public void registeringAsksForGenderAndBirthdayThenLogsIn() throws Exception {
        final LogRegActivity screen = loginScreen("eve", "eve123");
        AppDriver.click(screen, R.id.register_btn);
        final ChooseGenderActivity gender = AppDriver.follow(ChooseGenderActivity.class);
        AppDriver.click(gender, R.id.woman_btn);
        final ChooseBirthdayActivity birthday = AppDriver.follow(ChooseBirthdayActivity.class);
        ((DatePicker) birthday.findViewById(R.id.birthday)).updateDate(1990, 4, 17);
        AppDriver.click(birthday, R.id.done_btn);
        // A new account gets the first city, so the login goes on to choose the place.
        AppDriver.follow(AutoSelectLocationActivity.class);
        assertEquals("eve", App.getInstance().getLogin());
        assertEquals(1990 - 1900, App.getInstance().getSessionState().getUser().getBirthDate().getYear());

        final LogRegActivity again = loginScreen("eve", "other");
        AppDriver.click(again, R.id.register_btn);
        AppDriver.waitUntil("the server's message",
                () -> AppDriver.screenText(again).contains("The login eve is taken"));
    }

    @Test
    public void restoringThePasswordShowsTheServersAnswer() throws Exception {
        final LogRegActivity screen = loginScreen("ben", "");
        AppDriver.click(screen, R.id.restore_btn);
        AppDriver.waitUntil("the confirmation", () -> AppDriver.screenText(screen)
                .contains(screen.getString(R.string.password_restored)));

        final LogRegActivity unknown = loginScreen("nobody", "");
        AppDriver.click(unknown, R.id.restore_btn);
        AppDriver.waitUntil("the server's message", () -> AppDriver.screenText(unknown)
                .contains("No account with the login nobody"));
    }

    @Test
    public void facebookLoginWithoutAnAccountEndsOnTheLoginScreen() throws Exception {
        final LogRegActivity screen = loginScreen("", "");
        AppDriver.click(screen, R.id.fb_login_btn);
        final Intent facebook = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        AppDriver.settle(screen);
        assertSame(screen, App.getInstance().getCurrentActivity());
        assertNull(App.getInstance().getLogin());
    }
}
