package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.args.LongArgument;
import app.args.StringArgument;

/**
 * The launcher screen. With saved credentials (or a Facebook login) it logs in through
 * LoginManager, which goes on to the next screen; without them it opens LogRegActivity. A push
 * notification's target screen and user are kept as the pending route, which FlirtsActivity
 * opens after the login.
 */
public class LogoActivity extends BaseActivity {

    public static final StringArgument TARGET_EXTRA = new StringArgument("target");
    public static final LongArgument USER_ID_EXTRA = new LongArgument("userId");

    public static void start(Context context) {
        final Intent intent = new Intent(context, LogoActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo_activity);
        startLocationTracking();
        // Only the first creation reads the intent and starts a login; a recreation does not start
        // a second one.
        if (savedInstanceState != null)
            return;

        final String target = TARGET_EXTRA.get(getIntent());
        // A launch without a target leaves any pending route as it is.
        if (!TextUtils.isEmpty(target)) {
            sessionState.setPendingScreen(target);
            sessionState.setPendingUserId(USER_ID_EXTRA.get(getIntent()));
        }

        final String login = app.getLogin();
        final String password = app.getPassword();
        // Errors go to the login screen (returnToLogin); success goes to the search screen.
        final LoginManager loginManager = new LoginManager(this, false, true, true);
        // Both are needed; with either one empty, a Facebook login is tried next.
        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
            loginManager.loginWithCredentials(login, password);
        } else if (app.isFbLogin()) {
            loginManager.loginWithFacebook(null, null);
        } else {
            LogRegActivity.start(this, false, false);
            // Finished so that back from the login screen does not return here.
            finish();
        }
    }

    /**
     * LoginManager is done: the next screen has been started.
     */
    public void onLoginFinished() {
        // The launcher is not left under the next screen.
        finish();
    }
}
