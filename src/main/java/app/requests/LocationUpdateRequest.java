package app.requests;

import org.json.JSONObject;

import app.api.Response;

/**
 * The user's place after a location or city update, as one line: {@code {"@location": "Berlin,
 * Germany"}}.
 */
public class LocationUpdateRequest extends Response {

    private String location;

    @Override
    public void parse(JSONObject root) {
        // Null, not an empty string, when the reply carries no "@location".
        location = root.optString("@location", null);
    }

    public String getLocation() {
        return location;
    }
}
