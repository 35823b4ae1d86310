/*
 * Adapts request lifecycle events to a BaseActivity. onStart and onFinish can show and hide a wait
 * dialog. onResponse logs the response, clears the activity's pending state and applies balance
 * limits to the session, then passes the response to one of three hooks. Subclasses override
 * onSuccess, onAlternateResponse or handleFailure, and the first two do nothing by default.
 * Transport errors are only logged, plus a no-connection dialog when the device is offline.
 */
package com.mellenia.dating;

import android.util.Log;

import app.api.ErrorCode;
import app.api.Request;
import app.api.RequestListener;
import app.api.Response;
import app.ui.UserSession;

import app.requests.BalanceRequest;

public class ActivityRequestCallback implements RequestListener {

  protected final BaseActivity activity;
  private boolean showProgress;

  ActivityRequestCallback(BaseActivity activity) {
    this(activity, false);
  }

  /**
   * showProgress only controls the wait dialog in onStart and onFinish.
   */
  ActivityRequestCallback(BaseActivity activity, boolean showProgress) {
    this.activity = activity;
    this.showProgress = showProgress;
  }

  @Override
  public void onProgress(Request command, int loaded, int total) {
  }

  @Override
  public void onStart(Request command) {
    if (showProgress) {
      activity.showProgress(command);
    }
  }

  @Override
  public void onResponse(Request command, Response response) {
    log("Response: " + response.toString());
    activity.clearPending();

    UserSession sessionState = App.getInstance().getSessionState();
    // Balance limits are applied before the destroyed check, so the session is updated even after
    // the activity is gone; the menu refresh happens only for a MenuActivity.
    if (response instanceof BalanceRequest && !response.isError()) {
      sessionState.applyLimits((BalanceRequest) response);
      if (activity instanceof MenuActivity) {
        ((MenuActivity) activity).refreshMenu();
      }
    }
    // A destroyed activity gets neither error UI nor onSuccess, and onAlternateResponse then
    // receives both successful and error responses.
    if (activity.isDestroyed()) {
      onAlternateResponse(command, response);
    } else if (response.isError()) {
      handleFailure(command, response);
    } else {
      // The session start time is reset only on a successful response reaching a live activity.
      sessionState.setStartMillis(System.currentTimeMillis());
      onSuccess(command, response);
    }
  }

  @Override
  public void onError(Request command, int status, String message) {
    log("HTTP ERROR: " + status + "/" + message);
    // No dialog is shown while the network is up; the error is only logged.
    if (!activity.isNetworkConnected()) {
      activity.showNoConnectionDialog(false);
    }
  }

  @Override
  public void onFinish(Request command) {
    if (showProgress) {
      activity.hideProgress();
    }
  }

  protected final void log(String text) {
    Log.d(getClass().getSimpleName(), text);
  }

  protected void handleFailure(Request command, Response response) {
    // Maps the response code to an ErrorCode. Maintenance opens MaintenanceActivity, a missing
    // session opens LogRegActivity, a captcha request shows nothing, and any other code shows the
    // server message in a snackbar.
    ErrorCode errorCode = ErrorCode.fromCode(response.getCode());
    log("command: " + command + " failed: " + errorCode);
    if (errorCode == ErrorCode.UNDER_MAINTENANCE) {
      MaintenanceActivity.start(activity, R.string.under_maintenance);
    } else if (errorCode == ErrorCode.NO_SESSION) {
      LogRegActivity.start(activity, false, false);
    } else if (errorCode == ErrorCode.CAPTCHA_NEED) {
      // nothing to do here
    } else {
      MediaUtils.showSnackbarText(activity, response.getMessage());
    }
  }

  protected void onAlternateResponse(Request command, Response response) {
  }

  protected void onSuccess(Request command, Response response) {
  }
}
