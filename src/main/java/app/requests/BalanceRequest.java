package app.requests;

import org.json.JSONObject;

import app.api.Response;

/**
 * The user's points after a payment, with the message limit where one applies:
 * {@code {"@points": 120, "@limited": true, "@limit": 20}}.
 */
public class BalanceRequest extends Response {

    private int points;
    private boolean limited;
    private int limit;

    @Override
    public void parse(JSONObject root) {
        // A missing key reads as 0 or false, so a reply without a balance means 0 points and no
        // limit.
        points = root.optInt("@points");
        limited = root.optBoolean("@limited");
        limit = root.optInt("@limit");
    }

    public int getPoints() {
        return points;
    }

    public boolean isLimited() {
        return limited;
    }

    public int getLimit() {
        return limit;
    }
}
