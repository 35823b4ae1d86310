package app.requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.api.Response;
import app.inbox.PurchaseOption;
import app.inbox.ServiceOption;
import app.json.JsonUtils;

/**
 * The price list of paid features: {@code {"@version": "7", "service": [{...}, ...],
 * "subscription": [{...}, ...]}}, the services bought with points ({@link ServiceOption}) and the
 * subscriptions bought in the store ({@link PurchaseOption}). The version is the one the request
 * asked for as its query.
 */
public class PaymentPricesRequest extends Response {

    private String version;
    private final List<ServiceOption> items = new ArrayList<ServiceOption>();
    /**
     * Holds the "subscription" entries; items holds the "service" entries.
     */
    private final List<PurchaseOption> history = new ArrayList<PurchaseOption>();

    @Override
    public void parse(JSONObject root) {
        // Null, not an empty string, when the reply has no "@version". Per the class comment, it
        // is the version the request asked for.
        version = root.optString("@version", null);
        JsonUtils.readList(root, "service", items, new ServiceOption());
        // Services and subscriptions go to separate lists even though both are priced options.
        JsonUtils.readList(root, "subscription", history, new PurchaseOption());
    }

    public String getVersion() {
        return version;
    }

    /**
     * The services bought with points.
     */
    public List<ServiceOption> getItems() {
        return items;
    }

    /**
     * The store subscriptions.
     */
    public List<PurchaseOption> getHistory() {
        return history;
    }
}
