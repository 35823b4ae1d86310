package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's placement (not served): a content request fails at once, as
 * Tapjoy is never connected, so no content is ever ready.
 */
public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        listener.onRequestFailure(this, new TJError(0, "Tapjoy is not connected: " + name));
    }

    public boolean isContentReady() {
        return false;
    }

    /**
     * Nothing is ready, so nothing is shown.
     */
    public void showContent() {
    }
}
