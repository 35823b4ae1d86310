package app.requests;

import org.json.JSONObject;

import app.api.PagedResponse;
import app.inbox.LocationEntry;

/**
 * A list of countries, regions or cities: {@code {"location": [{"@id": 1, "@name": "..."},
 * ...]}}, each a {@link LocationEntry}.
 */
public class LocationListRequest extends PagedResponse<LocationEntry> {

    @Override
    public void parse(JSONObject root) {
        // AutocompleteRequest inherits this parser unchanged.
        readPage(root, "location", new LocationEntry());
    }
}
