/*
 * Holds an id and name pair read from the "@id" and "@name" JSON keys. toString returns the bare
 * name, so string conversion shows only the name. The name is null before readJson and an empty
 * string when the key is missing.
 */
package app.inbox;

import app.json.JsonParsable;

import java.io.Serializable;

import org.json.JSONObject;

public class NamedItem implements JsonParsable, Serializable {

    private long id;

    private String name;

    @Override
    public NamedItem createEmpty() {
        return new NamedItem();
    }

    public long getId() {
        return id;
    }

    @Override
    public void readJson(JSONObject src) {
        id = src.optLong("@id");
        name = src.optString("@name");
    }

    @Override
    public String toString() {
        return name;
    }
}
