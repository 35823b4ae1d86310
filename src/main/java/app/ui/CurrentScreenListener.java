package app.ui;

import com.mellenia.dating.App;
import com.mellenia.dating.BaseActivity;
import com.mellenia.dating.MediaUtils;

import app.api.Request;
import app.api.RequestListener;
import app.api.Response;

/**
 * Listener for requests sent on behalf of whichever screen is in front when the reply arrives,
 * such as a message resent after the captcha. An error reply is shown on that screen; with no
 * screen in front it is dropped.
 */
public class CurrentScreenListener implements RequestListener {

    /**
     * One shared instance; it keeps no state of its own.
     */
    private static final CurrentScreenListener instance = new CurrentScreenListener();

    public static CurrentScreenListener current() {
        return instance;
    }

    @Override
    public void onStart(Request request) {
    }

    @Override
    public void onProgress(Request request, int transferred, int total) {
    }

    @Override
    public void onResponse(Request request, Response response) {
        // The screen is looked up when the reply arrives, not when the request was sent.
        final BaseActivity activity = App.getInstance().getCurrentActivity();
        // A screen being destroyed gets nothing. Successful replies and onError show nothing at
        // all.
        if (response.isError() && activity != null && !activity.isDestroyed()) {
            MediaUtils.showSnackbarText(activity, response.getMessage());
        }
    }

    @Override
    public void onError(Request request, int errorCode, String message) {
    }

    @Override
    public void onFinish(Request request) {
    }
}
