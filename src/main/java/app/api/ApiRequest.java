package app.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A request with the parameters that {@link ApiClient} adds; a null value is left out.
 */
public abstract class ApiRequest extends Request {

    /**
     * Name and value pairs, in the order added; a name may appear more than once, and every pair
     * is sent.
     */
    protected final List<String[]> params = new ArrayList<>();
    protected String body;

    protected ApiRequest(ApiClient api, RequestListener listener, Response response) {
        super(api, listener, response);
    }

    /**
     * A null value adds nothing, so an optional field can be passed as it is.
     */
    public void addParam(String name, String value) {
        if (value != null) {
            params.add(new String[] {name, value});
        }
    }

    public void addIntParam(String name, int value) {
        addParam(name, Integer.toString(value));
    }

    public void addLongParam(String name, long value) {
        addParam(name, Long.toString(value));
    }

    public void addBoolParam(String name, boolean value) {
        addParam(name, Boolean.toString(value));
    }

    public void addDoubleParam(String name, double value) {
        addParam(name, Double.toString(value));
    }

    public void send(String url) {
        setUrl(url);
        send();
    }

    /**
     * Sends and asks for a reply of the given content type.
     */
    public void sendWithContentType(String url, String contentType) {
        // The Accept header stays set for any later send of this request.
        setAccept(contentType);
        send(url);
    }

    /**
     * Sends the text as a JSON body instead of the parameters.
     */
    public void post(String url, String json) {
        // The body stays on the request, so a later send posts it again.
        body = json;
        send(url);
    }
}
