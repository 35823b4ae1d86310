package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's action request (not served); the stand-in never makes one.
 */
public interface TJActionRequest {
    /**
     * Tapjoy's real interface also has getToken, completed and cancelled.
     */
    String getRequestId();
}
