package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.api.Gender;
import app.inbox.UserProfile;

/**
 * The account on the login screen: registering (through the gender and birthday screens the
 * server asks for), restoring the password, and a Facebook login: cancelled, or new to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTest {

    /** Facebook keeps its token across tests of the class. */
    @After
    public void forgetFacebook() {
        // The current token is static in the SDK. Left set, it would make the next test's app
        // start log in with Facebook on its own.
        AccessToken.setCurrentAccessToken(null);
    }

    /** Waits for the app to start that screen, checks that it started no other, and starts it. */
    private static <T extends Activity> T onlyStart(Class<T> screen) {
        // Unlike AppDriver.follow, this keeps every started screen rather than dropping the
        // others, so a stray extra start fails the size check below.
        final List<Intent> started = new ArrayList<>();
        AppDriver.waitUntil("a start of " + screen.getSimpleName(), () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                started.add(next);
            return !started.isEmpty();
        });
        // Exactly one screen may have been started, and it must be the expected one.
        assertEquals(1, started.size());
        assertEquals(screen.getName(), started.get(0).getComponent().getClassName());
        return AppDriver.launch(screen, started.get(0));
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
        // Date.getYear counts from 1900, so 1990 reads as 90.
        assertEquals(1990 - 1900, App.getInstance().getSessionState().getUser().getBirthDate().getYear());

        // Registering the same login again must show the server's refusal rather than log in.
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
        // The login button starts the Facebook screen for a result; answering it with
        // RESULT_CANCELED is the user backing out.
        final Intent facebook = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        AppDriver.settle(screen);
        // A cancelled login starts no screen and leaves the app without a login.
        assertSame(screen, App.getInstance().getCurrentActivity());
        assertNull(App.getInstance().getLogin());
    }

    @Test
    public void aNewFacebookLoginAsksForGenderAndBirthdayThenMakesTheAccount() throws Exception {
        // Facebook has signed the user in; the server does not know the token yet.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-new", FacebookSdk.getApplicationId(),
                "9001", null, null, null, null, null, null, null));
        final LogRegActivity screen = loginScreen("", "");
        AppDriver.click(screen, R.id.fb_login_btn);
        // onlyStart rather than follow, so the login must lead straight to the gender screen with
        // no other screen in between.
        final ChooseGenderActivity gender = onlyStart(ChooseGenderActivity.class);
        AppDriver.click(gender, R.id.man_btn);
        final ChooseBirthdayActivity birthday = onlyStart(ChooseBirthdayActivity.class);
        ((DatePicker) birthday.findViewById(R.id.birthday)).updateDate(1988, 6, 9);
        AppDriver.click(birthday, R.id.done_btn);
        // A new account gets the first city, so the login goes on to choose the place.
        onlyStart(AutoSelectLocationActivity.class);
        final UserProfile user = App.getInstance().getSessionState().getUser();
        assertEquals(Gender.MAN, user.getPlaceholder());
        assertEquals(1988 - 1900, user.getBirthDate().getYear());

        // The next start logs in with Facebook by itself, into that account.
        assertEquals(AutoSelectLocationActivity.class, AppDriver.settle(
                AppDriver.launch(LogoActivity.class, new Intent(Intent.ACTION_MAIN))).getClass());
    }
}
