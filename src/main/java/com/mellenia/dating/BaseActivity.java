package com.mellenia.dating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import app.api.ApiClient;
import app.api.ErrorCode;
import app.api.Request;
import app.api.Response;
import app.inbox.ChatMessage;
import app.inbox.Dialog;
import app.inbox.GiftEvent;
import app.inbox.Notification;
import app.inbox.Popup;
import app.inbox.RegistrationData;
import app.inbox.UserProfile;
import app.ui.AppState;
import app.ui.NoInternetDialogListener;
import app.ui.PaymentFeature;
import app.ui.UserSession;
import app.util.DimensionUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * The base of every screen. It holds the app, the API client, the session and the app state,
 * shows the progress dialog of a running request, snackbars and the notifications the long poll
 * delivers to whichever screen is current.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request type names set by App.onCreate.
     */
    public static String registrationRequestType;
    /**
     * Static, so every screen sees the names App.onCreate set.
     */
    public static String loginRequestType;
    public static String fbLoginRequestType;

    protected App app;
    /**
     * Rebound on every resume by bindState.
     */
    public ApiClient api;
    /**
     * The session of the logged-in user.
     */
    protected UserSession settings;
    /**
     * The app state: contacts, registration data, flags and the pending route.
     */
    protected AppState sessionState;
    /**
     * Shared by the screen's GuardedClickListeners; cleared by clearPending when a reply arrives.
     */
    protected final AtomicBoolean pending = new AtomicBoolean(false);
    protected View toolbar;

    private ProgressDialog progressDialog;
    private Snackbar retryBar;

    public static void launch(Context context, Class<? extends Activity> activityClass) {
        context.startActivity(new Intent(context, activityClass));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = App.getInstance();
        // A recreated process gets its session, app state and cookies back from the bundle.
        if (savedInstanceState != null)
            app.restoreState(savedInstanceState);
        bindState();
    }

    /**
     * Called again in onResume, so the fields follow whatever objects App holds at that time.
     */
    private void bindState() {
        settings = app.getSessionState();
        sessionState = app.getAppState();
        api = App.getApiClient();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Null when the layout has no toolbar.
        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counts screens between onStart and onStop app-wide. The first to start begins tracking
        // unless the user is a guest. The count goes up for guests too, matching the decrement in
        // onStop.
        if (app.startedScreens++ == 0 && !app.getSessionState().isGuest())
            app.startTracking();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindState();
        // The current screen is the one notifications are delivered to.
        app.setCurrentActivity(this);
        // Notifications that came while no screen was current are delivered to this one.
        app.resumeTracking();
    }

    @Override
    protected void onPause() {
        // Cleared only when this is still current, so a screen set as current in the meantime
        // keeps its place.
        if (app.getCurrentActivity() == this)
            app.setCurrentActivity(null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The last screen to stop suspends tracking; this pairs with the increment in onStart.
        if (--app.startedScreens == 0)
            app.suspendTracking();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The app state goes into every screen's bundle and is read back in onCreate.
        app.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destruction so the dialog does not leak the screen's window.
        hideProgress();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Facebook auth, whatever the request code.
        app.getFacebookAuth().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a wait dialog for the request; cancelling the dialog cancels the request.
     */
    public void showProgress(final Request request) {
        // Showing a dialog on a finishing or destroyed screen would fail.
        if (isFinishing() || isDestroyed())
            return;
        // One dialog per screen, reused. Each call replaces the cancel listener, so cancelling
        // cancels the latest request.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
        }
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (request != null)
                    request.cancel();
            }
        });
        // Avoids showing the same dialog twice.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public void clearPending() {
        pending.set(false);
    }

    public boolean isNetworkConnected() {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no connection.
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The no-connection dialog; with the Wi-Fi option it offers the Wi-Fi settings.
     */
    public void showNoConnectionDialog(boolean showWifiOption) {
        if (!isFinishing())
            new NoInternetDialogListener(this, showWifiOption).show();
    }

    /**
     * A lasting snackbar whose action runs the start again (LogoActivity logs in anew); false
     * takes it away.
     */
    public void showRetry(boolean show) {
        if (!show) {
            if (retryBar != null)
                retryBar.dismiss();
            retryBar = null;
            return;
        }
        // LENGTH_INDEFINITE keeps the bar up until it is dismissed or its action is used.
        retryBar = Snackbar.make(findViewById(android.R.id.content), R.string.connection_error,
                Snackbar.LENGTH_INDEFINITE);
        retryBar.setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first, so a later showRetry(false) does not act on a bar already used.
                retryBar = null;
                LogoActivity.start(BaseActivity.this);
            }
        });
        retryBar.show();
    }

    public void showSnackbar(String text) {
        MediaUtils.showSnackbarText(this, text);
    }

    /**
     * A short note about something done for a user, such as adding them to the favourites.
     */
    public void showSimpleNotification(UserProfile user, String text) {
        showSnackbar(text);
    }

    /**
     * Shows a count, with anything over 99 as "99+".
     */
    public static void setTextWithLimit(TextView view, int count) {
        // For example, 99 shows "99" and 100 shows "99+".
        view.setText(count > 99 ? "99+" : String.valueOf(count));
    }

    public void showAlert(String title, String message) {
        if (isFinishing())
            return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null)
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * An account that has not completed registration may only look unless it has premium; paid
     * actions open the paywall. (The session's limited flag only says a point balance applies.)
     */
    public boolean isAccessLimited() {
        // Guests are never limited here, nor are registered or premium accounts.
        return !settings.isGuest() && !settings.getUser().isRegistered() && !settings.getUser().isPremium();
    }

    public void showAccessLimit(UserProfile contact) {
        PaymentsDialogFragment.show(this, PaymentFeature.PREMIUM);
    }

    /**
     * Uploads the picked photo to the own gallery; progress goes to the upload listener.
     */
    public void sendImage(Uri uri) {
        App.getUploadListener().upload(api, uri);
    }

    /**
     * Opens the app's Facebook page so the user can like it.
     */
    public void openFacebookLike() {
        DeepLinkRouter.handleLink(this, getString(R.string.facebook_page_url), null);
    }

    /**
     * The login data sent by LoginManager: credentials (null for Facebook) and this install's
     * uid and secret; a new account (withProfile) also carries the language.
     */
    public RegistrationData createRegistrationData(boolean withProfile, String login, String password) {
        // A Facebook sign-up that the choose screens complete keeps what the one before gave.
        final RegistrationData previous = sessionState.getRegistrationData();
        // Otherwise a new object is used, so data from an earlier attempt is not carried into a
        // password login.
        final RegistrationData data = withProfile && login == null && previous != null
                && previous.getLogin() == null ? previous : new RegistrationData();
        // Overwritten even on reused data; both are null for Facebook.
        data.setLogin(login);
        data.setPassword(password);
        data.setUid(app.getUid());
        data.setSecret(app.getSecret());
        if (withProfile)
            data.setLanguage(App.getLanguageCode());
        return data;
    }

    /**
     * Creates the account, then logs in with its login and password. The data is kept in the app
     * state: when the server misses the gender or the birthday, ChooseGenderActivity or
     * ChooseBirthdayActivity adds it and registers again.
     */
    public void register(final RegistrationData data) {
        // Stored before the request, so the choose screens can read it when the server asks for
        // gender or birthday.
        sessionState.setRegistrationData(data);
        try {
            api.register(data, new ActivityRequestCallback(this, true) {
                @Override
                protected void handleFailure(Request command, Response response) {
                    final ErrorCode error = ErrorCode.fromCode(response.getCode());
                    if (error == ErrorCode.REG_NO_GENDER) {
                        ChooseGenderActivity.start(activity);
                    } else if (error == ErrorCode.REG_NO_BIRTHDAY) {
                        ChooseBirthdayActivity.start(activity);
                    } else {
                        super.handleFailure(command, response);
                    }
                }

                @Override
                protected void onSuccess(Request command, Response response) {
                    new LoginManager(activity, true, true, false)
                            .loginWithCredentials(data.getLogin(), data.getPassword());
                }
            });
        } catch (JSONException e) {
            // A request that cannot be built is only logged.
            Log.e(App.TAG, "register", e);
        }
    }

    /**
     * The registration ChooseGenderActivity or ChooseBirthdayActivity completes; null when they
     * complete a Facebook login, which has no login of its own.
     */
    protected RegistrationData pendingRegistration() {
        final RegistrationData data = sessionState.getRegistrationData();
        // A Facebook registration has no login, so it gives null here.
        return data != null && data.getLogin() != null ? data : null;
    }

    /**
     * The login screens start the location tracker, so a login finds the fix in App.getLocation
     * and sends it; without the permission there is no fix.
     */
    protected void startLocationTracking() {
        if (hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION))
            App.getLocationTracker().start();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public int dpToPx(int dp) {
        return DimensionUtil.dpToPx(getResources(), dp);
    }

    protected void logDebug(String text) {
        // The log tag is the screen's class name.
        Log.d(getClass().getSimpleName(), text);
    }

    // Notifications the long poll hands to the current screen

    /**
     * A new chat message: a snackbar naming the sender, its action opens the chat.
     */
    protected void showMessageNotification(final Notification notification) {
        final UserProfile user = notification.getUser();
        final ChatMessage message = notification.getMessage();
        // A missing message or text leaves the body empty. Without a sender, the body alone is
        // shown.
        final String body = message != null && message.getText() != null ? message.getText() : "";
        final String text = user != null ? getString(R.string.new_message_from, user.getName(), body) : body;
        // The count is stored whether or not the snackbar names a sender.
        storeUnreadCount(notification.getUnreadCount());
        final Snackbar bar = Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
        if (user != null) {
            bar.setAction(R.string.open, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the chat with the sender.
                    UserActivity.start(BaseActivity.this, user.getId(), UserActivity.FragmentTag.CHAT);
                }
            });
        }
        bar.show();
    }

    public void showNotification(Notification notification) {
        // The notification's own text is the default. The checks below replace it in order, and
        // the first match wins.
        String text = notification.getMessageText();
        // Events without a text of their own are told by who or what they are about.
        if (notification.isUserWatchMe() && notification.getUser() != null)
            text = getString(R.string.visited_you, notification.getUser().getName());
        else if (notification.isEncounterMatch() && notification.getMatch().getUser() != null)
            text = getString(R.string.new_match_with, notification.getMatch().getUser().getName());
        else if (notification.isNewWish() && notification.getWish() != null
                && notification.getWish().getUser() != null)
            text = getString(R.string.new_wish_from, notification.getWish().getUser().getName());
        else if (notification.isNewBuzz())
            text = getString(R.string.new_buzz_count, notification.getCount());
        // Nothing is shown when the text is null or empty.
        if (!TextUtils.isEmpty(text))
            showSnackbar(text);
    }

    /**
     * Keeps the unread chat count in the session; the menu shows it.
     */
    protected void storeUnreadCount(int counter) {
        settings.setUnreadCount(counter);
    }

    public void showMessage(ChatMessage message) {
        if (message != null && !TextUtils.isEmpty(message.getText()))
            showSnackbar(message.getText());
    }

    public void showGift(GiftEvent gift) {
        if (gift != null)
            showSnackbar(getString(R.string.gift_received_from, gift.getUserName()));
    }

    public void showWish(GiftEvent gift) {
        if (gift != null)
            showSnackbar(getString(R.string.wish_from, gift.getUserName()));
    }

    /**
     * A server dialog: its text, and a button following its link when it has one.
     */
    public void showDialog(final Dialog dialog) {
        if (isFinishing())
            return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialog.getTitle());
        builder.setMessage(dialog.getText());
        // With a link there are two buttons; without one there is a single OK.
        if (!TextUtils.isEmpty(dialog.getLink())) {
            builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    DeepLinkRouter.handleLink(BaseActivity.this, dialog.getLink(), null);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }

    /**
     * A popup is a snackbar; its action follows the link.
     */
    public void showPopup(final Popup popup) {
        final Snackbar bar = Snackbar.make(findViewById(android.R.id.content), popup.getText(),
                Snackbar.LENGTH_LONG);
        if (!TextUtils.isEmpty(popup.getLink())) {
            // Without a link the bar has no action.
            bar.setAction(R.string.open, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeepLinkRouter.handleLink(BaseActivity.this, popup.getLink(), null);
                }
            });
        }
        bar.show();
    }
}
