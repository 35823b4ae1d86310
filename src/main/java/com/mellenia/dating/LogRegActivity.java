package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.api.Request;
import app.api.Response;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

/**
 * Login with a login and password, or with Facebook. LoginManager shows the progress and the
 * server's errors and opens the next screen on success. The same login and password register a
 * new account or ask the server to restore the password.
 */
public class LogRegActivity extends BaseActivity {

    private EditText loginInput;
    private EditText passwordInput;
    private LoginManager loginManager;

    /**
     * @param clearTask the login screen replaces every open screen
     * @param forgetLogin the saved credentials are dropped, so the next start does not log in
     */
    public static void start(Context context, boolean clearTask, boolean forgetLogin) {
        if (forgetLogin)
            App.getInstance().saveCredentials(null, null);
        final Intent intent = new Intent(context, LogRegActivity.class);
        if (clearTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logreg_activity);
        startLocationTracking();
        loginManager = new LoginManager(this, true, true, false);

        loginInput = ViewFinder.find(this, R.id.login);
        passwordInput = ViewFinder.find(this, R.id.password);
        // Only on the first creation, so a recreation keeps what the user typed.
        if (savedInstanceState == null && app.getLogin() != null)
            loginInput.setText(app.getLogin());

        ViewFinder.find(this, R.id.login_btn).setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View view) {
                // An empty login is sent as typed; the server's error is shown like any other.
                loginManager.loginWithCredentials(loginInput.getText().toString().trim(),
                        passwordInput.getText().toString());
                // Releases the guard once LoginManager has the login and shows its own progress.
                clearPending();
            }
        });
        ViewFinder.find(this, R.id.register_btn).setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View view) {
                register(createRegistrationData(true, loginInput.getText().toString().trim(),
                        passwordInput.getText().toString()));
            }
        });
        ViewFinder.find(this, R.id.restore_btn).setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View view) {
                // A password restore sends only the login; the password field is not read.
                api.restorePassword(createRegistrationData(false,
                        loginInput.getText().toString().trim(), null),
                        new ActivityRequestCallback(LogRegActivity.this, true) {
                            @Override
                            protected void onSuccess(Request request, Response response) {
                                MediaUtils.showSnackbarText(activity, getString(R.string.password_restored));
                            }
                        });
            }
        });
        ViewFinder.find(this, R.id.fb_login_btn).setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View view) {
                // Facebook login starts with no extra arguments.
                loginManager.loginWithFacebook(null, null);
                clearPending();
            }
        });
    }
}
