/*
 * Wraps the Facebook login SDK behind a listener that is notified once per login attempt. register
 * must run first: it creates the CallbackManager that handleActivityResult forwards activity
 * results to, and registers this object for login outcomes. login stores the listener and reports
 * at once when a valid cached token exists; otherwise it starts the SDK login with the listed read
 * permissions. Each success, cancel or error clears the listener after notifying it, so later
 * outcomes reach no one until login is called again.
 */
package com.mellenia.dating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookAuthHelper implements FacebookCallback<LoginResult> {
    public static final String[] PERMISSIONS = {
            "public_profile"
            , "user_birthday"
            , "email"
            , "user_gender"
    };

    public interface LoginListener {
        void onSuccess(String token);
        void onCancel();
        void onError(FacebookException error);
    }

    private LoginListener listener;
    private CallbackManager callbackManager;

    protected FacebookAuthHelper() {
    }

    /**
     * Passes the token string on and drops the listener so one attempt is reported only once.
     */
    private void notifySuccess(AccessToken token) {
        if (listener != null) {
            listener.onSuccess(token.getToken());
            listener = null;
        }
    }

    /**
     * Returns the cached token string, or null when there is no token or it has expired.
     */
    public String getAccessTokenString() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired()) {
            return token.getToken();
        }
        return null;
    }

    /**
     * Needs to run before handleActivityResult, which otherwise calls into a null CallbackManager.
     */
    public void register(Context context) {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    public void login(Activity activity, LoginListener loginListener) {
        this.listener = loginListener;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A cached token is reused only if it exists, has not expired and has a non-empty string;
        // otherwise the login flow starts.
        if (accessToken != null && !accessToken.isExpired() && !TextUtils.isEmpty(accessToken.getToken())) {
            notifySuccess(accessToken);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(PERMISSIONS));
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        onLoginResult(loginResult);
    }

    /**
     * Logs the granted and declined permissions, then reports the token. Declined permissions do
     * not stop the success report.
     */
    public void onLoginResult(LoginResult loginResult) {
        Log.d("Facebook", "Facebook login success:");
        AccessToken accessToken = loginResult.getAccessToken();
        if (accessToken.getPermissions() != null && accessToken.getPermissions().size() > 0) {
            Log.d("Facebook", "Accepted permissions:");
            for (String permission : accessToken.getPermissions()) {
                Log.d("Facebook", permission);
            }
        }
        if (accessToken.getDeclinedPermissions() != null && accessToken.getDeclinedPermissions().size() > 0) {
            Log.d("Facebook", "Declined permissions:");
            for (String permission : accessToken.getDeclinedPermissions()) {
                Log.d("Facebook", permission);
            }
        }
        notifySuccess(loginResult.getAccessToken());
    }

    /**
     * Only clears the SDK's current token; no listener is notified.
     */
    public void logout() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Override
    public void onCancel() {
        Log.d("Facebook", "Facebook login canceled!");
        if (listener != null) {
            listener.onCancel();
            listener = null;
        }
    }

    @Override
    public void onError(FacebookException error) {
        Log.e("Facebook", "Facebook login error!", error);
        if (listener != null) {
            listener.onError(error);
            listener = null;
        }
    }
}
