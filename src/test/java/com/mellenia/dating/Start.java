package com.mellenia.dating;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * The start (see the README): the app in Robolectric against the stand-in server. Launches
 * LogoActivity, follows the screens the app opens, and, given -Dlogin and -Dpassword, logs in on
 * the login screen as typed. Prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTest {

    @Test
    public void run() throws Exception {
        Activity screen = AppDriver.launch(LogoActivity.class, new Intent(Intent.ACTION_MAIN));
        // Follows the screens the app opens by itself until it stays on one.
        screen = AppDriver.settle(screen);
        final String login = System.getProperty("login");
        // The properties are used only if the login screen shows. A session that skips it ignores
        // them.
        if (login != null && screen instanceof LogRegActivity) {
            AppDriver.type(screen, R.id.login, login);
            // A missing password is typed as empty.
            AppDriver.type(screen, R.id.password, System.getProperty("password", ""));
            AppDriver.click(screen, R.id.login_btn);
            screen = AppDriver.settle(screen);
        }
        // The path is relative to the working directory.
        final File png = new File("target/screen.png");
        AppDriver.screenshot(screen, png);
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        System.out.print(AppDriver.screenText(screen));
        System.out.println("=== saved as " + png.getAbsolutePath() + " ===");
    }
}
