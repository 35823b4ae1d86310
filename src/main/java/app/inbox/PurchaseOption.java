package app.inbox;

import org.json.JSONObject;

/**
 * A subscription bought in the store: the attributes of a {@link ServiceOption} (the key, and
 * the period in "@unit" and "@value") and {@code "@productId"} (the store product bought),
 * {@code "@plan"} (the store plan the billing manager registers), {@code "@planLabel"} (a label
 * such as "Best value", may be empty), {@code "@cost"} and {@code "@costPerDay"} (prices as
 * shown, e.g. "$9.99").
 */
public class PurchaseOption extends ServiceOption {

    private String productId;
    private String plan;
    private String planLabel;
    private String cost;
    private String costPerDay;

    @Override
    public PurchaseOption createEmpty() {
        return new PurchaseOption();
    }

    @Override
    public void readJson(JSONObject json) {
        // The key, period, quantity and price come from ServiceOption. It must run first so these
        // fields are set before the store fields.
        super.readJson(json);
        // With no default, a missing attribute gives "" and never null. An empty plan label means
        // no label is shown.
        productId = json.optString("@productId");
        plan = json.optString("@plan");
        planLabel = json.optString("@planLabel");
        cost = json.optString("@cost");
        costPerDay = json.optString("@costPerDay");
    }

    public String getProductId() {
        return productId;
    }

    public String getPlan() {
        return plan;
    }

    public String getPlanLabel() {
        return planLabel;
    }

    public String getCost() {
        return cost;
    }

    public String getCostPerDay() {
        return costPerDay;
    }
}
