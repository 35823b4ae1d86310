package app.requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.api.Response;
import app.inbox.Product;
import app.json.JsonUtils;

/**
 * The point packages sold in the store: {@code {"@version": "3", "product": [{"@productId":
 * "...", "@plan": "...", "@cost": "$1.99", "@points": 100, "bonus": ["..."]}, ...]}}, each a
 * {@link Product}. The version is the one the request asked for as its query.
 */
public class PointsPriceRequest extends Response {

    private String version;
    private final List<Product> products = new ArrayList<Product>();

    @Override
    public void parse(JSONObject root) {
        // Null when absent. Per the class comment, it is the version the request asked for.
        version = root.optString("@version", null);
        JsonUtils.readList(root, "product", products, new Product());
    }

    public String getVersion() {
        return version;
    }

    public List<Product> getProducts() {
        return products;
    }
}
