package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's purchase (not served): what the store reports of one.
 */
public class Purchase {

    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final String accountId;

    Purchase(String productId, String orderId, String purchaseToken, String accountId) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.accountId = accountId;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * The account id given to launchBillingFlow: the app passes its user id.
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * Only these four fields are present here, while Play Billing's JSON also carries purchase
     * time and state.
     */
    public String getOriginalJson() {
        try {
            return new JSONObject().put("orderId", orderId).put("productId", productId)
                    .put("purchaseToken", purchaseToken).put("obfuscatedAccountId", accountId).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
