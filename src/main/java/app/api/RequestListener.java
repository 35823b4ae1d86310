package app.api;

/**
 * Receives what happens to a request, always on the main thread: it started, upload progress,
 * the parsed reply (an error reply too, see {@link Response#isError()}), a network or HTTP error,
 * that it finished, or that it was cancelled.
 */
public interface RequestListener {

    void onStart(Request request);

    void onProgress(Request request, int transferred, int total);

    void onResponse(Request request, Response response);

    /**
     * A network failure (code 0) or an HTTP status other than success (the status as code).
     */
    void onError(Request request, int errorCode, String message);

    void onFinish(Request request);

    default void onCancel(Request request) {
    }
}
