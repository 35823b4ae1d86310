package app.api;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import app.requests.LongPollRequest;

/**
 * One call to the server as its listener sees it. It runs on the OkHttp clients of its
 * {@link ApiClient} (a long poll on the long-poll client, the cookies shared), parses the reply into
 * its {@link Response} as the content type says, and reports to the listener on the main thread.
 */
public abstract class Request implements RequestHandle {

    protected final ApiClient api;
    private final RequestListener listener;
    private final Response response;
    /**
     * Every listener call is posted here, so it runs on the main thread whatever thread sends or
     * replies.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String url;
    private String accept = "application/json";
    /**
     * Set by the caller and read on OkHttp and main threads.
     */
    private volatile boolean cancelled;
    private Call call;

    protected Request(ApiClient api, RequestListener listener, Response response) {
        this.api = api;
        this.listener = listener;
        this.response = response;
    }

    /**
     * The body to send; null sends a GET.
     */
    protected abstract RequestBody createBody() throws IOException;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Response getResponse() {
        return response;
    }

    protected void setAccept(String accept) {
        this.accept = accept;
    }

    /**
     * Sends the request to the URL set last.
     */
    public void send() {
        // Posted, so onStart arrives after send returns. Posts run in order, so it comes before
        // every other event of the request.
        deliver(() -> listener.onStart(this));
        final com.squareup.okhttp.Request.Builder builder =
                new com.squareup.okhttp.Request.Builder().url(url).header("Accept", accept);
        if (api.getUserAgent() != null) {
            builder.header("User-Agent", api.getUserAgent());
        }
        if (api.getLocale() != null) {
            builder.header("Accept-Language", api.getLocale());
        }
        try {
            final RequestBody body = createBody();
            if (body != null) {
                builder.post(body);
            }
        } catch (IOException e) {
            // A body that cannot be built fails before anything is sent, reported with code 0 like
            // a network failure.
            fail(0, String.valueOf(e.getMessage()));
            return;
        }
        // A response of type LongPollRequest sends the call to the long-poll client.
        final OkHttpClient client = response instanceof LongPollRequest
                ? api.getLongPollClient() : api.getClient();
        // A cancel before this point only sets the flag: the call is still made, and its result
        // arrives as onCancel.
        call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                fail(0, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response reply) throws IOException {
                // A non-success status closes the body unread and reports the HTTP status as the
                // code.
                if (!reply.isSuccessful()) {
                    reply.body().close();
                    fail(reply.code(), reply.message());
                    return;
                }
                // When the server sends no Content-Type, the Accept value decides how the text is
                // parsed.
                readReply(reply.body().string(), reply.header("Content-Type", accept));
            }
        });
    }

    /**
     * Parses a reply's text into the response and reports it.
     */
    protected void readReply(String text, String contentType) {
        try {
            // Anything thrown by parsing becomes an error with code 0; the response may be left
            // partly filled.
            response.read(text, contentType);
        } catch (Exception e) {
            fail(0, "Unreadable reply: " + e.getMessage());
            return;
        }
        // Runs before the listener hears of the reply: on an OkHttp thread, or on the sending
        // thread for a cached reply.
        onReplyRead(text);
        deliver(() -> {
            // Checked at delivery on the main thread, so a cancel after the reply arrived still
            // turns it into onCancel. onFinish always comes last.
            if (cancelled) {
                listener.onCancel(this);
            } else {
                listener.onResponse(this, response);
            }
            listener.onFinish(this);
        });
    }

    /**
     * Called off the main thread once a reply was parsed, before the listener hears of it.
     */
    protected void onReplyRead(String text) {
    }

    protected void progress(final int transferred, final int total) {
        deliver(() -> listener.onProgress(this, transferred, total));
    }

    private void fail(final int code, final String message) {
        deliver(() -> {
            if (cancelled) {
                listener.onCancel(this);
            } else {
                listener.onError(this, code, message);
            }
            listener.onFinish(this);
        });
    }

    private void deliver(Runnable event) {
        if (listener != null) {
            // Without a listener nothing is posted, and the request runs unseen.
            handler.post(event);
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
        if (call != null) {
            // The pending callback then fails and is reported as onCancel.
            call.cancel();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + url;
    }
}
