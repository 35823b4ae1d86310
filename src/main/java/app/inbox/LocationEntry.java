package app.inbox;

import java.io.Serializable;

import org.json.JSONObject;

import app.json.JsonParsable;

/**
 * A country, region or city: {@code {"@id": 12, "@name": "Berlin"}}. The session keeps the
 * user's own place in one, with the version of the city list taken from the settings.
 */
public class LocationEntry implements JsonParsable, Serializable {

    private long id;
    private String name;
    /**
     * Not read from JSON; it is set from the settings and saved with the session.
     */
    private String citiesVersion;

    @Override
    public LocationEntry createEmpty() {
        return new LocationEntry();
    }

    @Override
    public void readJson(JSONObject json) {
        id = json.optLong("@id");
        // A missing name reads as an empty string, not null.
        name = json.optString("@name");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCitiesVersion() {
        return citiesVersion;
    }

    public void setCitiesVersion(String citiesVersion) {
        this.citiesVersion = citiesVersion;
    }

    @Override
    public String toString() {
        // The name, so list adapters that show toString display the place's name.
        return name;
    }
}
