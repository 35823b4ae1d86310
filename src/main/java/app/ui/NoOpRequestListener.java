/*
 * Shared RequestListener whose five callbacks all do nothing, so passing it where a listener is
 * required ignores each progress, start, response, error and finish event.
 */
package app.ui;

import app.api.Request;
import app.api.RequestListener;
import app.api.Response;

public class NoOpRequestListener implements RequestListener {

    private static NoOpRequestListener instance = new NoOpRequestListener();

    public static NoOpRequestListener getInstance() {
        // The field is set when the class loads; this only rebuilds it if it is null.
        if (instance == null) {
            instance = new NoOpRequestListener();
        }
        return instance;
    }

    @Override
    public void onProgress(Request request, int current, int total) {
    }

    @Override
    public void onStart(Request request) {
    }

    @Override
    public void onResponse(Request request, Response response) {
    }

    @Override
    public void onError(Request request, int errorCode, String errorDescription) {
    }

    @Override
    public void onFinish(Request request) {
    }
}
