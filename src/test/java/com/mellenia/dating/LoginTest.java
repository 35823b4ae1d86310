/*
 * Drives a login through the app's screens: loginAs launches the logo screen, follows it to the
 * login-or-register screen, types the credentials and taps the login button. A correct password
 * must lead to the flirts grid, store the login on the App singleton and let the next launch skip
 * the login screen; a wrong one must show the server's message and leave the login unset.
 */
package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The start and the login, through the app's own screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

    private static Activity loginAs(String login, String password) throws Exception {
        final Activity start = AppDriver.launch(LogoActivity.class, new Intent(Intent.ACTION_MAIN));
        final LogRegActivity screen = AppDriver.follow(LogRegActivity.class);
        // The logo screen must already be finishing once it has handed over to the login screen.
        assertTrue(start.isFinishing());
        AppDriver.type(screen, R.id.login, login);
        AppDriver.type(screen, R.id.password, password);
        AppDriver.click(screen, R.id.login_btn);
        return screen;
    }

    @Test
    public void loginReachesTheFlirtsScreenAndIsKeptForTheNextStart() throws Exception {
        loginAs("david", "david123");
        final FlirtsActivity flirts = AppDriver.follow(FlirtsActivity.class);
        AppDriver.waitUntil("seeded users in the grid",
                () -> AppDriver.screenText(flirts).contains("Clara, "));
        assertEquals("david", App.getInstance().getLogin());

        // A second launch from the logo must go straight to the flirts screen, so the kept login
        // is used without typing it again.
        AppDriver.launch(LogoActivity.class, new Intent(Intent.ACTION_MAIN));
        AppDriver.follow(FlirtsActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        final Activity screen = loginAs("david", "nope");
        AppDriver.waitUntil("the server's message",
                () -> AppDriver.screenText(screen).contains("Wrong login or password"));
        assertNull(App.getInstance().getLogin());
    }
}
