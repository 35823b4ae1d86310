package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK (not served by any registry): only the members the app calls. It
 * never connects, so placements get no content and the offerwall never shows, unless a test's
 * own call to connectForTests connects it; then offerwallsShownForTests counts the shows.
 */
public final class Tapjoy {

    private static String userId;
    private static boolean connected;
    static int shown;

    private Tapjoy() {
    }

    /**
     * Kept only; Tapjoy's SDK sends the ID to its servers.
     */
    public static void setUserID(String id) {
        userId = id;
    }

    /**
     * For tests only: whether Tapjoy is connected from now on; the shows are counted anew.
     */
    public static synchronized void connectForTests(boolean connect) {
        connected = connect;
        shown = 0;
    }

    /**
     * For tests only: the offerwalls shown since connectForTests.
     */
    public static synchronized int offerwallsShownForTests() {
        return shown;
    }

    public static synchronized boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }
}
