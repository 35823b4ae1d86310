package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google Play Billing (not served by any registry), a small API of its own with only
 * what the app's PushManager needs. There is no store: every purchase flow answers
 * BILLING_UNAVAILABLE and nothing is owned, so the user stays unpaid. Only a test's own call to
 * approvePurchases(true) makes the next flows succeed; such purchases stay owned until consumed.
 */
public class BillingClient {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;

    public interface PurchasesUpdatedListener {
        /**
         * @param purchases the new purchases for OK, else null
         */
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    private static boolean purchasesApproved;
    /**
     * Purchases made and not yet consumed, shared by every client of the process.
     */
    private static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored and no connection is made here. Play Billing needs a builder and
     * startConnection first.
     */
    public static BillingClient newClient(Context context, PurchasesUpdatedListener listener) {
        return new BillingClient(listener);
    }

    /**
     * For tests only: whether the following purchase flows succeed.
     */
    public static synchronized void approvePurchases(boolean approved) {
        purchasesApproved = approved;
    }

    /**
     * Answers on the main thread, as the store's own screen would.
     */
    public void launchBillingFlow(Activity activity, String productId, String accountId) {
        final Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = purchasesApproved
                    ? new Purchase(productId, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString(), accountId)
                    : null;
            if (purchase != null)
                owned.add(purchase);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null)
                    listener.onPurchasesUpdated(OK, Collections.singletonList(purchase));
                else
                    listener.onPurchasesUpdated(BILLING_UNAVAILABLE, null);
            }
        });
    }

    public List<Purchase> queryPurchases() {
        synchronized (BillingClient.class) {
            return new ArrayList<>(owned);
        }
    }

    public void consume(String purchaseToken) {
        synchronized (BillingClient.class) {
            for (int i = owned.size() - 1; i >= 0; i--)
                if (owned.get(i).getPurchaseToken().equals(purchaseToken))
                    owned.remove(i);
        }
    }
}
