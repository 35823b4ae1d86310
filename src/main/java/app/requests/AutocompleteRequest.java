package app.requests;

/**
 * The cities whose names start with the typed text, in the shape of a
 * {@link LocationListRequest}: {@code {"location": [{"@id": 1, "@name": "Berlin, Germany"}, ...]}}.
 */
public class AutocompleteRequest extends LocationListRequest {
}
