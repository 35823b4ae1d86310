/*
 * Holds one purchasable product read from JSON, with scalar attributes under "@"-prefixed keys.
 * The bonus field is normalized to a string array whether it arrives as an array or as a single
 * string. The class implements Serializable, so all of its fields, including the bonus array, are
 * part of its serialized form.
 */
package app.inbox;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonParsable;
import app.json.JsonUtils;

public class Product implements JsonParsable, Serializable {
    private String productId;
    private String plan;
    private String cost;
    private int points;
    private String[] bonus;

    @Override
    public Product createEmpty() {
        return new Product();
    }

    /**
     * Returns null when the payload had no bonus or an empty one.
     */
    public String[] getBonus() {
        return bonus;
    }

    @Override
    public void readJson(final JSONObject json) {
        productId = json.optString("@productId");
        plan = json.optString("@plan");
        cost = json.optString("@cost");
        points = json.optInt("@points");
        // "bonus" is either an array or a single string
        JSONArray array = JsonUtils.getArray(json, "bonus");
        if (array != null) {
            bonus = new String[array.length()];
            for (int i = 0; i < bonus.length; i++) {
                bonus[i] = array.optString(i);
            }
        } else {
            final String bonus = json.optString("bonus");
            // An empty or missing single bonus leaves the field untouched, e.g. "bonus": "" keeps
            // it null on a fresh object.
            if (bonus != null && bonus.length() > 0) {
                this.bonus = new String[1];
                this.bonus[0] = bonus;
            }
        }
    }

    public String getCost() {

        return cost;
    }

    public String getPlan() {

        return plan;
    }

    public int getPoints() {

        return points;
    }

    public String getProductId() {

        return productId;
    }
}
