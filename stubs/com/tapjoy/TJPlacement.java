package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's placement (not served): a content request fails at once while
 * Tapjoy is not connected, so no content is ready; once connected it succeeds at once.
 */
public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private boolean ready;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /**
     * Calls back at once here; the real SDK answers asynchronously.
     */
    public void requestContent() {
        if (!Tapjoy.isConnected()) {
            listener.onRequestFailure(this, new TJError(0, "Tapjoy is not connected: " + name));
            return;
        }
        ready = true;
        listener.onRequestSuccess(this);
        listener.onContentReady(this);
    }

    public boolean isContentReady() {
        return ready;
    }

    /**
     * Shows the ready content, which the user closes at once; without content nothing is shown.
     */
    public void showContent() {
        if (!ready) {
            return;
        }
        ready = false;
        synchronized (Tapjoy.class) {
            Tapjoy.shown++;
        }
        listener.onContentShow(this);
        listener.onContentDismiss(this);
    }
}
