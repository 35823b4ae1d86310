package app.json;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.DateFormatter;

/**
 * Reading helpers for JSON replies, where a list of one may stand as a lone object.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The date under the key, or null when it is missing or does not match the format.
     */
    public static Date getDate(JSONObject json, String key, DateFormatter format) {
        // The null default hands a missing key to the formatter as null, not as "".
        return format.parse(json.optString(key, null));
    }

    /**
     * The array under the key; a lone object stands for an array of one, and anything else gives
     * null.
     */
    public static JSONArray getArray(JSONObject json, String key) {
        final Object value = json.opt(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof JSONObject) {
            // A lone object is wrapped, so "photo": {...} reads the same as "photo": [{...}].
            return new JSONArray().put(value);
        }
        return null;
    }

    /**
     * Reads the object under the key into the target; a missing object leaves it as it is.
     */
    public static void readChild(JSONObject json, String key, JsonParsable target) {
        final JSONObject child = json.optJSONObject(key);
        // A missing key, or a value that is not an object, leaves the target unchanged.
        if (child != null) {
            target.readJson(child);
        }
    }

    /**
     * Adds one new item, made by the prototype, for each object under the key.
     */
    @SuppressWarnings("unchecked")
    public static <T extends JsonParsable> void readList(JSONObject json, String key,
                                                         List<T> list, T prototype) {
        final JSONArray array = getArray(json, key);
        // Neither an array nor an object: nothing is added and the list keeps what it held.
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            final JSONObject item = array.optJSONObject(i);
            // Items that are not objects are skipped. Example: [{...}, 5, {...}] adds two items.
            if (item != null) {
                // The unchecked cast holds because createEmpty returns the prototype's own type,
                // as every override shown does.
                final T parsed = (T) prototype.createEmpty();
                parsed.readJson(item);
                list.add(parsed);
            }
        }
    }
}
