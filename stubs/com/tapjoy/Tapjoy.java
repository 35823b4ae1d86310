package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK (not served by any registry): only the members the app calls. It
 * never connects, so placements get no content and the offerwall never shows.
 */
public final class Tapjoy {

    private static String userId;

    private Tapjoy() {
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static boolean isConnected() {
        return false;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }
}
