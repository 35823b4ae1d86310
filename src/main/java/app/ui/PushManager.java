package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.mellenia.dating.App;
import com.mellenia.dating.BaseActivity;
import com.mellenia.dating.R;

import app.api.Request;
import app.api.RequestListener;
import app.api.Response;
import app.requests.BalanceRequest;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's billing manager. It knows the store products (points) and the subscription plans
 * the server prices, starts purchases in the store, and hands every purchase the store reports to
 * the server, which checks it and credits the account. A purchase is consumed only once the
 * server has accepted it, so one the server has not seen is sent again on the next refresh.
 */
public class PushManager implements BillingClient.PurchasesUpdatedListener {

    private static final String TAG = "PushManager";

    /**
     * Insertion-ordered in memory, but saved as a plain HashSet, so the order is not kept across
     * launches.
     */
    private final Set<String> products = new LinkedHashSet<>();
    private final Set<String> purchaseOptions = new LinkedHashSet<>();
    /**
     * Purchase tokens sent to the server and not yet answered.
     */
    private final Set<String> reporting = new HashSet<>();

    private SharedPreferences prefs;
    private BillingClient billing;
    /**
     * False until start. Before it, refresh sends nothing.
     */
    private boolean started;

    /**
     * Reads the lists saved by the last login and connects to the store.
     */
    public void init(App app) {
        prefs = app.getSharedPreferences("billing", Context.MODE_PRIVATE);
        // An empty default is used when nothing has been saved yet.
        products.addAll(prefs.getStringSet("products", new HashSet<String>()));
        purchaseOptions.addAll(prefs.getStringSet("purchaseOptions", new HashSet<String>()));
        // This manager is the store's listener, so every purchase result arrives in
        // onPurchasesUpdated.
        billing = BillingClient.newClient(app, this);
    }

    /**
     * Called after a login: from now on purchases can be reported for the logged-in user.
     */
    public void start() {
        started = true;
        refresh();
    }

    /**
     * Sends the server every purchase the store still holds unconsumed.
     */
    public void refresh() {
        // Before a login, purchases stay in the store and are sent by the first refresh after
        // start.
        if (!started)
            return;
        for (Purchase purchase : billing.queryPurchases())
            report(purchase);
    }

    public void addProduct(String productId) {
        products.add(productId);
    }

    public void saveProducts() {
        prefs.edit().putStringSet("products", new HashSet<>(products)).apply();
    }

    public void addPurchaseOption(String productId) {
        purchaseOptions.add(productId);
    }

    public void savePurchaseOptions() {
        prefs.edit().putStringSet("purchaseOptions", new HashSet<>(purchaseOptions)).apply();
    }

    /**
     * Opens the store's purchase of a product the server priced; the user id goes with it so
     * the purchase is credited to this account.
     */
    public void purchase(Activity activity, String productId, long userId) {
        // Only ids added through addProduct or addPurchaseOption, or restored in init, can be
        // bought. Any other id is logged and dropped.
        if (!products.contains(productId) && !purchaseOptions.contains(productId)) {
            Log.w(TAG, "not a priced product: " + productId);
            return;
        }
        // The user id travels as the purchase's account id, and report parses it back.
        billing.launchBillingFlow(activity, productId, Long.toString(userId));
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // The store has answered: the screen's buy buttons take clicks again.
        final BaseActivity activity = App.getInstance().getCurrentActivity();
        if (activity != null)
            activity.clearPending();
        // OK with a null list reports nothing. A cancel by the user shows no message.
        if (responseCode == BillingClient.OK && purchases != null) {
            for (Purchase purchase : purchases)
                report(purchase);
        } else if (responseCode != BillingClient.USER_CANCELED) {
            if (activity != null)
                activity.showSnackbar(activity.getString(R.string.purchase_failed));
        }
    }

    private void report(final Purchase purchase) {
        // add returns false for a token already in flight, so a purchase is not sent twice while
        // its first report is open. The token is freed on a response or an error.
        if (!reporting.add(purchase.getPurchaseToken()))
            return;
        // The account id set in purchase() is the user id in decimal, e.g. "1234" gives 1234.
        final long userId = Long.parseLong(purchase.getAccountId());
        App.getApiClient().addPurchasedPoints(purchase.getProductId(), purchase.getOrderId(), userId,
                purchase.getPurchaseToken(), purchase.getOriginalJson(), new RequestListener() {
                    @Override
                    public void onStart(Request request) {
                    }

                    @Override
                    public void onProgress(Request request, int transferred, int total) {
                    }

                    @Override
                    public void onResponse(Request request, Response response) {
                        // Freed before the error check, so a rejected purchase can be sent again
                        // on the next refresh.
                        reporting.remove(purchase.getPurchaseToken());
                        final BaseActivity activity = App.getInstance().getCurrentActivity();
                        if (response.isError()) {
                            if (activity != null)
                                activity.showSnackbar(response.getMessage());
                            return;
                        }
                        // Consumed only after the server credited it. Consuming earlier would drop
                        // a purchase the server never saw.
                        billing.consume(purchase.getPurchaseToken());
                        if (activity != null)
                            activity.showSnackbar(activity.getString(R.string.purchase_done));
                        // The balance is fetched again so the session reflects the credited
                        // points.
                        updateBalance();
                    }

                    @Override
                    public void onError(Request request, int errorCode, String message) {
                        // Left unconsumed: the next refresh sends it again.
                        reporting.remove(purchase.getPurchaseToken());
                    }

                    @Override
                    public void onFinish(Request request) {
                    }
                });
    }

    /**
     * Reads the balance after a credited purchase into the session.
     */
    private void updateBalance() {
        App.getApiClient().getBalance(new RequestListener() {
            @Override
            public void onStart(Request request) {
            }

            @Override
            public void onProgress(Request request, int transferred, int total) {
            }

            @Override
            public void onResponse(Request request, Response response) {
                // Only a successful balance response updates the session limits; anything else is
                // ignored.
                if (response instanceof BalanceRequest && !response.isError())
                    App.getInstance().getSessionState().applyLimits((BalanceRequest) response);
            }

            @Override
            public void onError(Request request, int errorCode, String message) {
            }

            @Override
            public void onFinish(Request request) {
            }
        });
    }
}
