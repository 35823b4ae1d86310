package app.json;

import org.json.JSONObject;

/**
 * A model read from a JSON object, where attributes stand as "@name" keys.
 */
public interface JsonParsable {

    /**
     * Must return a new instance of the implementing type. readList casts each result to the
     * prototype's type.
     */
    JsonParsable createEmpty();

    void readJson(JSONObject json);
}
