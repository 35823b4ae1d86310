package app.api;

/**
 * A request could not be built or started.
 */
public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
